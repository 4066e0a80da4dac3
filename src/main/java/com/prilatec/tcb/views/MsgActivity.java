/*
 * Shows the user's messages in a two-tab list of truck messages and system messages. Data comes
 * from the server or, with no network, from an offline cache keyed by the MD5 of the request JSON.
 * A tab tap recolours the two tab labels and calls getMsgList, which clears the shared list, sends
 * the request and posts the outcome to a Handler on the main thread. That Handler dismisses the
 * progress bar, appends the rows and refreshes the adapter. The adapter reads the same list
 * instance the activity fills, so every change to that list must be followed by
 * notifyDataSetChanged. Tapping a row opens MsgDetailActivity with that row's title and id.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.MsgBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息
 **/
public class MsgActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_msg_sys, tv_msg_team;
    private ImageView iv_lefttop;
    private TextView tv_title;
    private Activity act;
    private ListView lv_msg;
    /**
     * The same instance is handed to MyAdapter in initView; the activity fills it and the adapter
     * reads it, so it is only cleared and refilled, never replaced.
     */
    private List<MsgBean.msg> msgsList;
    private MyAdapter adapter;
    /**
     * Last parsed response, written both by the network callback and by the Handler.
     */
    private MsgBean msgBean;
    /**
     * Serves as the Volley request tag, so cancelAll(TAG) drops this screen's pending requests,
     * and as the value stored in App's currentActivityName.
     */
    private static final String TAG = MsgActivity.class.getSimpleName();
    private static boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        // Set here and again in onResume, and cleared to an empty string in onDestroy.
        App.getInstance().currentActivityName = TAG;
        act = this;
        initView();
        // Opens on the truck-message tab (type 0), the same load a tap on tv_msg_team starts.
        getMsgList(0);
    }

    private void initView() {
        lv_msg = V.f(act, R.id.lv_msg);
        tv_msg_sys = V.f(act, R.id.tv_msg_sys);
        tv_msg_team = V.f(act, R.id.tv_msg_team);
        tv_title = V.f(act, R.id.tv_title);
        iv_lefttop = V.f(act, R.id.iv_lefttop);
        tv_title.setText("消息");
        // Created before the adapter, which keeps a reference to this exact list.
        msgsList = new ArrayList<MsgBean.msg>();
        iv_lefttop.setOnClickListener(this);
        tv_msg_sys.setOnClickListener(this);
        tv_msg_team.setOnClickListener(this);

        adapter = new MyAdapter(msgsList);
        lv_msg.setAdapter(adapter);
    }

    /**
     * Loads one tab of messages: type 0 requests truck messages, any other value system messages.
     * The handler reports the result as what 0 (a parsed MsgBean), 1 (server or cache miss) or 2
     * (failure), and dismisses the progress bar in every case.
     */
    public void getMsgList(final int type) {
        mProgressBar.show();
        // Rows from the previous tab are dropped before loading, so a failed load leaves an empty
        // list rather than the old tab's rows. A load still pending for the other tab is cancelled,
        // so its rows never join this one's.
        msgsList.clear();
        adapter.notifyDataSetChanged();
        App.gRequestQueue.cancelAll(TAG);
        JSONObject request = new JSONObject();
        try {
            request.put("cmd", type == 0 ? "GetTruckMsgList" : "GetSystemMsgList");
            JSONObject data = new JSONObject();
            // Only page 1 is requested, with a page size of 1000, so one call asks for up to 1000
            // rows per tab.
            data.put("pageIndex", 1);
            data.put("pageSize", 1000);
            request.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The two tabs differ in cmd, so each gets its own cache key; a successful network load
        // below stores its response under the same key.
        final String md5Str = SysUtils.string2MD5(request.toString());
        if (!NetworkUtils.isNetworkAvailable(act)) {
            try {
                // The first cached row for this key is used.
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                if (ocList.size() > 0) {
                    String jsonData = ocList.get(0).getJson();
                    DBManager.saveOrupdateOfflineCache(md5Str, jsonData);
                    msgBean = JSON.parseObject(jsonData, MsgBean.class);
                    // sendMessage only queues the message, so the Handler runs after getMsgList
                    // returns, and the progress bar shown above is dismissed afterwards.
                    Message message = hander.obtainMessage();
                    message.obj = msgBean;
                    message.what = 0;
                    hander.sendMessage(message);
                } else {
                    Message message = hander.obtainMessage();
                    message.obj = "网络不给力，请稍后再试！";
                    message.what = 1;
                    hander.sendMessage(message);
                }
            } catch (Exception e) {
                // A database error or a parse failure of the cached JSON reaches the Handler as
                // what 2.
                e.printStackTrace();
                hander.sendEmptyMessage(2);
            }
        } else {
            JsonObjectRequest oreq = NetworkUtils.newJsonRequest(request.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    // Defaults to 1, so a response without an integer "ret" is handled as a server
                    // error.
                    int ret = 1;
                    try {
                        ret = response.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ret == 0) {
                        // Only responses with ret 0 are cached, stored as the raw response text.
                        DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
                        msgBean = JSON.parseObject(response.toString(), MsgBean.class);
                        Message message = hander.obtainMessage();
                        message.obj = msgBean;
                        message.what = 0;
                        hander.sendMessage(message);
                    } else {
                        Message message = hander.obtainMessage();
                        try {
                            // If "msg" is absent, getString throws and obj stays null, which is
                            // then passed to the toast.
                            message.obj = response.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        message.what = 1;
                        hander.sendMessage(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reached when Volley gives up on the request; it becomes what 2.
                    hander.sendEmptyMessage(2);
                }
            });
            // Each attempt times out after 10 seconds, with Volley's default retry count and
            // backoff multiplier.
            oreq.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The tag lets cancelAll in getMsgList and onDestroy remove this request while it is
            // pending.
            oreq.setTag(TAG);
            App.gRequestQueue.add(oreq);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
            case R.id.tv_msg_sys:
                // The chosen tab's label turns blue (2, 160, 251) and the other turns black;
                // system messages load as type 1.
                tv_msg_team.setTextColor(Color.rgb(0, 0, 0));
                tv_msg_sys.setTextColor(Color.rgb(2, 160, 251));
                getMsgList(1);
                break;
            case R.id.tv_msg_team:
                // The team tab maps to type 0, the truck-message list.
                tv_msg_team.setTextColor(Color.rgb(2, 160, 251));
                tv_msg_sys.setTextColor(Color.rgb(0, 0, 0));
                getMsgList(0);
                break;
            default:
                break;
        }
    }

    /**
     * Rows read the shared list directly; getItem returns null and getItemId returns 0, so nothing
     * here may rely on them.
     */
    private class MyAdapter extends BaseAdapter {
        private List<MsgBean.msg> msgs;

        public MyAdapter(List<MsgBean.msg> msgs) {
            this.msgs = msgs;
        }

        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row looks up its three TextViews once and stores them in the view's tag; a
            // recycled row gets them back from that tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_msg, null);
                viewHolder.tv_msg_time = V.f(convertView, R.id.tv_msg_time);
                viewHolder.tv_msg_title = V.f(convertView, R.id.tv_msg_title);
                viewHolder.tv_msg_content = V.f(convertView, R.id.tv_msg_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) (convertView.getTag());
            }
            // Title goes into tv_msg_content, Time into tv_msg_time and Company into tv_msg_title.
            viewHolder.tv_msg_content.setText(msgs.get(position).Title);
            viewHolder.tv_msg_time.setText(msgs.get(position).Time);
            viewHolder.tv_msg_title.setText(msgs.get(position).Company);
            // The listener is set again on every bind, so a recycled row opens the message at its
            // current position, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MsgDetailActivity reads TITLE for its title bar and ID for its detail
                    // request.
                    Intent intent = new Intent(act, MsgDetailActivity.class);
                    intent.putExtra("TITLE", msgs.get(position).Title);
                    intent.putExtra("ID", msgs.get(position).Id);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            public TextView tv_msg_title, tv_msg_time, tv_msg_content;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().currentActivityName = "";
        // Drops requests still pending under this tag so their callbacks do not run for a
        // destroyed screen.
        App.gRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().currentActivityName = TAG;
    }

    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.dismiss();
            switch (msg.what) {
                case 0:
                    msgBean = (MsgBean) msg.obj;
                    // A total of 0 leaves the list as cleared in getMsgList, so the tab shows
                    // empty.
                    if (msgBean.data.total != 0) {
                        msgsList.addAll(msgBean.data.list);
                    }
                    // the list was cleared before the request, so the adapter must be told even when empty
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // On error the list stays empty, as it was cleared before the request; the
                    // refresh only redraws it.
                    CommonUtils.show(act, (String) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    CommonUtils.show(act, "连接服务器失败，请重试！");
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    CommonUtils.show(act, "连接服务器失败，请重试！");
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
