/*
 * Shows a paged list of in-progress tasks that the server returns for the "GetProgressTaskList"
 * command. When there is no network, it reads a cached copy keyed by the MD5 of the request JSON.
 * postGetProgressTaskList builds the request and takes either the cache path or a Volley request;
 * both paths end by sending GETDATASUCCESS or GETDATAFILE to the handler, which dismisses the
 * progress bar and merges the page into tasksList, a list shared with MyAdapter. The fields
 * pageIndex, isRefresh and preJumpPosition tie the pull-to-refresh listener, onResume and the
 * handler together, so that returning from a detail screen scrolls back to the row that was
 * opened.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.blankj.utilcode.util.PermissionUtils;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BillListsBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.iwf.photopicker.permissions.PermissionsChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class BillListsActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = BillListsActivity.class.getSimpleName();
    /**
     * Message codes posted by postGetProgressTaskList: success carries a BillListsBean in obj,
     * while the other code signals any failure (no cache entry, unreadable cache, non-zero ret or
     * Volley error).
     */
    private final static int GETDATASUCCESS = 0;
    private final static int GETDATAFILE = 1;

    private Activity act;

    private TextView tv_title;
    private XListView lv_billlists;
    private ImageView iv_lefttop;
    private LinearLayout ll_notask;
    private Button btn_accept;

    private ViewHolder vh;

    private MyAdapter myAdapter;
    /**
     * Page last requested: 1 means the handler replaces tasksList instead of appending. It is set
     * by onPreRefresh, onResume and onLoadMore.
     */
    private int pageIndex;
    private int pageSize = 10;

    private List<BillListsBean.BillBeans> tasksList;

    /**
     * Time the list indicators were last stopped in onLoad; onPreRefresh formats it with
     * PrettyTime as the header's "last refreshed" text.
     */
    private Date lastDate;

    /**
     * 保存上次跳转的item序号
     */
    private int preJumpPosition;
    /**
     * True when a page-1 load came from pull-to-refresh, which keeps the current scroll; onResume
     * sets it false so the handler scrolls back to preJumpPosition.
     */
    private boolean isRefresh;


    private static PermissionsChecker mChecker;

    /**
     * Created on the thread that constructs the activity, so handleMessage runs on the UI thread
     * even though the Volley callbacks post to it.
     */
    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome passes through here, so the progress bar shown in
            // postGetProgressTaskList is always closed.
            if (mProgressBar.isShowing()) mProgressBar.dismiss();
            switch (msg.what) {
                case GETDATASUCCESS:
                    BillListsBean bean = (BillListsBean) msg.obj;
                    if (pageIndex == 1)
                        tasksList.clear();

                    tasksList.addAll(bean.data.list);
                    // A page shorter than pageSize is taken as the last one: 20 rows gives 20 % 10
                    // = 0 and keeps load-more on, while 23 rows turns it off.
                    if (tasksList.size() % pageSize != 0) {
                        lv_billlists.setPullLoadEnable(false);
                    } else {
                        lv_billlists.setPullLoadEnable(true);
                    }
                    if (tasksList == null || tasksList.size() == 0) {
                        ll_notask.setVisibility(View.VISIBLE);
                        lv_billlists.setVisibility(View.GONE);
                    } else if(tasksList.size() == 1){
                        // A single task in total skips the list: the detail screen opens with the
                        // DispCode of the first item of the first row in this response, and this
                        // activity finishes.
                        Log.e(TAG,bean.data.list.size()+"");
                        Intent intent = new Intent(act,BillDetailsActivity.class);
                        intent.putExtra("BILLID",bean.data.list.get(0).item.get(0).DispCode);
                        startActivity(intent);
                        act.finish();
                    }else {
                        ll_notask.setVisibility(View.GONE);
                        lv_billlists.setVisibility(View.VISIBLE);
                        myAdapter.notifyDataSetChanged();

                        //保存上次跳转的item序号
                        if (pageIndex == 1) {
                            if (!isRefresh) {
                                lv_billlists.setSelection(preJumpPosition);
                            }
                        } else {
                            // For later pages the view moves to the last row of the previous page,
                            // e.g. pageIndex 3 gives (3-1)*10-1 = 19.
                            lv_billlists.setSelection((pageIndex-1) *10 -1);

                        }
                    }
                    break;

                case GETDATAFILE:
                    CommonUtils.show(act,"连接服务器失败，请重试！");
                    break;
            }
        }
    };

    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CALL_PHONE
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billlists);
        App.currentActivityName = TAG;
        tasksList = new ArrayList<BillListsBean.BillBeans>();
        mChecker = new PermissionsChecker(this);
        initView();
        // onResume also runs after onCreate and sends its own page-1 request, so two loads are
        // started when the screen opens.
        postGetProgressTaskList(1,pageSize);
    }

    private void initView() {
        act = this;
        tv_title = V.f(this,R.id.tv_title);
        lv_billlists = V.f(act, R.id.lv_billlists);
        iv_lefttop = V.f(act, R.id.iv_lefttop);
        ll_notask = V.f(act, R.id.ll_notask);
        btn_accept = V.f(act,R.id.btn_accept);
        tv_title.setText("进行中的任务");
        iv_lefttop.setOnClickListener(BillListsActivity.this);
        btn_accept.setOnClickListener(BillListsActivity.this);
        myAdapter = new MyAdapter(tasksList);
        lv_billlists.setAdapter(myAdapter);
        lv_billlists.setPullLoadEnable(true);
        lv_billlists.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // A zero delay queues the load after this callback returns. It reuses pageIndex,
                // which onPreRefresh has just set to 1.
                hander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postGetProgressTaskList(pageIndex, pageSize);
                        // The indicators stop as soon as the request is sent, not when its
                        // response arrives.
                        onLoad(lv_billlists);
                    }
                }, 0);
            }

            @Override
            public void onPreRefresh() {
                // Resets paging before the refresh and shows how long ago the last load ended, or
                // "now" when there was none yet.
                pageIndex = 1;
                isRefresh = true;
                if (lastDate == null)
                    lastDate = new Date();
                PrettyTime p = new PrettyTime();
                String time = p.format(lastDate);
                lv_billlists.setRefreshTime(time);
            }

            @Override
            public void onLoadMore() {
                // The next page follows the rows already shown, so a failed load is asked for
                // again and a page-1 reload with more rows (onResume) is not asked for twice.
                pageIndex = tasksList.size() / pageSize + 1;
                // Example: with 20 rows shown, pageIndex becomes 20 / 10 + 1 = 3.
                postGetProgressTaskList(pageIndex, pageSize);
                onLoad(lv_billlists);
            }
        });
        lv_billlists.setDividerHeight(0);
    }

    /**
     * Stops both the refresh header and the load-more footer, and stamps lastDate for the next
     * onPreRefresh.
     */
    private void onLoad(XListView lv) {
        lv.stopRefresh();
        lv.stopLoadMore();
        lastDate = new Date();
    }

    /**
     * Sends {"cmd":"GetProgressTaskList","data":{"pageIndex":..,"pageSize":..}} with both numbers
     * as strings. The parameter pageIndex hides the field, so this method never changes the
     * field's value.
     */
    public void postGetProgressTaskList(int pageIndex,int pageSize) {
        mProgressBar.show();
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd", "GetProgressTaskList");
            JSONObject data = new JSONObject();
            data.put("pageIndex", pageIndex + "");
            data.put("pageSize", pageSize + "");
            jb.put("data", data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hash of the whole request string is the cache key, so each page number and page size
        // has its own entry. onResume's enlarged page size therefore uses a different key from a
        // normal 10-row page.
        final String md5Str = SysUtils.string2MD5(jb.toString());
        // Offline path: the first stored entry for this key is parsed like a live response. A
        // missing entry or a parse error is reported as a failure.
        if (!NetworkUtils.isNetworkAvailable(act)) {
            try {
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                if (ocList.size() > 0) {
                    BillListsBean bean = JSON.parseObject(ocList.get(0).getJson().toString(), BillListsBean.class);
                    Message message = hander.obtainMessage();
                    message.obj = bean;
                    message.what = GETDATASUCCESS;
                    hander.sendMessage(message);
                } else {
                    hander.sendEmptyMessage(GETDATAFILE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                hander.sendEmptyMessage(GETDATAFILE);
            }
        } else {
            JsonObjectRequest jor = NetworkUtils.newJsonRequest(jb.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(TAG, response.toString());
                            // Starts at 1 so that a missing or unreadable "ret" counts as failure;
                            // only ret 0 is cached and shown.
                            int ret = 1;
                            try {
                                ret = response.getInt("ret");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (ret == 0) {
                                // The raw response is stored before parsing, so the offline path
                                // later replays exactly what the server sent.
                                DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
                                BillListsBean bean = JSON.parseObject(response.toString(), BillListsBean.class);
                                Log.e(TAG,bean.data.list.size()+"");
                                Message message = hander.obtainMessage();
                                message.obj = bean;
                                message.what = GETDATASUCCESS;
                                hander.sendMessage(message);
                            } else {
                                hander.sendEmptyMessage(GETDATAFILE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hander.sendEmptyMessage(GETDATAFILE);
                }
            });
            // The tag lets onDestroy cancel this activity's pending requests without touching
            // other screens' requests.
            jor.setTag(TAG);
            App.gRequestQueue.add(jor);
            App.gRequestQueue.start();
        }
    }

    public void phone(String title,final String phone) {
        // An empty number shows a toast and no dialog. Both adapter callers pass an empty title,
        // so the dialog shows only the number.
        if ("".equals(phone)) {
            Toast.makeText(act, "号码为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        String content = phone;
        if (title != null && !"".equals(title))
            content = title + " : " + phone;
        new MaterialDialog.Builder(act)
                .title("提示")
                .content(content)
                .positiveText("拨打")
                .negativeText("取消")
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.blue)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The button is identified by its enum name. The positive button dials at
                        // once with ACTION_CALL rather than opening the dialer, and any other
                        // button leaves the dialog as it is.
                        if ("POSITIVE".equals(which.name())) {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                            dialog.dismiss();
                        } else if ("NEGATIVE".equals(which.name())) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.currentActivityName = TAG;

        // Each return to this screen reloads from page 1 without the refresh flag, so the handler
        // restores the last opened row.
        pageIndex = 1;
        isRefresh = false;

        // The page size is enlarged to reach the last opened row. For preJumpPosition 23 it is
        // (23/10+1)*10 = 30 rows, so row 23 is loaded and setSelection can reach it. Because 30 is
        // a multiple of 10, load-more stays enabled and later continues from page 30/10+1 = 4.
        postGetProgressTaskList(pageIndex,((preJumpPosition/pageSize)+1)*pageSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of 1 for request code 111 closes this list as well.
        if(requestCode == 111){
            if(resultCode == 1){
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The top-left icon acts as back.
            case R.id.iv_lefttop:
                BillListsActivity.this.onBackPressed();
            break;
            case R.id.btn_accept:
                // The accept button opens GetOrderActivity without expecting a result.
                startActivity(new Intent(act,GetOrderActivity.class));
                break;
        }
    }
    /**
     * Holds the same list object as tasksList, so changes made by the handler appear after
     * notifyDataSetChanged. Each row shows its first item in secondLayout and, when present, its
     * second item in firstLayout.
     */
    private class MyAdapter extends BaseAdapter{

        List<BillListsBean.BillBeans> objList;

        public MyAdapter(List<BillListsBean.BillBeans> objList){
            this.objList = objList;
        }
        @Override
        public int getCount() {
            return objList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read objList directly by position, so no caller needs an item object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is built on every call and replaced by the tagged one when a view is
            // recycled. vh is an activity field overwritten per row.
            vh = new ViewHolder();
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_billlists, null);
                vh.address = (TextView) convertView.findViewById(R.id.tv_address);
                vh.time = (TextView) convertView.findViewById(R.id.tv_bill_time);
                vh.weigh = (TextView) convertView.findViewById(R.id.tv_bill_weight);
                vh.type = (TextView) convertView.findViewById(R.id.tv_bill_type);
                vh.state = (TextView) convertView.findViewById(R.id.tv_bill_state);
                vh.team = (TextView) convertView.findViewById(R.id.tv_mybill_team);
                vh.nextLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybill_next);

                vh.address1 = (TextView) convertView.findViewById(R.id.tv_address1);
                vh.time1 = (TextView) convertView.findViewById(R.id.tv_date1);
                vh.weigh1 = (TextView) convertView.findViewById(R.id.tv_bill_weight1);
                vh.type1 = (TextView) convertView.findViewById(R.id.tv_bill_type1);
                vh.state1 = (TextView) convertView.findViewById(R.id.tv_bill_state1);
                vh.team1 = (TextView) convertView.findViewById(R.id.tv_mybill_team1);
                vh.pay1 = (Button) convertView.findViewById(R.id.bt_mybill_pay1);
                vh.money1 = (TextView) convertView.findViewById(R.id.tv_billmoney1);

                vh.pay = (Button) convertView.findViewById(R.id.bt_mybill_pay);
                vh.next = (ImageView) convertView.findViewById(R.id.iv_mybill_next);

                vh.money = (TextView) convertView.findViewById(R.id.tv_billmoney);

                vh.firstLayout = (LinearLayout) convertView.findViewById(R.id.ll_first);
                vh.secondLayout = (LinearLayout) convertView.findViewById(R.id.ll_second);
                vh.whiteView = findViewById(R.id.v_white);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            vh.pay.setText("联系调度");
            // Any item count other than 1 fills the upper block from item index 1. Both branches
            // set the visibility of both blocks, because recycled views keep whatever state the
            // last row left.
            if(objList.get(position).item.size() !=  1){
                vh.address1.setText(objList.get(position).item.get(1).Address);
                vh.time1.setText(objList.get(position).item.get(1).AppointDate);
                vh.weigh1.setText(objList.get(position).item.get(1).ContainerType);
                vh.state1.setText(objList.get(position).item.get(1).NodeStatus);
                vh.type1.setText(objList.get(position).item.get(1).CustomsMode);
                vh.team1.setText(objList.get(position).item.get(1).getTeamAndDispatcher());
                vh.money1.setText("￥"+objList.get(position).item.get(1).Fee);
                vh.firstLayout.setVisibility(View.VISIBLE);
                vh.secondLayout.setVisibility(View.VISIBLE);

                // Listeners are attached again on every bind, because a recycled view would
                // otherwise keep the closure of the position it showed before.
                vh.pay1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests the PHONE and STORAGE permission groups; only a grant leads to
                        // the call dialog, and a denial does nothing.
                        PermissionUtils.permission("PHONE","STORAGE").callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                phone("",objList.get(position).item.get(1).DispatcherMobile);
                            }

                            @Override
                            public void onDenied() {
                            }
                        }).request();
                    }
                });
                vh.firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembering the row lets onResume reload enough rows and scroll back to
                        // it after the detail screen closes.
                        preJumpPosition = position;

                        Intent intent = new Intent(act, BillDetailsActivity.class);
                        // A missing or empty DispCode leaves the tap without effect, because the
                        // detail screen needs BILLID.
                        if (objList == null || objList.get(position) == null || objList.get(position).item.get(1).DispCode == null || "".equals(objList.get(position).item.get(1).DispCode))
                            ;
                        else {
                            intent.putExtra("BILLID", objList.get(position).item.get(1).DispCode);
                            startActivity(intent);
                        }
                    }
                });
            }else{
                // With exactly one item, the upper block is hidden and only item 0 is shown.
                vh.firstLayout.setVisibility(View.GONE);
                vh.secondLayout.setVisibility(View.VISIBLE);
            }
            vh.address.setText(objList.get(position).item.get(0).Address);
            vh.time.setText(objList.get(position).item.get(0).AppointDate);
            vh.weigh.setText(objList.get(position).item.get(0).ContainerType);
            vh.state.setText(objList.get(position).item.get(0).NodeStatus);
            vh.type.setText(objList.get(position).item.get(0).CustomsMode);
            vh.team.setText(objList.get(position).item.get(0).getTeamAndDispatcher());
            vh.money.setText("￥"+objList.get(position).item.get(0).Fee);

            vh.secondLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same bookkeeping as the upper block, but the detail screen opens for item 0.
                    preJumpPosition = position;

                    Intent intent = new Intent(act, BillDetailsActivity.class);
                    if (objList == null || objList.get(position) == null || objList.get(position).item.get(0).DispCode == null || "".equals(objList.get(position).item.get(0).DispCode))
                        ;
                    else {
                        intent.putExtra("BILLID", objList.get(position).item.get(0).DispCode);
                        startActivity(intent);
                    }
                }
            });
            vh.pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.permission("PHONE","STORAGE").callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            phone("",objList.get(position).item.get(0).DispatcherMobile);
                        }

                        @Override
                        public void onDenied() {
                        }
                    }).request();
                }
            });

            return convertView;
        }
    }

    /**
     * Fields without a suffix belong to item 0 of a row, and fields ending in 1 belong to item 1.
     */
    private class ViewHolder{
        TextView type,type1;
        TextView time,time1;
        TextView weigh,weigh1;
        TextView state,state1;
        TextView address,address1;
        TextView money, money1;
        ImageView next;
        TextView team,team1;
        LinearLayout nextLayout;
        Button pay,pay1;
        LinearLayout firstLayout,secondLayout;
        View whiteView;
    }

    @Override
    protected void onDestroy() {
        // Clears the current-activity marker set in onCreate and onResume, and drops this screen's
        // queued network requests.
        super.onDestroy();
        App.currentActivityName = "";
        App.gRequestQueue.cancelAll(TAG);
    }
}
