/*
 * Shows one bank card's details, loaded once in onCreate for the card id the caller put in the
 * static id field. The GetBankInfo request goes through the shared Volley queue. With no network,
 * the last saved reply is read from the offline cache under the MD5 of the request text. Callbacks
 * store the parsed reply in bankDetailBean and post a what-code; MyHandler then copies the card's
 * fields into public static fields and into the form views.
 */
package com.prilatec.common.widget.bank.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.bean.BankDetailBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class BankDetailActivity extends Activity implements View.OnClickListener {
    private TextView tv_titletext;
    private ImageView iv_lefttop;
    /**
     * Written by the cache or network path before a code is posted; after a non-zero ret it holds
     * that failed reply.
     */
    public BankDetailBean bankDetailBean;
    private Context mContext;
    private EditText et_car_name;
    private EditText et_car_num;
    private EditText et_branches_name;
    private EditText et_phone_num;
    private TextView tv_bank;
    private TextView tv_shing;
    private TextView tv_shi;
    /**
     * Set by the caller before this activity starts and read once in onCreate, so a later change
     * does not affect a screen already created.
     */
    public static String id;
    /**
     * Tag on the detail request, used by onDestroy to cancel it.
     */
    private static final String TAG = "TCB BankDetailActivity";
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESSLCODE = 6;
    /**
     * Built during field initialisation, so its messages run on the thread that created the
     * activity, where views may be changed.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Filled from the last successful reply in the handler; being static, the values outlast this
     * activity and other classes can read them without an instance.
     */
    public static String UserID, AccountName, AccountNum, BankCode, BankName, AccountProvince, AccountCity, AccountAddress, AccountType, ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_detail);
        initViews();
        initVars();
        // Needs initVars to run first, because the network check uses mContext.
        getBankInfo(id);
    }

    private void initViews() {
        tv_titletext = (TextView) findViewById(R.id.tv_title);
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        et_car_name = (EditText) findViewById(R.id.et_car_name);
        et_car_num = (EditText) findViewById(R.id.et_car_num);
        et_branches_name = (EditText) findViewById(R.id.et_branches_name);
        et_phone_num = (EditText) findViewById(R.id.et_phone_num);
        tv_bank = (TextView) findViewById(R.id.tv_bank);
        tv_shing = (TextView) findViewById(R.id.tv_shing);
        tv_shi = (TextView) findViewById(R.id.tv_shi);
    }

    private void initVars() {
        mContext = this;
        iv_lefttop.setOnClickListener(this);
        tv_titletext.setText("我的银行卡");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
        }
    }

    /**
     * Builds {"cmd":"GetBankInfo","data":{"id":id}}; since the id is part of the hashed text, each
     * card gets its own cache entry.
     */
    private void getBankInfo(String id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "GetBankInfo");
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("id", id);
            jsonObject.put("data", jsonObjectData);
            final String md5Str = SysUtils.string2MD5(jsonObject.toString());
            if (!NetworkUtils.isNetworkAvailable(mContext)) {// 如果断网的情况下
                try {
                    List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                    // Only the first cached row is used; when there is none, the user sees the
                    // no-network message.
                    if (ocList.size() > 0) {
                        String json = ocList.get(0).getJson();
                        bankDetailBean = JSON.parseObject(json, BankDetailBean.class);
                        Message msg = new Message();
                        msg.what = SUCCESSLOGIN;
                        mHandler.sendMessage(msg);
                    } else {// 没有缓存，给出提示，无网
                        mHandler.sendEmptyMessage(NOINTERNET);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NOGETDATA);
                }
            } else {
                JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The reply is parsed before ret is checked, so even a failed
                                // reply replaces bankDetailBean.
                                bankDetailBean = JSON.parseObject(response.toString(), BankDetailBean.class);
                                if (bankDetailBean.getRet() == 0) {
                                    // Only ret 0 replies are saved to the cache, as the raw reply
                                    // text.
                                    DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
                                    Message msg = new Message();
                                    msg.what = SUCCESSLOGIN;
                                    mHandler.sendMessage(msg);
                                } else {
                                    Message obtainMessage = mHandler.obtainMessage();
                                    obtainMessage.what = NOTLOGIN;
                                    obtainMessage.obj = bankDetailBean.getMsg();
                                    mHandler.sendMessage(obtainMessage);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                mHandler.sendEmptyMessage(NOINTERNET);
                            }
                        });
                request.setTag(TAG);
                App.gRequestQueue.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(NOGETDATA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels this screen's request so Volley does not call the listener after the activity is
        // destroyed.
        App.gRequestQueue.cancelAll(TAG);
    }

    public class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTLOGIN:
                    CommonUtils.show(mContext, (String) msg.obj);
                    break;
                case SUCCESSLOGIN:
                    // The check covers only the bean itself; six views are filled from it, while
                    // UserID, BankCode, ID and AccountType are kept only in the static fields.
                    if (bankDetailBean != null) {
                        AccountProvince = bankDetailBean.getData().getAccountProvince();
                        BankCode = bankDetailBean.getData().getBankCode();
                        AccountNum = bankDetailBean.getData().getAccountNum();
                        ID = bankDetailBean.getData().getID();
                        UserID = bankDetailBean.getData().getUserID();
                        AccountName = bankDetailBean.getData().getAccountName();
                        AccountCity = bankDetailBean.getData().getAccountCity();
                        AccountAddress = bankDetailBean.getData().getAccountAddress();
                        AccountType = bankDetailBean.getData().getAccountType();
                        BankName = bankDetailBean.getData().getBankName();

                        et_car_name.setText(AccountName);
                        et_car_num.setText(AccountNum);
                        et_branches_name.setText(AccountAddress);
                        tv_bank.setText(BankName);
                        tv_shing.setText(AccountProvince);
                        tv_shi.setText(AccountCity);

                    }
                    break;
                case NOINTERNET:
                    CommonUtils.show(mContext, "网络不给力，请稍后再试！");
                    break;
                case NOGETDATA:
                    CommonUtils.show(mContext, "解析数据失败，服务器异常");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
