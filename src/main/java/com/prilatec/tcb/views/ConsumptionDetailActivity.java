/*
 * Shows the details of one fuel-card transaction whose id arrives in the launching intent's
 * "consumptionId" extra. onCreate binds the views, reads the id, then builds a
 * GetConsumptionDetail request. With a network the request goes through the shared Volley queue;
 * without one, the response last cached under the MD5 of the same request text is parsed instead.
 * Both paths only set the shared getConsumptionDetailBean field and post a what-code to MyHandler.
 * MyHandler dismisses the progress dialog, then either fills the views from that bean or shows a
 * message through CommonUtils.show. Requests carry TAG so onDestroy can cancel any still pending.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.GetConsumptionDetailBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description 获取订单详情
 */
public class ConsumptionDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used as the Volley request tag, so onDestroy can cancel the requests this screen queued by
     * this one string.
     */
    private static final String TAG = ConsumptionDetailActivity.class.getSimpleName();
    //views
    private TextView tv_title, tv_cost_wenben, tv_cost, tv_balence, tv_fuelcardno, tv_time, tv_type, tv_addr, tv_remark;
    private ImageView iv_lefttop;//返回

    //resource
    private Context mContext;

    //vars
    private String consumptionId;
    /**
     * Written by either load path before the SUCCESSLOGIN message is sent, and read by MyHandler.
     * It stays null when the server reports no data, and the handler then leaves the views
     * unchanged.
     */
    private GetConsumptionDetailBean getConsumptionDetailBean;
    private String Cost, Balence, FuelCardNo, Time, Type, Addr, Remark;
    /**
     * What-codes passed from the load paths to MyHandler; each value selects one branch of
     * handleMessage.
     */
    private static final int NOTLOGIN = 0x0002;
    private static final int SUCCESSLOGIN = 0x0003;
    private static final int NOINTERNET = 0x0004;
    private static final int NOGETDATA = 0x0005;
    /**
     * Created during field initialisation, on the thread that builds the activity, so messages are
     * handled on that thread's looper, where the views can be updated.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumptiondetail);
        // Views must be bound before initVars registers the click listener on iv_lefttop. initVars
        // must run before the request because it sets mContext and consumptionId.
        initViews();
        initVars();
        HttpGetConsumptionDetail();
    }

    private void initViews() {
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_cost_wenben = V.f(this, R.id.tv_cost_wenben);
        tv_cost = V.f(this, R.id.tv_cost);
        tv_balence = V.f(this, R.id.tv_balence);
        tv_fuelcardno = V.f(this, R.id.tv_fuelcardno);
        tv_time = V.f(this, R.id.tv_time);
        tv_type = V.f(this, R.id.tv_type);
        tv_addr = V.f(this, R.id.tv_addr);
        tv_remark = V.f(this, R.id.tv_remark);
    }

    private void initVars() {
        mContext = this;

        iv_lefttop.setOnClickListener(this);

        consumptionId = getIntent().getStringExtra("consumptionId");
    }

    private void HttpGetConsumptionDetail() {
        // Shown here and dismissed in handleMessage; the branches below end by sending a message
        // to the handler.
        mProgressBar.show();
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("cmd", "GetConsumptionDetail");

            final JSONObject data = new JSONObject();
            data.put("consumptionId", consumptionId);
            requestJson.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cache key is the MD5 of the whole request text, so a repeated request for the same
        // id yields the same key. That lets an offline visit reuse what an online visit stored.
        final String md5_String = SysUtils.string2MD5(requestJson.toString());
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        if (!networkAvailable) {
            try {
                // Only the first cached row is used. An empty list means nothing was stored for
                // this request and is reported as NOINTERNET; a database or parse failure is
                // reported as NOGETDATA.
                List<OfflineCaching> list = DBManager.getOCList(md5_String);
                if (list.size() > 0) {
                    String json = list.get(0).getJson();
                    getConsumptionDetailBean = JSON.parseObject(json, GetConsumptionDetailBean.class);
                    Message message = new Message();
                    message.what = SUCCESSLOGIN;
                    mHandler.sendMessage(message);
                } else {
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(NOGETDATA);
            }
        } else {
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequestFuel(requestJson.toString(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // toString() lets a numeric 0 and a string "0" compare alike. A
                                // missing "ret" or "msg" key throws JSONException, which is
                                // reported as NOGETDATA.
                                String ret = response.get("ret").toString();
                                String msg = (String) response.get("msg");
                                String json = response.toString();
                                // Any nonzero ret passes the server's msg to the handler, which
                                // shows it as is.
                                if (!"0".equals(ret)) {
                                    Message message = mHandler.obtainMessage();
                                    message.what = NOTLOGIN;
                                    message.obj = msg;
                                    mHandler.sendMessage(message);
                                } else if ("0".equals(ret)) {
                                    // A success whose msg contains "无数据" (no data) is neither
                                    // cached nor parsed, yet SUCCESSLOGIN is still sent. The
                                    // handler then finds the bean null and leaves the views as
                                    // they are.
                                    if (!msg.contains("无数据")) {
                                        // The raw response text is cached before it is parsed, so
                                        // the offline path later parses the same text into the
                                        // same bean class.
                                        DBManager.saveOrupdateOfflineCache(md5_String, json);
                                        getConsumptionDetailBean = JSON.parseObject(json, GetConsumptionDetailBean.class);
                                    }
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
                            // Every Volley error, including timeouts and server error statuses, is
                            // reported with the no-network text.
                            mHandler.sendEmptyMessage(NOINTERNET);
                        }
                    });
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
        }
    }

    public class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the switch, so the dialog also closes for unknown codes passed on
            // to the superclass.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            switch (msg.what) {
                case NOTLOGIN:
                    CommonUtils.show(mContext, (String) msg.obj);
                    break;
                case SUCCESSLOGIN:
                    // getData() and Cost must be non-null here, since both are dereferenced below.
                    if (getConsumptionDetailBean != null) {
                        Cost = getConsumptionDetailBean.getData().getCost();
                        Balence = getConsumptionDetailBean.getData().getBalence();
                        FuelCardNo = getConsumptionDetailBean.getData().getFuelCardNo();
                        Time = getConsumptionDetailBean.getData().getTime();
                        Type = getConsumptionDetailBean.getData().getType();
                        Addr = getConsumptionDetailBean.getData().getAddr();
                        Remark = getConsumptionDetailBean.getData().getRemark();
                        // The sign of Cost chooses the header. "100.00" has no minus and gets the
                        // recharge icon with the deposit labels, while "-100.00" gets the
                        // consumption icon and labels.
                        if (!Cost.contains("-")) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_chongzhi);
                            // setCompoundDrawables draws nothing unless the drawable has bounds,
                            // so it is sized to its own minimum size first.
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            tv_cost_wenben.setCompoundDrawables(drawable, null, null, null);
                            tv_cost_wenben.setText("存入金额");
                            tv_title.setText("充值详情");
                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_xiaofei);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            tv_cost_wenben.setCompoundDrawables(drawable, null, null, null);
                            tv_cost_wenben.setText("消费金额");
                            tv_title.setText("消费详情");
                        }
                        tv_cost.setText(Cost);
                        tv_balence.setText(Balence);
                        tv_fuelcardno.setText(FuelCardNo);
                        tv_time.setText(Time);
                        tv_type.setText(Type);
                        tv_addr.setText(Addr);
                        tv_remark.setText(Remark);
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
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still tagged with TAG, so its listeners do not post to the handler
        // after the activity is gone.
        App.gRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
