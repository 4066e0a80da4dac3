/*
 * Shows one message in full. It reads the TITLE and ID extras set by the message list, puts the
 * title in the title bar and requests the detail for that id. When the network is available it
 * fetches from the server and caches successful responses under the MD5 of the request JSON;
 * otherwise it reads that cache. The result reaches a Handler on the main thread, which dismisses
 * the progress bar and then either fills the time, title and content views or shows a toast.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.MsgDetailBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详情页面
 **/
public class MsgDetailActivity extends BaseActivity {
    private Activity act;
    private MsgDetailBean msgBean;
    private TextView tv_msg_title, tv_msg_time, tv_msg_content;
    /**
     * Used as the Volley tag, so onDestroy can cancel this screen's pending request.
     */
    private static final String TAG = MsgDetailActivity.class.getSimpleName();
    private static boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgdetail);
        act = this;
        initView();
    }

    private void initView() {
        tv_msg_time = V.f(act, R.id.tv_msg_time);
        tv_msg_title = V.f(act, R.id.tv_msg_title);
        tv_msg_content = V.f(act, R.id.tv_msg_content);
        // tv_title and iv_lefttop are not declared in this class, so they are fields inherited
        // from BaseActivity, as is mProgressBar.
        tv_title = V.f(act, R.id.tv_title);
        iv_lefttop = V.f(act, R.id.iv_lefttop);
        tv_title.setText(getIntent().getStringExtra("TITLE"));
        iv_lefttop.setVisibility(View.VISIBLE);
        iv_lefttop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The result comes through the Handler after initView returns, so the movement method set
        // on the next line is in place before any text arrives.
        postGetMsgDetail(getIntent().getStringExtra("ID"));
        // Lets long content scroll inside the TextView.
        tv_msg_content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public void postGetMsgDetail(final String id) {
        mProgressBar.show();
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // If the ID extra is absent, id is null, and org.json's put with a null value leaves
            // no id key in data.
            data.put("id", id);
            json.put("cmd", "GetMsgDetail");
            json.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same id gives the same request JSON and so the same cache key.
        final String md5Str = SysUtils.string2MD5(json.toString());
        if (!NetworkUtils.isNetworkAvailable(act)) {
            try {
                // Only the first cached row is read; unlike the list screen, it is not written
                // back here.
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                if (ocList.size() > 0) {
                    String jsonData = ocList.get(0).getJson();
                    msgBean = JSON.parseObject(jsonData, MsgDetailBean.class);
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
                e.printStackTrace();
                hander.sendEmptyMessage(2);
            }
        } else {
            JsonObjectRequest oreq = NetworkUtils.newJsonRequest(json.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    // Defaults to 1, so a response without an integer "ret" takes the error
                    // branch.
                    int ret = 1;
                    try {
                        ret = response.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ret == 0) {
                        // Only ret 0 responses are cached, as the raw response text.
                        DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
                        msgBean = JSON.parseObject(response.toString(), MsgDetailBean.class);
                        Message message = hander.obtainMessage();
                        message.obj = msgBean;
                        message.what = 0;
                        hander.sendMessage(message);
                    } else {
                        // The server's "msg" text becomes the toast.
                        Message message = hander.obtainMessage();
                        // optString gives an empty string when "msg" is absent, so the toast never
                        // receives null.
                        message.obj = response.optString("msg");
                        message.what = 1;
                        hander.sendMessage(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hander.sendEmptyMessage(2);
                }
            });
            // 10 seconds per attempt, with Volley's default retry count and backoff multiplier.
            oreq.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            oreq.setTag(TAG);
            App.gRequestQueue.add(oreq);
        }
    }

    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.dismiss();
            // what 2 (network failure, database or parse error) falls through to default and shows
            // the fixed failure toast.
            switch (msg.what) {
                case 0:
                    msgBean = (MsgDetailBean) msg.obj;
                    tv_msg_time.setText(msgBean.data.Time);
                    tv_msg_content.setText(msgBean.data.Content);
                    tv_msg_title.setText(msgBean.data.Title);
                    break;
                case 1:
                    CommonUtils.show(act, (String) msg.obj);
                    break;
                default:
                    CommonUtils.show(act, "连接服务器失败，请重试！");
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a detail request that is still pending so its callback does not touch a
        // destroyed screen.
        App.gRequestQueue.cancelAll(TAG);
    }
}
