/*
 * Lets a user enter or review the container number, seal number, weight and remark for one
 * dispatch order, submit them, and then sign in at a node with the device location. The confirm
 * button validates the inputs and opens a dialog; that dialog's send button posts the values over
 * Volley. On success, the location client starts and the node sign-in runs. When it succeeds, the
 * page returns the values to its caller with result code 5 and finishes. Network callbacks reach
 * the UI only through the handler, by its message codes. Unsent drafts are kept in two ways: a
 * comma string in Cache.cabCacheMap written on pause, and a Base64-serialized map in
 * SharedPreferences written on destroy and read back on the next create.
 */
package com.prilatec.tcb.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.prilatec.common.location.elLocation;
import com.prilatec.common.location.elLocationListener;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BillDetailsBean;
import com.prilatec.tcb.bean.GetContainerPicModel;
import com.prilatec.tcb.cache.Cache;
import com.prilatec.tcb.database.SignNode;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 做箱时录入柜号、封号等做箱信息的页面
 */
public class EntryNumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EntryNumActivity.class.getSimpleName();
    /**
     * Set only by a successful picture request or by a PhotoWallActivity result. Null until the
     * first GetContainerPic reply arrives.
     */
    private ArrayList<String> pictureSmallUrl;// 缩略图地址
    private static final int NOINTERNET = 4; //获取集装箱图片请求失败
    private static final int SUBNODESUCCESS = 6; //节点签到成功
    private static final int SUBNODEFILE = 7; //节点签到失败
    private static final int SUBCAB = 8;
    private static final int SUBSEAL = 9;
    private static final int SUBMIT_FAILED = 10; //柜号封号提交失败
    private static final int GETDATASUCCESS = 11; //获取集装箱图片成功   
    private static final int GETDATAFILE = 12; //获取集装箱图片失败        
    /**
     * Full-size picture addresses, filled alongside pictureSmallUrl and kept in the same order.
     */
    private ArrayList<String> pictureUrl;// 原图地址
    private static final int SUBMIT_SUCCESS = 15; //提交接口成功
    private EditText et_sealnum;// 封号
    private EditText et_weight;// 重量
    private TextView tv_shipname;
    private EditText et_cabnum;
    /**
     * Kept in step with et_cabnum by its text watcher, so it always holds the upper-cased text, at
     * most 11 characters. onPause and the submit path read it.
     */
    private String cabnums = "";
    private String SealNumber = "";
    private String Weight = "";
    private Button btn_confirm;
    private BillDetailsBean.BillDetail billDetail;
    private Button btn_pz_fh;
    private Button btn_ly_fh;
    private ImageView img_pz_zg;
    private String SignTime;
    private boolean onlyRead;
    private TextView tv_tdh;
    private TextView tv_hmhc;
    private Button btn_pz_gh;
    private Button btn_ly_gh;
    private elLocation mLocation;
    private String nodeCode;// 节点编码
    private ImageView iv_lefttop;
    private TextView tv_titletext;
    private TextView tv_xh;
    private TextView tv_zxsj;
    private TextView tv_gcdz;
    private EditText et_bz;
    private Activity act;
    /**
     * Sent with every save request. When the server answers ret 1, it is replaced by the server's
     * SyncTime, so the next submit carries the server's value.
     */
    private String SyncTime;
    private TextView tv_singh;
    private String mDispCode = ""; //调度单唯一编号
    /**
     * True while the page accepts edits and submission. Once it is false, the confirm button shows
     * the sent state and the photo wall opens only if pictures exist.
     */
    private boolean isConfirm = true;
    private int isDelPhoto = 0;

    /**
     * One draft per dispatch code, each with the keys cabnums, sealNumber, conSealNoRemark, weight
     * and SyncTime. Entries for other dispatch codes are kept and re-saved on every destroy.
     */
    Map<String, Map<String, String>> entryNumMap;

    /**
     * Runs on the main thread. Every Volley, OkHttp and location callback posts here instead of
     * touching views directly.
     */
    @SuppressLint("HandlerLeak") private Handler hander = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                // The object is set only when the server answered ret 1 with a non-empty data
                // object. Otherwise a generic retry toast is shown.
                case SUBMIT_FAILED:
                    if (null != msg.obj) {
                        Map<String, String> map = (Map<String, String>) msg.obj;
                        et_cabnum.setText(map.get("ContainerNo"));
                        et_sealnum.setText(map.get("SealNo"));
                        et_weight.setText(map.get("ContainerWeight"));

                        // Adopting the server's values means the next submit sends what the server
                        // holds, including its SyncTime. Setting the edit texts above also runs
                        // their watchers again.
                        SyncTime = map.get("SyncTime");
                        cabnums = map.get("ContainerNo");
                        SealNumber = map.get("SealNo");
                        Weight = map.get("ContainerWeight");

                        new MaterialDialog.Builder(act).title("提示").content("柜号和封号已经更新,请确认").positiveText("确认")
                            .negativeColorRes(R.color.blue).onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The dialog offers only a positive button, which just closes it.
                                // The user then reviews the updated fields and submits again.
                                if ("POSITIVE".equals(which.name())) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                    } else {
                        CommonUtils.show(act, "柜号或封号提交失败，请重试！");
                    }

                    // Both branches end the progress bar that saveContainerNoAndSealNo showed.
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    break;
                case NOINTERNET:
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;
                // Only the list references are replaced here. onActivityResult later clears and
                // refills these same lists in place.
                case GETDATASUCCESS:
                    GetContainerPicModel.Data picData = (GetContainerPicModel.Data) msg.obj;
                    pictureSmallUrl = (ArrayList<String>) picData.PictureSmallUrl;
                    pictureUrl = (ArrayList<String>) picData.PictureUrl;
                    break;
                // A failed picture lookup leaves the lists as they were. While they are still
                // null, the photo icon does nothing.
                case GETDATAFILE:
                    break;
                case SUBNODEFILE:
                    Toast.makeText(act, "柜号或封号提交失败，请重试！", Toast.LENGTH_LONG).show();
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    break;
                // Last step of a submit: save, then location, then node sign-in. The tv_singh hint
                // is shown when checkBoxNo rejects the number.
                case SUBNODESUCCESS:
                    if (CommonUtils.checkBoxNo(cabnums)) {
                        tv_singh.setVisibility(View.VISIBLE);
                    } else {
                        tv_singh.setVisibility(View.GONE);
                    }

                    // All fields are locked and isConfirm is cleared, so the page looks like an
                    // already-sent order until it finishes.
                    et_cabnum.setEnabled(false);
                    et_sealnum.setEnabled(false);
                    et_weight.setEnabled(false);
                    et_bz.setEnabled(false);
                    isConfirm = false;
                    btn_confirm.setText("已发送");
                    btn_confirm.setBackgroundColor(Color.parseColor("#b6b6b6"));
                    btn_confirm.setClickable(false);
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    // The launching intent is reused as the result. The caller receives the sent
                    // values, and AllowModifyNo 0 marks them as no longer editable.
                    Intent it = getIntent();
                    Bundle b = new Bundle();
                    b.putString("cabnums", cabnums);
                    b.putString("SealNumber", SealNumber);
                    b.putString("ContainerWeight", Weight);
                    b.putString("ConSealNoRemark", et_bz.getText().toString().trim());
                    b.putInt("AllowModifyNo", 0);
                    it.putExtras(b);
                    setResult(5, it);
                    finish();
                    break;
                // The save was accepted, so the node sign-in starts now. The location listener
                // built in initVars continues the chain.
                case SUBMIT_SUCCESS:
                    mLocation.start();
                    break;
                default:
                    CommonUtils.show(act, "服务器异常，请重试！");
            }
        }
    };
    private int numType;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_num);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // billDetail must be present: onCreate and initVars read its fields without null checks.
        billDetail = (BillDetailsBean.BillDetail) getIntent().getSerializableExtra("billDetail");
        SignTime = getIntent().getStringExtra("SignTime");
        nodeCode = getIntent().getStringExtra("nodeCode");
        // Passed on to PhotoWallActivity as "billNum". It defaults to 1 when the caller leaves it
        // out.
        numType = getIntent().getIntExtra("numType", 1);
        onlyRead = getIntent().getBooleanExtra("onlyRead", false);

        // A missing SyncTime becomes "", so the save request always carries a string.
        SyncTime = StringUtils.isEmpty(billDetail.SyncTime) ? "" : billDetail.SyncTime;
        mDispCode = billDetail.DispCode;
        initView(savedInstanceState);
        initVars();
    }

    private void initView(Bundle savedInstanceState) {
        img_pz_zg = (ImageView) findViewById(R.id.img_pz_zg);
        tv_hmhc = (TextView) findViewById(R.id.tv_hmhc);
        tv_tdh = (TextView) findViewById(R.id.tv_tdh);
        tv_shipname = (TextView) findViewById(R.id.tv_shipname);
        tv_xh = (TextView) findViewById(R.id.tv_xh);
        tv_gcdz = (TextView) findViewById(R.id.tv_gcdz);
        tv_zxsj = (TextView) findViewById(R.id.tv_zxsj);
        tv_singh = (TextView) findViewById(R.id.tv_singh);

        et_cabnum = (EditText) findViewById(R.id.et_cabnum);
        et_weight = (EditText) findViewById(R.id.et_weight);
        btn_pz_gh = (Button) findViewById(R.id.btn_pz_gh);
        btn_ly_gh = (Button) findViewById(R.id.btn_ly_gh);
        et_sealnum = (EditText) findViewById(R.id.et_sealnum);
        btn_pz_fh = (Button) findViewById(R.id.btn_pz_fh);
        btn_ly_fh = (Button) findViewById(R.id.btn_ly_fh);
        et_bz = (EditText) findViewById(R.id.et_bz);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        tv_titletext = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * Order matters here. The saved draft is copied into Cache before the restore code reads
     * Cache. The watchers are attached before the fields are filled, so restored text is
     * upper-cased and clipped. The lock rules are applied last; later rules override earlier ones.
     */
    private void initVars() {
        act = this;
        tv_shipname.setText("船  公  司: " + billDetail.LineName);
        tv_hmhc.setText("航名航次: " + billDetail.ShipVoyage);
        tv_tdh.setText("提  单  号: " + billDetail.BillNo);
        tv_xh.setText("箱型: " + billDetail.ContainerType);
        tv_zxsj.setText("  做箱时间: " + billDetail.AppointDate);
        tv_gcdz.setText("工厂地址: " + billDetail.FactoryAddress);

        // Pulls the drafts saved by onDestroy, which may come from an earlier run of the app.
        entryNumMap = readEntryNumMap();

        // Replaces any in-memory draft for this order with the saved one. Fields are in the order
        // container, seal, remark, weight, each prefixed with "!?". For example, ABCD1234567, S1,
        // an empty remark and 20 become "!?ABCD1234567,!?S1,!?,!?20".
        if (null != entryNumMap && entryNumMap.size() > 0 && null != entryNumMap.get(mDispCode)) {
            Cache.cabCacheMap.put(mDispCode,
                "!?" + entryNumMap.get(mDispCode).get("cabnums") + "," + "!?" + entryNumMap.get(mDispCode).get("sealNumber")
                    + "," + "!?" + entryNumMap.get(mDispCode).get("conSealNoRemark") + "," + "!?" + entryNumMap.get(
                    mDispCode).get("weight"));
        }

        btn_pz_gh.setOnClickListener(this);
        btn_ly_gh.setOnClickListener(this);
        btn_pz_fh.setOnClickListener(this);
        btn_ly_fh.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        iv_lefttop.setOnClickListener(this);
        img_pz_zg.setOnClickListener(this);
        tv_titletext.setText("柜封号");

        // Normalises every change to the container field. The listener is removed while it
        // rewrites the text, because setText inside afterTextChanged would call it again without
        // end.
        et_cabnum.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                cabnums = s.toString();
                // With the listener detached, upper-casing and clipping can set the text without
                // firing this watcher again.
                et_cabnum.removeTextChangedListener(this);
                cabnums = s.toString().toUpperCase();
                et_cabnum.setText(cabnums);
                et_cabnum.setSelection(cabnums.length());
                et_cabnum.setFocusable(true);

                // Container numbers are clipped to 11 characters. For example, pasting
                // "abcd12345678" gives "ABCD1234567". The cursor is then moved to the end.
                if (cabnums.toCharArray().length > 11) {
                    cabnums = cabnums.substring(0, 11);
                    et_cabnum.setText(cabnums);
                    et_cabnum.setSelection(cabnums.length());
                    et_cabnum.setFocusable(true);
                }
                et_cabnum.addTextChangedListener(this);

                // The tv_singh hint is shown only for non-empty text that CommonUtils.checkBoxNo
                // rejects.
                if (CommonUtils.checkBoxNo(cabnums)) {
                    tv_singh.setVisibility(View.GONE);
                } else if ("".equals(cabnums)) {
                    tv_singh.setVisibility(View.GONE);
                } else {
                    tv_singh.setVisibility(View.VISIBLE);
                }
            }
        });
        et_sealnum.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same pattern as the container watcher: detach, upper-case, clip to 20 characters,
            // reattach. SealNumber always mirrors the field.
            @Override public void afterTextChanged(Editable s) {
                SealNumber = s.toString();
                et_sealnum.removeTextChangedListener(this);
                SealNumber = s.toString().toUpperCase();
                et_sealnum.setText(SealNumber);
                et_sealnum.setSelection(SealNumber.length());
                et_sealnum.setFocusable(true);
                if (SealNumber.toCharArray().length > 20) {
                    SealNumber = SealNumber.substring(0, 20);
                    et_sealnum.setText(SealNumber);
                    et_sealnum.setSelection(SealNumber.length());
                    et_sealnum.setFocusable(true);
                }
                et_sealnum.addTextChangedListener(this);
            }
        });

        // The server's container number decides the first enable state. The DispatchType and
        // BusinessType rules below then override it.
        cabnums = billDetail.ContainerNo;

        if (null == cabnums || "".equals(cabnums)) {
            isConfirm = true;
            et_sealnum.setFocusable(true);
            et_weight.setFocusable(true);
        } else {
            et_sealnum.setEnabled(false);
            et_weight.setEnabled(false);
            isConfirm = false;
        }

        if (null != cabnums) {
            if (CommonUtils.checkBoxNo(cabnums)) {
                tv_singh.setVisibility(View.GONE);
            } else if ("".equals(cabnums)) {
                tv_singh.setVisibility(View.GONE);
            } else {
                tv_singh.setVisibility(View.VISIBLE);
            }
        }

        // A weight that parses to zero, such as "0" or "0.00", shows as an empty field so the user
        // must enter one. Any other value is shown as sent, for example "12.5".
        if (0 == Double.parseDouble(billDetail.ContainerWeight)) {
            et_weight.setText("");
        } else {
            et_weight.setText(billDetail.ContainerWeight);
        }
        SealNumber = billDetail.SealNo;
        // These setText calls run the watchers, so cabnums and SealNumber end up upper-cased and
        // clipped.
        et_cabnum.setText(cabnums);
        et_sealnum.setText(SealNumber);
        if (StringUtils.isEmpty(billDetail.ConSealNoRemark)) {
            et_bz.setText("");
        } else {
            et_bz.setText(billDetail.ConSealNoRemark);
        }

        // DispatchType "2" locks the page whatever it holds. A non-empty container number also
        // locks it. Only an order with no container number stays editable and gets its draft
        // restored.
        if ("2".equals(billDetail.DispatchType)) {
            et_cabnum.setEnabled(false);
            et_sealnum.setEnabled(false);
            et_weight.setEnabled(false);
            et_bz.setEnabled(false);
            isConfirm = false;
        } else if (null != cabnums && !"".equals(cabnums)) {
            et_cabnum.setEnabled(false);
            et_sealnum.setEnabled(false);
            et_weight.setEnabled(false);
            et_bz.setEnabled(false);
            isConfirm = false;
        } else {
            et_cabnum.setEnabled(true);
            et_sealnum.setEnabled(true);
            et_weight.setEnabled(true);
            et_bz.setEnabled(true);
            isConfirm = true;
            // 恢复本地缓存的柜号、封号、备注、柜重
            if (Cache.cabCacheMap.containsKey(billDetail.DispCode)) {
                String cache = Cache.cabCacheMap.get(billDetail.DispCode);
                String[] split = cache.split(",(?=!\\?)");
                if (null != split && 0 != split.length) {
                    // A draft is restored only when it splits into exactly four fields. The "!?"
                    // prefixes keep empty fields from being dropped by split, and only a comma
                    // before "!?" separates fields, so a remark may hold commas.
                    if (split.length == 4) {
                        String cabStr = split[0].replace("!?", "");
                        String SealStr = split[1].replace("!?", "");
                        String bz = split[2].replace("!?", "");
                        String weight = split[3].replace("!?", "");
                        et_cabnum.setText(cabStr);
                        et_sealnum.setText(SealStr);
                        et_weight.setText(weight);
                        et_bz.setText(bz);
                    }
                }
            }
        }
        // BusinessType "0" with DispatchType "0" and no sign-in time overrides the locks above.
        // The fields are re-enabled, the draft is restored, and submission is allowed again even
        // when a container number was already sent.
        if ("0".equals(billDetail.BusinessType) && "0".equals(billDetail.DispatchType) && StringUtils.isEmpty(SignTime)) {
            et_cabnum.setEnabled(true);
            et_sealnum.setEnabled(true);
            et_weight.setEnabled(true);
            et_bz.setEnabled(true);
            // Restores the same four "!?"-prefixed fields in the order container, seal, remark,
            // weight, replacing what the server sent.
            if (Cache.cabCacheMap.containsKey(billDetail.DispCode)) {
                String cache = Cache.cabCacheMap.get(billDetail.DispCode);
                String[] split = cache.split(",(?=!\\?)");
                String cabStr = split[0].replace("!?", "");
                String SealStr = split[1].replace("!?", "");
                String bz = split[2].replace("!?", "");
                String weight = split[3].replace("!?", "");
                et_cabnum.setText(cabStr);
                et_sealnum.setText(SealStr);
                et_weight.setText(weight);
                et_bz.setText(bz);
            }
            isConfirm = true;
        }

        btn_pz_fh.setClickable(true);
        isDelPhoto = 1;

        // Reflects the final isConfirm after all the rules above, so a locked page opens with its
        // button already in the sent state.
        if (!isConfirm) {
            btn_confirm.setText("已发送");
            btn_confirm.setBackgroundColor(Color.parseColor("#b6b6b6"));
            btn_confirm.setClickable(false);
        }

        // The location client is only built here. It starts in the SUBMIT_SUCCESS case, after the
        // save succeeds, and stops in both sign-in outcomes.
        mLocation = new elLocation(act, new elLocationListener() {
            @Override public void onLocationChanged(double latitude, double longitude, Object obj) {
                BDLocation location = (BDLocation) obj;
                // Signs in at nodeCode for this dispatch code, using the fix's longitude, latitude
                // and time from the BDLocation.
                SignNode.signNode(billDetail.DispCode, nodeCode, longitude, latitude, location.getTime(),
                    new SignNode.SignNodeListener() {
                        // Stops location updates first, so a later fix does not sign in again,
                        // then hands off to the main thread.
                        @Override public void onSuccess() {
                            mLocation.stop();
                            Message message = hander.obtainMessage();
                            message.what = SUBNODESUCCESS;
                            message.obj = nodeCode;
                            hander.sendMessage(message);
                        }

                        // Only a toast and closing the progress bar follow. The page stays
                        // editable, so the user can confirm again.
                        @Override public void onFailed() {
                            hander.sendEmptyMessage(SUBNODEFILE);
                            mLocation.stop();
                        }
                    });
            }
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The current field text is read again here, with spaces trimmed, so the dialog
                // and the request use exactly what is shown.
                cabnums = et_cabnum.getText().toString().trim();
                SealNumber = et_sealnum.getText().toString().trim();
                Weight = et_weight.getText().toString().trim();
                boolean ruleCheck = isRule(cabnums);
                // Checks run in this order: seal empty, weight empty, integer part of the weight,
                // then the container pattern. Only the first failure is reported.
                if ("".equals(SealNumber) || SealNumber == null) {
                    CommonUtils.show(act, "封号不能为空！");
                } else if ("".equals(Weight) || Weight == null) {
                    CommonUtils.show(act, "柜重不能为空！");
                } else {
                    // Only the part before the first dot is measured. For example, "123456789.5"
                    // has a 9-digit integer part and is rejected, while "12345678.99" passes.
                    String[] split = Weight.split("\\.");
                    if (split[0].length() > 8) {
                        CommonUtils.show(act, "柜重的整数部分不能大于8位！");
                    } else if (!ruleCheck) {
                        CommonUtils.show(act, "柜号不符合规则！");
                    } else {

                        // isRule has already passed here. If CommonUtils.checkBoxNo still rejects
                        // the number, the dialog offers a forced submit instead of a plain
                        // confirm.
                        if (!CommonUtils.checkBoxNo(cabnums)) {
                            showDialog("重新录入", "强制提交", "箱号" + cabnums + "箱号不符合规则，是否强制提交?");
                        } else {
                            showDialog("取消", "发送", "箱号" + cabnums + "，封号" + SealNumber + ",是否确认发送？");
                        }

                        // isConfirm is unchanged at this point; the dialog only opens and does not
                        // submit yet.
                        if (!isConfirm) {
                            btn_confirm.setText("已发送");
                            btn_confirm.setBackgroundColor(Color.parseColor("#b6b6b6"));
                            btn_confirm.setClickable(false);
                        }
                    }
                }
                break;
            case R.id.img_pz_zg:
                // When pictures exist, the photo wall always opens. When there are none, it opens
                // only if the page is editable and not read-only. Until the picture request has
                // answered there are no lists to hand on, and the tap does nothing.
                if (pictureSmallUrl == null) {
                    break;
                }
                if (pictureSmallUrl.size() > 0) {
                    Intent intent =
                        new Intent(act, PhotoWallActivity.class).putStringArrayListExtra("PictureSmallUrl", pictureSmallUrl)
                            .putStringArrayListExtra("PictureUrl", pictureUrl)
                            .putExtra("BILLID", billDetail.DispCode)
                            .putExtra("billNum", numType)
                            .putExtra("onlyRead", onlyRead)
                            .putExtra("isConfirm", isConfirm)
                            .putExtra("entryNumFlag", true);
                    startActivity(intent);
                } else {
                    if (!onlyRead && isConfirm) {
                        Intent intent =
                            new Intent(act, PhotoWallActivity.class).putStringArrayListExtra("PictureSmallUrl", pictureSmallUrl)
                                .putStringArrayListExtra("PictureUrl", pictureUrl)
                                .putExtra("BILLID", billDetail.DispCode)
                                .putExtra("billNum", numType)
                                .putExtra("onlyRead", onlyRead)
                                .putExtra("isConfirm", isConfirm)
                                .putExtra("entryNumFlag", true);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.iv_lefttop:
                onBackPressed();
                break;
        }
    }

    /**
     * Saves the current field text for this dispatch code, so a later visit can restore it. It is
     * written synchronously with commit, before the activity's views go away.
     */
    @Override protected void onDestroy() {
        SharedPreferences entryNumMapBase64 = getSharedPreferences("entryNumMapBase64", MODE_PRIVATE);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (null == entryNumMap) {
            entryNumMap = new HashMap<>();
        }
        // The weight and remark are stored untrimmed here, unlike in onPause and in the request.
        Map<String, String> map = new HashMap<>();
        map.put("sealNumber", et_sealnum.getText().toString());
        map.put("cabnums", et_cabnum.getText().toString());
        map.put("conSealNoRemark", et_bz.getText().toString());
        map.put("weight", et_weight.getText().toString());
        map.put("SyncTime", SyncTime);

        // Overwrites any earlier draft for the same dispatch code. Drafts for other codes are
        // kept.
        entryNumMap.put(mDispCode, map);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(entryNumMap);
            // The whole map is Java-serialized and then Base64-encoded, because SharedPreferences
            // stores only strings. readEntryNumMap reverses both steps.
            String entryNumMapBase = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            SharedPreferences.Editor edit = entryNumMapBase64.edit();
            edit.putString("entryNumMap", entryNumMapBase);
            edit.commit();
        } catch (IOException e) {
            // 保存失败时忽略
        }

        super.onDestroy();
    }

    /**
     * Returns the saved map, or leaves the field unchanged if nothing has been stored or the
     * stored text can't be read back. On the first call from initVars, that leaves it null.
     */
    public Map<String, Map<String, String>> readEntryNumMap() {
        SharedPreferences entryNumMapBase64 = getSharedPreferences("entryNumMapBase64", MODE_PRIVATE);
        String entryNumMap = entryNumMapBase64.getString("entryNumMap", "");
        byte[] bytes = Base64.decode(entryNumMap, Base64.DEFAULT);
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            ois = new ObjectInputStream(bais);
            try {
                // The cast is unchecked. It relies on onDestroy having written a map of string
                // maps.
                this.entryNumMap = (Map<String, Map<String, String>>) ois.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return this.entryNumMap;
    }

    /**
     * The negative button carries the action ("send" or "force submit"). The positive button only
     * closes the dialog so the user can cancel or re-enter.
     */
    private void showDialog(String positiveText, String negativeText,String content) {
        new MaterialDialog.Builder(act).title("提示")
            .content(content)
            .positiveText(positiveText)
            .negativeText(negativeText)
            .positiveColorRes(R.color.blue)
            .negativeColorRes(R.color.blue)
            .onAny(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The enum constant's name tells which button was pressed.
                    if ("POSITIVE".equals(which.name())) {
                        dialog.dismiss();
                    } else if ("NEGATIVE".equals(which.name())) {
                        //好的，确认
                        saveContainerNoAndSealNo(cabnums, SealNumber, Weight);
                        dialog.dismiss();
                    }
                }
            })
            .show();
    }

    /**
     * The progress bar shown here is closed by the handler cases SUBMIT_FAILED, SUBNODEFILE and
     * SUBNODESUCCESS, or by the error paths below. A ret 0 reply leaves it up until the node
     * sign-in finishes.
     */
    private void saveContainerNoAndSealNo(String containerNo, String sealNo, String containerWeight) {
        mProgressBar.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "SaveContainerNoAndSealNo");

            // The remark is trimmed from the field at send time. The other values come from the
            // fields read in onClick.
            JSONObject data = new JSONObject();
            data.put("dispCode", mDispCode);
            data.put("containerNo", containerNo);
            data.put("containerWeight", containerWeight);
            data.put("sealNo", sealNo);
            // The SyncTime the page last knew lets the server recognise that its record has
            // changed since the page loaded.
            data.put("syncTime", SyncTime);
            data.put("conSealNoRemark", et_bz.getText().toString().trim());
            jsonObject.put("data", data);

            // Volley delivers this listener on the main thread, which is why the field can be
            // disabled directly below.
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
                @Override public void onResponse(JSONObject response) {
                    int flag = 0;
                    if (null != response) {
                        try {
                            flag = response.getInt("ret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // ret 0 means the save was accepted; the node sign-in follows through
                        // SUBMIT_SUCCESS.
                        if (0 == flag) {
                            hander.sendEmptyMessage(SUBMIT_SUCCESS);
                            et_cabnum.setEnabled(false);
                            return;
                        }
                    }

                    //否则，fail
                    JSONObject data = null;
                    try {
                        data = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // ret 1 with no data or an empty data object, or any other ret, shows the
                    // generic failure toast.
                    if (1 != flag || null == data || 0 == data.length()) {
                        hander.sendEmptyMessage(SUBMIT_FAILED);
                        return;
                    }

                    //其他情况下返回的数据包含ContainerNo、SyncTime
                    try {
                        // Keys missing from data become "". For example, a reply with only
                        // ContainerNo and SyncTime clears the seal and weight fields in the
                        // handler.
                        Map<String, String> map = new HashMap();
                        String ContainerNo = "";
                        String SealNo = "";
                        String SyncTime = "";
                        String ContainerWeight = "";

                        if (data.has("ContainerNo")) {
                            ContainerNo = data.getString("ContainerNo");
                        }

                        if (data.has("SealNo")) {
                            SealNo = data.getString("SealNo");
                        }

                        if (data.has("SyncTime")) {
                            SyncTime = data.getString("SyncTime");
                        }

                        if (data.has("ContainerWeight")) {
                            ContainerWeight = data.getString("ContainerWeight");
                        }

                        map.put("ContainerNo", ContainerNo);
                        map.put("ContainerWeight", ContainerWeight);
                        map.put("SealNo", SealNo);
                        map.put("SyncTime", SyncTime);

                        // flag is always 1 here, because the earlier check returned for every
                        // other value.
                        if (1 == flag) {
                            Message message = new Message();
                            message.what = SUBMIT_FAILED;
                            message.obj = map;
                            hander.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // A transport error only closes the progress bar. The fields stay as they are, so
                // the user can press confirm again.
                @Override public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                }
            });
            // The request is tagged with this class's simple name before it joins the app-wide
            // queue.
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }

    /**
     * 柜号规则：4位大写字母加7位数字
     */
    public boolean isRule(String cabNo) {
        // Exactly four upper-case letters followed by seven digits, with nothing else. For
        // example, "ABCD1234567" passes, and "ABC12345678" or a lower-case "abcd1234567" fail.
        Pattern pattern = Pattern.compile("^[A-Z]{4}[0-9]{7}$");

        if (!pattern.matcher(cabNo).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Leaving the page keeps the draft in memory. cabnums and SealNumber come from the fields
     * their watchers keep in step, and the remark and weight are read trimmed from their views.
     */
    @Override protected void onPause() {
        Cache.cabCacheMap.put(billDetail.DispCode,
            "!?" + cabnums + "," + "!?" + SealNumber + "," + "!?" + et_bz.getText().toString().trim() + "," + "!?"
                + et_weight.getText().toString().trim());

        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        // The picture lists are fetched again on each resume, so returning from the photo wall
        // picks up the server's current set.
        HttpGetContainerPic(); // 集装箱现场图片
    }

    /**
     * Asks the server for this order's container pictures. OkHttp calls back on a background
     * thread, so every outcome is posted to the handler as a message.
     */
    private void HttpGetContainerPic() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "GetContainerPic");
            JSONObject data = new JSONObject();
            data.put("dispCode", mDispCode);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetUtils.doRequest(jsonObject, new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                hander.sendEmptyMessage(NOINTERNET);
            }

            // A JSON parse failure is reported the same way as a non-zero ret, as GETDATAFILE.
            @Override public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    int ret = jsonObject.getInt("ret");
                    String msg = jsonObject.getString("msg");
                    // Only ret 0 is parsed into the model. Any other value passes the server's msg
                    // along, but the handler ignores it.
                    if (jsonObject.getInt("ret") == 0) {
                        GetContainerPicModel picModel = new GetContainerPicModel();
                        GetContainerPicModel.Data picData = picModel.parseData(jsonObject);
                        Message message = hander.obtainMessage();
                        message.what = GETDATASUCCESS;
                        message.obj = picData;
                        hander.sendMessage(message);
                    } else {
                        Message message = hander.obtainMessage();
                        message.what = GETDATAFILE;
                        message.obj = msg;
                        hander.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = hander.obtainMessage();
                    message.what = GETDATAFILE;
                    hander.sendMessage(message);
                }
            }
        });
    }

    /**
     * A result without an intent is ignored, and in that case the base class is not called.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 4 replaces the list contents in place with those returned, so the lists keep
        // their identity and later photo-wall launches send the updated set.
        switch (resultCode) {
            case 4:
                pictureSmallUrl.clear();
                pictureUrl.clear();
                pictureSmallUrl.addAll(data.getStringArrayListExtra("PictureSmallUrl"));
                pictureUrl.addAll(data.getStringArrayListExtra("PictureUrl"));
                break;
        }
    }
}
