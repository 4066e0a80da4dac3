/*
 * Shows the user's first bank card, or an add-card row when there is none, and lets the user open
 * that card's detail screen or delete it. Each onResume sends a GetBankAccountList command through
 * the shared Volley queue. With no network, it instead reads the last saved reply from the offline
 * cache, keyed by the MD5 of the request text. The network and cache callbacks only set fields and
 * post a what-code to MyHandler, which swaps the two views' visibility and fills in the card
 * fields. The card id the handler keeps is what the detail screen and the delete request use.
 */
package com.prilatec.common.widget.bank.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BankListBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag put on both requests this screen queues, so onDestroy can cancel them together.
     */
    private static final String TAG = AddBankCardActivity.class.getSimpleName();
    /**
     * Message codes shared by the callbacks and MyHandler; NOTLOGIN carries the server's msg text
     * in obj and is posted for any non-zero ret, whatever the cause.
     */
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESSDEL = 6;
    private TextView title;
    private TextView tv_delete;
    private TextView tv_bank_id;
    private TextView tv_bank_num;
    private TextView tv_bank_name;
    private TextView tv_bank_user_id;
    private ImageView back;
    private LinearLayout ll_addbackcard;
    private RelativeLayout rl_bank_content;
    /**
     * Id of the card on screen, taken from the first entry of the last list; it stays null until a
     * list with at least one card arrives, and both the detail click and the delete dialog pass it
     * on.
     */
    private String id;
    /**
     * Last parsed list reply, written by the cache or network path just before SUCCESSLOGIN is
     * posted and read only by the handler for that code.
     */
    private BankListBean bankListBean;
    /**
     * Created during field initialisation, so it is bound to the thread constructing the activity
     * (the main thread) and runs handleMessage there, which is what lets it change views.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Starts true. A reply with a non-zero ret or a delete sets it to false, and SUCCESSLOGIN sets
     * it from whether the reply holds cards.
     */
    private boolean hasData = true;
    /**
     * Set in initVars; getBankList reads it for the network check, which works because onResume
     * always runs after onCreate.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbankcard);
        initView();
        initVars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from NewBankCardActivity or BankDetailActivity
        // shows the server's current list.
        getBankList(1, 10);
    }

    /**
     * Must run after initView, since it uses the views that method looks up.
     */
    private void initVars() {
        mContext = this;
        title.setText("我的银行卡");
        back.setOnClickListener(this);
        ll_addbackcard.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        rl_bank_content.setOnClickListener(this);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_bank_id = (TextView) findViewById(R.id.tv_bank_id);
        tv_bank_num = (TextView) findViewById(R.id.tv_bank_num);
        tv_bank_name = (TextView) findViewById(R.id.tv_bank_name);
        tv_bank_user_id = (TextView) findViewById(R.id.tv_bank_user_id);
        back = (ImageView) findViewById(R.id.iv_lefttop);
        ll_addbackcard = (LinearLayout) findViewById(R.id.ll_addbackcard);
        rl_bank_content = (RelativeLayout) findViewById(R.id.rl_bank_content);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
            case R.id.ll_addbackcard:
                startActivity(new Intent(AddBankCardActivity.this, NewBankCardActivity.class));
                break;
            case R.id.rl_bank_content:
                // The detail screen reads this static field in its onCreate to know which card to
                // load, so it has to be set before startActivity; it is null if no card has loaded
                // yet.
                BankDetailActivity.id = id;
                startActivity(new Intent(AddBankCardActivity.this, BankDetailActivity.class));
                break;
            case R.id.tv_delete:

                // Both buttons report through onAny; only the positive one starts the delete, with
                // the id of the card shown at the moment it is pressed.
                new MaterialDialog.Builder(mContext).title("删除银行").content("")
                        .positiveText("删除")
                        .negativeText("取消")
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.blue)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Compares the enum constant's name, so POSITIVE is the delete
                                // button and NEGATIVE the cancel one; no neutral button is set.
                                if ("POSITIVE".equals(which.name())) {
                                    dialog.dismiss();
                                    httpDelBank(id);
                                } else if ("NEGATIVE".equals(which.name())) {
                                    dialog.dismiss();
                                }

                            }
                        }).show();

                break;
        }
    }

    /**
     * Sends DeleteBankInfo for one card id: ret 0 posts SUCCESSDEL, any other ret posts NOTLOGIN
     * with the server's msg, and a Volley error posts NOINTERNET. Unlike the list load, it neither
     * checks the network first nor touches the offline cache.
     */
    private void httpDelBank(String id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "DeleteBankInfo");
            JSONObject jsonObjectdata = new JSONObject();
            jsonObjectdata.put("id", id);
            jsonObject.put("data", jsonObjectdata);
            JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            CommResponse res = JSON.parseObject(response.toString(),
                                    CommResponse.class);
                            if (res.getRet() == 0) {
                                Message message = new Message();
                                message.what = SUCCESSDEL;
                                mHandler.sendMessage(message);
                            } else {
                                Message obtainMessage = mHandler.obtainMessage();
                                obtainMessage.what = NOTLOGIN;
                                obtainMessage.obj = res.getMsg();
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
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the list with {"cmd":"GetBankAccountList","data":{}}; the MD5 of that exact text is
     * the cache key, so the offline read finds the online save only while the request text is
     * built the same way.
     */
    private void getBankList(int page, int limit) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "GetBankAccountList");
            jsonObject.put("data", new JSONObject());
            final String md5Str = SysUtils.string2MD5(jsonObject.toString());
            if (!NetworkUtils.isNetworkAvailable(mContext)) {// 如果断网的情况下
                try {
                    List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                    // Only the first matching cached row is used; when nothing has been saved
                    // under this key, the user gets the no-network message.
                    if (ocList.size() > 0) {
                        String json = ocList.get(0).getJson();
                        bankListBean = JSON.parseObject(json, BankListBean.class);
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
                                try {
                                    // ret is read as text, so a numeric 0 and a string "0" both
                                    // count as success; a missing key throws JSONException and
                                    // ends in NOGETDATA.
                                    String ret = response.get("ret").toString();
                                    String msg = (String) response.get("msg");
                                    // throws JSONException when "data" is missing
                                    response.get("data").toString();
                                    String json = response.toString();
                                    // Any non-zero ret clears hasData, so the handler shows the
                                    // server message and swaps to the add-card row; for example,
                                    // ret 1 hides the card view even if one was on screen.
                                    if (!"0".equals(ret)) {
                                        hasData = false;
                                        Message obtainMessage = mHandler.obtainMessage();
                                        obtainMessage.what = NOTLOGIN;
                                        obtainMessage.obj = msg;
                                        mHandler.sendMessage(obtainMessage);
                                    } else if ("0".equals(ret)) {
                                        // Only successful replies are cached, storing the whole
                                        // reply text under the request's MD5 so a later offline
                                        // visit can show it.
                                        DBManager.saveOrupdateOfflineCache(md5Str, json);
                                        bankListBean = JSON.parseObject(response.toString(),
                                                BankListBean.class);
                                        Message message = new Message();
                                        message.what = SUCCESSLOGIN;
                                        mHandler.sendMessage(message);
                                    }
                                } catch (JSONException e) {
                                    mHandler.sendEmptyMessage(NOGETDATA);
                                    e.printStackTrace();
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
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged TAG so Volley does not deliver their replies to the handler
        // after the screen is gone.
        App.gRequestQueue.cancelAll(TAG);
    }

    /**
     * Applies every UI change for this screen; each message first closes mProgressBar if it is
     * showing.
     */
    public class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            switch (msg.what) {
                case NOTLOGIN:
                    // The card view is hidden only if the list load failed or a delete already
                    // succeeded; a failed delete with a card loaded leaves the card on screen.
                    CommonUtils.show(mContext, (String) msg.obj);
                    if (!hasData) {
                        ll_addbackcard.setVisibility(View.VISIBLE);
                        rl_bank_content.setVisibility(View.GONE);
                    }
                    break;
                case SUCCESSDEL:
                    CommonUtils.show(mContext, "删除成功");
                    // Switches the local state to no-card without reloading the list; the next
                    // onResume fetches it again.
                    hasData = false;
                    ll_addbackcard.setVisibility(View.VISIBLE);
                    rl_bank_content.setVisibility(View.GONE);
                    break;
                case SUCCESSLOGIN:
                    // Only the first card is shown: for a reply with 3 cards, card 0 fills the
                    // fields and its id becomes the one used by delete and detail; with 0 cards
                    // the add-card row shows instead.
                    hasData = bankListBean.getData().size() > 0;
                    if (hasData) {
                        BankListBean.Bank bank = bankListBean.getData().get(0);
                        id = bank.getId();
                        String bankName = bank.getBankName();
                        String accountNum = bank.getAccountNum();
                        String userID = bank.getUserID();
                        tv_bank_id.setText(id);
                        tv_bank_name.setText(bankName);
                        tv_bank_num.setText(accountNum);
                        tv_bank_user_id.setText(userID);
                        ll_addbackcard.setVisibility(View.GONE);
                        rl_bank_content.setVisibility(View.VISIBLE);
                    } else {
                        ll_addbackcard.setVisibility(View.VISIBLE);
                        rl_bank_content.setVisibility(View.GONE);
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
