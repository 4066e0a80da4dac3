/*
 * Shows the pending dispatch orders for the signed-in role, plus a banner with the number of tasks
 * that can be grabbed. Each onResume calls HttpGetOrders, which builds a GetPrepareOrderList
 * request keyed by the MD5 of its JSON. When online it sends the request through the shared Volley
 * queue and caches a successful reply under that key; when offline it reads the cached reply
 * instead. Either path stores the parsed bean in gob and posts a message code to MyHandler, which
 * closes the progress bar and then shows a toast or refreshes the banner and orderList.
 * DataAdapter renders each order's first and optional second item, each with accept and call
 * actions.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.GetOrderBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = GetOrderActivity.class.getSimpleName();
    /**
     * Message codes passed from HttpGetOrders and its callbacks to MyHandler.handleMessage; the
     * values must stay distinct because the switch picks its branch by them alone.
     */
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESSLCODE = 6;
    private Context mContext;
    private TextView tv_titletext, tv_qdnr;
    private ImageView iv_lefttop;
    private RelativeLayout rl_righttop, rl_qd, rl_no_message;
    private ListView lv_jd;
    private List<GetOrderBean.Data.Order> orderList;
    private DataAdapter dataAdapter;
    private LayoutInflater inflater;
    /**
     * Starts at 1 but is overwritten from UserMgr in initVars; it is sent as the "role" field of
     * every order request.
     */
    private int roletype = 1;
    /**
     * Built while the activity is instantiated on the main thread, so its messages are handled on
     * that thread and the view updates in handleMessage run there.
     */
    private MyHandler mHandler = new MyHandler(this);
    private LinearLayout ll_all;
    /**
     * Kept as a String because it is spliced straight into the HTML banner text; it stays "0"
     * until the first successful load.
     */
    private String qdNum = "0";
    /**
     * Holds the latest parsed reply; it is written before SUCCESSLOGIN is posted and read back by
     * the handler.
     */
    private GetOrderBean gob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_order);

        // Set again in onResume and cleared in onDestroy, so it names this screen only while the
        // activity is alive.
        App.currentActivityName = TAG;

        // initView must run first, because initVars sets text and listeners on the views it looks
        // up.
        initView();

        initVars();
    }

    private void initView() {

        tv_titletext = (TextView) findViewById(R.id.tv_titletext);
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        rl_righttop = (RelativeLayout) findViewById(R.id.rl_righttop);
        lv_jd = (ListView) findViewById(R.id.lv_jd);
        rl_qd = (RelativeLayout) findViewById(R.id.rl_qd);
        tv_qdnr = (TextView) findViewById(R.id.tv_qdnr);
        ll_all = (LinearLayout) findViewById(R.id.ll_all);
        rl_no_message = (RelativeLayout) findViewById(R.id.rl_no_message);

    }

    private void initVars() {

        mContext = this;

        // The role is read once per creation, so every reload from onResume sends this same value.
        roletype = UserMgr.getInstance().getSysRole();

        tv_titletext.setText("我要接单");

        // Html.fromHtml colours only the count; for qdNum "3" the banner reads 您有3个派车任务可抢。 with
        // the 3 in orange.
        String strText = "您有" + "<font color='#ee9515'>" + qdNum + "</font>" + "个派车任务可抢。";
        tv_qdnr.setText(Html.fromHtml(strText));

        iv_lefttop.setOnClickListener(this);
        rl_qd.setOnClickListener(this);
        rl_righttop.setOnClickListener(this);

        // Starting with an empty list lets getCount return 0 before the first load instead of
        // dereferencing null.
        orderList = new ArrayList<GetOrderBean.Data.Order>();

        dataAdapter = new DataAdapter();
        // The ListView shows rl_no_message whenever the adapter reports zero rows.
        lv_jd.setEmptyView(findViewById(R.id.rl_no_message));
        lv_jd.setAdapter(dataAdapter);
    }

    @Override
    protected void onResume() {

        super.onResume();

        App.currentActivityName = TAG;

        // Reloading on every resume refreshes the list after the user returns from the accept or
        // grab screens.
        HttpGetOrders();
    }

    /**
     * 获取待接单列表，无网络时读取离线缓存
     */
    public void HttpGetOrders() {

        // The progress bar comes from BaseActivity; handleMessage dismisses it for whatever code
        // arrives, so every path below must post exactly one message.
        mProgressBar.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "GetPrepareOrderList");
            JSONObject dataJson = new JSONObject();
            dataJson.put("role", roletype);
            jsonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The hash of the whole request JSON is the cache key, so each role gets its own entry;
        // the same key is used to read offline and to save online.
        final String md5Str = SysUtils.string2MD5(jsonObject.toString());


        if (NetworkUtils.isNetworkAvailable(mContext) == false) {

            try {

                // Only the first cached entry is used; its stored JSON is parsed into the same
                // bean type as a live reply.
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                if (ocList.size() > 0) {
                    gob = JSON.parseObject(ocList.get(0).getJson(), GetOrderBean.class);
                    Message msg = new Message();
                    mHandler.sendMessage(msg);

                    msg.what = SUCCESSLOGIN;

                } else {

                    // With no cached entry, the offline case reports the same "network" toast as a
                    // failed request.
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading the cache or parsing its JSON reports NOGETDATA.
                mHandler.sendEmptyMessage(NOGETDATA);
            }


        } else {

            // newJsonRequest wraps the request string; the listeners below only post handler
            // messages and never touch views directly.
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        // Reading ret through toString lets a numeric 0 and a string "0" match
                        // alike; a missing ret or msg key throws JSONException, which leads to
                        // NOGETDATA.
                        String ret = response.get("ret").toString();
                        String msg = (String) response.get("msg");
                        String rspContent = response.toString();

                        // Any ret other than "0" passes the server's msg text to the handler,
                        // which shows it as a toast.
                        if (!"0".equals(ret)) {

                            Message message = mHandler.obtainMessage();
                            message.what = NOTLOGIN;
                            message.obj = msg;
                            mHandler.sendMessage(message);

                        } else if ("0".equals(ret)) {

                            // The raw reply is cached before parsing, so the next offline load
                            // sees exactly this response.
                            DBManager.saveOrupdateOfflineCache(md5Str, rspContent);
                            gob = JSON.parseObject(rspContent, GetOrderBean.class);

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

                    // Any Volley error, including a timeout after the retry, shows the network
                    // toast; this path does not fall back to the cache.
                    mHandler.sendEmptyMessage(NOINTERNET);

                }
            });
            //请求策略：第一个参数代表超时时长，第二个参数代表最大重试次数
            DefaultRetryPolicy policy = new DefaultRetryPolicy(10000, 1, 1.0f);
            // Volley raises the timeout by timeout times multiplier before each retry, so the
            // first attempt waits 10 s and the single retry waits 20 s.
            jsonObjectRequest.setRetryPolicy(policy);

            // The tag lets onDestroy cancel this request through cancelAll(TAG).
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        }

    }

    /**
     * Turns the message codes posted by HttpGetOrders into UI actions, using the outer activity's
     * fields and views directly.
     */
    public class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Dismissing first means every outcome, success or failure, ends the loading state.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            switch (msg.what) {
                case NOTLOGIN: //服务器返回错误信息
                    CommonUtils.show(mContext, (String) msg.obj);
                    break;
                case SUCCESSLOGIN: //获取数据成功


                    // grabOrderCount from the reply replaces the banner number, using the same
                    // HTML format as initVars.
                    qdNum = gob.data.grabOrderCount;
                    String strText = "您有" + "<font color='#ee9515'>" + qdNum + "</font>" + "个派车任务可抢。";
                    tv_qdnr.setText(Html.fromHtml(strText));
                    // The adapter reads the orderList field on every call, so replacing the field
                    // and notifying is enough. A null list leaves the field, and the old rows stay.
                    if (gob.data.list != null) {
                        orderList = gob.data.list;
                        dataAdapter.notifyDataSetChanged();

                        // An empty new list also makes rl_no_message visible explicitly, alongside
                        // the empty view set in initVars.
                        if (orderList == null || orderList.size() < 1) {
                            rl_no_message.setVisibility(View.VISIBLE);
                        }
                    }


                    break;
                case NOINTERNET: //网络不给力
                    CommonUtils.show(mContext, "网络不给力，请稍后再试！");
                    break;
                case NOGETDATA: //解析数据错误
                    CommonUtils.show(mContext, "解析数据失败，服务器异常");
                    break;
                case SUCCESSLCODE: //校验码已发送到手机
                    CommonUtils.show(mContext, "校验码已发送到手机");
                    break;
                default:
                    // Codes not listed above fall through to the base Handler.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    ;


    /**
     * Serves rows straight from the outer orderList field, so swapping that field and calling
     * notifyDataSetChanged is the whole refresh step; the constructor also sets the outer
     * inflater.
     */
    public class DataAdapter extends BaseAdapter {

        private LinearLayout rl_content_add;

        public DataAdapter() {
            inflater = LayoutInflater.from(GetOrderActivity.this);
        }

        @Override
        public int getCount() {
            // One row per order, not per item; each row displays at most two items of its order.
            return orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            // A new row inflates item_jd once and caches every lookup in a ViewHolder stored as
            // the tag; recycled rows reuse those lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_jd, parent, false);
                vh = new ViewHolder();
                vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                vh.tv_xx = (TextView) convertView.findViewById(R.id.tv_xx);
                vh.tv_chq = (TextView) convertView.findViewById(R.id.tv_chq);
                vh.btn_lxdd = (TextView) convertView.findViewById(R.id.btn_lxdd);
                vh.tv_lxdd = (TextView) convertView.findViewById(R.id.tv_lxdd);
                vh.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
                vh.tv_dzh = (TextView) convertView.findViewById(R.id.tv_dzh);
                vh.tv_teamname = (TextView) convertView.findViewById(R.id.tv_teamname);
                vh.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
                vh.tv_zwks = (TextView) convertView.findViewById(R.id.tv_zwks);
                vh.ll_jd = (LinearLayout) convertView.findViewById(R.id.ll_jd);
                vh.tv_date_add = (TextView) convertView.findViewById(R.id.tv_date_add);
                vh.tv_xx_add = (TextView) convertView.findViewById(R.id.tv_xx_add);
                vh.tv_chq_add = (TextView) convertView.findViewById(R.id.tv_chq_add);
                vh.btn_lxdd_add = (TextView) convertView.findViewById(R.id.btn_lxdd_add);
                vh.tv_lxdd_add = (TextView) convertView.findViewById(R.id.tv_lxdd_add);
                vh.tv_id_add = (TextView) convertView.findViewById(R.id.tv_id_add);
                vh.tv_dzh_add = (TextView) convertView.findViewById(R.id.tv_dzh_add);
                vh.tv_teamname_add = (TextView) convertView.findViewById(R.id.tv_teamname_add);
                vh.tv_money_add = (TextView) convertView.findViewById(R.id.tv_money_add);
                vh.tv_zwks_add = (TextView) convertView.findViewById(R.id.tv_zwks_add);
                vh.ll_jd_add = (LinearLayout) convertView.findViewById(R.id.ll_jd_add);
                vh.ll_jd_item_add = (LinearLayout) convertView.findViewById(R.id.ll_jd_item_add);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The order's first item fills the main block of the row.
            vh.tv_date.setText(orderList.get(position).item.get(0).AppointDate);
            vh.tv_xx.setText(orderList.get(position).item.get(0).ContainerType);
            vh.tv_chq.setText(orderList.get(position).item.get(0).CustomsMode);
            vh.tv_lxdd.setText(orderList.get(position).item.get(0).DispatcherMobile);
            vh.tv_id.setText(orderList.get(position).item.get(0).DispCode);
            vh.tv_dzh.setText(orderList.get(position).item.get(0).Address);
            vh.tv_teamname.setText(orderList.get(position).item.get(0).TeamName
                    + "  " + orderList.get(position).item.get(0).Dispatcher);
            // A Fee that is blank after trimming shows "0"; otherwise the value gets a yen prefix,
            // so "150" becomes "￥ 150".
            if (StringUtils.isEmpty(orderList.get(position).item.get(0).Fee.trim())) {
                vh.tv_money.setText("0");
            } else {
                vh.tv_money.setText("￥ " + orderList.get(position).item.get(0).Fee);
            }
            vh.tv_zwks.setText(orderList.get(position).item.get(0).NodeStatus);

            // The phone and dispatch code are read back from the just-filled views and captured as
            // finals, so the listeners set below use this position's values.
            final String s_tv_lxdd = vh.tv_lxdd.getText().toString();
            final String s_tv_id = vh.tv_id.getText().toString();
            final String strTeamName = orderList.get(position).item.get(0).TeamName;
            final String strDispatcher = orderList.get(position).item.get(0).Dispatcher;

            // The listeners are replaced on every bind, so a recycled row always opens or dials
            // the order it currently shows.
            vh.ll_jd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(GetOrderActivity.this, AcceptOrderActivity.class);
                    // AcceptOrderActivity receives the dispatch code and, under the TruckTelephone
                    // key, the dispatcher's mobile number.
                    intent.putExtra("dispCode", s_tv_id);
                    intent.putExtra("TruckTelephone", s_tv_lxdd);
                    startActivity(intent);
                }
            });

            vh.btn_lxdd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials immediately and needs the CALL_PHONE permission; if it is
                    // not granted, a dialog naming the calling feature is shown instead.
                    if (SysUtils.selfPermissionGranted(GetOrderActivity.this, Manifest.permission.CALL_PHONE)) {
                        startActivity(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + s_tv_lxdd)));
                    } else {
                        SysUtils.showMissingPermissionDialog(GetOrderActivity.this, "拨打电话");
                    }
                }
            });

            final List<GetOrderBean.Data.Order.OrderItem> item = orderList.get(position).item;

            // Only the item at index 1 gets the extra block; an order with three items shows items
            // 0 and 1, and the rest are not displayed.
            if (item.size() > 1) {
                vh.ll_jd_item_add.setVisibility(View.VISIBLE);
                vh.tv_date_add.setText(item.get(1).AppointDate);
                vh.tv_xx_add.setText(item.get(1).ContainerType);
                vh.tv_chq_add.setText(item.get(1).CustomsMode);
                vh.tv_lxdd_add.setText(item.get(1).DispatcherMobile);
                vh.tv_id_add.setText(item.get(1).DispCode);
                vh.tv_dzh_add.setText(item.get(1).Address);
                vh.tv_teamname_add.setText(item.get(1).TeamName
                        + "  " + item.get(1).Dispatcher);
                if (StringUtils.isEmpty(item.get(1).Fee.trim())) {
                    vh.tv_money_add.setText("0");
                } else {
                    vh.tv_money_add.setText("￥ " + item.get(1).Fee);
                }
                vh.tv_zwks_add.setText(item.get(1).NodeStatus);

                final String s_tv_lxdd_add = vh.tv_lxdd_add.getText().toString();
                final String s_tv_id_add = vh.tv_id_add.getText().toString();
                vh.ll_jd_add.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(GetOrderActivity.this, AcceptOrderActivity.class);
                        intent.putExtra("dispCode", s_tv_id_add);
                        intent.putExtra("TruckTelephone", s_tv_lxdd_add);
                        startActivity(intent);
                    }
                });

                vh.btn_lxdd_add.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (SysUtils.selfPermissionGranted(GetOrderActivity.this, Manifest.permission.CALL_PHONE)) {
                            startActivity(new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + s_tv_lxdd_add)));
                        } else {
                            SysUtils.showMissingPermissionDialog(GetOrderActivity.this, "拨打电话");
                        }

                    }
                });
            } else {
                // The extra block must be hidden explicitly, because a recycled view may still
                // show the second item of an earlier order.
                vh.ll_jd_item_add.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds the main block's views and their _add twins for the second item, found once per
     * inflated row.
     */
    private class ViewHolder {

        private TextView tv_date, tv_xx, tv_chq, tv_lxdd, btn_lxdd, tv_id, tv_dzh,
                tv_teamname, tv_money, tv_zwks, tv_date_add, tv_xx_add, tv_chq_add,
                tv_lxdd_add, btn_lxdd_add, tv_id_add, tv_dzh_add, tv_teamname_add,
                tv_money_add, tv_zwks_add;
        private LinearLayout ll_jd, ll_jd_item_add, ll_jd_add;

    }


    @Override
    public void onClick(View v) {
        // Handles the back icon and the grab banner; the banner opens GrabListActivity.
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
            case R.id.rl_qd:
                startActivity(new Intent(this, GrabListActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {

        App.currentActivityName = "";

        // Cancelling tagged requests stops replies that arrive after destruction from posting to
        // the handler and updating views that are gone.
        App.gRequestQueue.cancelAll(TAG);
        super.onDestroy();
    }


}
