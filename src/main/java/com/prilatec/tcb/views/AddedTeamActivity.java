/*
 * Shows the list of teams the user has joined, fetched with the GetJoinTruckTeamList command.
 * postGetJoinTruckTeamList builds the request and keys a local cache on the MD5 of its JSON text.
 * Offline, it replays the cached reply; online, it sends a Volley request and stores each
 * successful reply. Every outcome goes through the handler, which dismisses the progress dialog
 * and either appends teams to the list behind MyAdapter or shows a failure toast. Tapping a row
 * opens TeamInfoActivity, and onDestroy cancels requests still pending under TAG.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.prilatec.tcb.bean.JoinedTeamListBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入的车队列表
 */
public class AddedTeamActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = AddedTeamActivity.class.getSimpleName();
	private static final int SUCCESS = 0;
	private static final int NOTGETDATA = 1;
	private static final int NOINTERNET = 4;

	private Activity act;
	private MyAdapter adapter;
	private List<JoinedTeamListBean.Team> teams;
	private ListView lv_addedteam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_added_team);
		act = this;
		initActionBar();
		teams = new ArrayList<JoinedTeamListBean.Team>();

		lv_addedteam = (ListView) findViewById(R.id.lv_addedteam);
		tv_title.setText("加入车队");
		// 左上角返回
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);

		iv_righttop.setVisibility(View.VISIBLE);
		iv_righttop.setBackgroundResource(R.drawable.ic_add);
		iv_righttop.setOnClickListener(this);

		adapter = new MyAdapter();
		lv_addedteam.setAdapter(adapter);

		postGetJoinTruckTeamList();
	}

	public void postGetJoinTruckTeamList() {
		mProgressBar.show();
		JSONObject data;
		JSONObject json = new JSONObject();
		try {
			data = new JSONObject();

			json.put("cmd", "GetJoinTruckTeamList");
			json.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The hash of the full request text is the cache key, so the same command with the same
		// empty data always reads and writes the same cache entry.
		final String md5 = SysUtils.string2MD5(json.toString());
		if (!NetworkUtils.isNetworkAvailable(act)) { // offline: use cached response
			try {
				List<OfflineCaching> oc = DBManager.getOCList(md5);
				// Only the first cached row is used; with no row, the user sees the failure toast
				// instead of an empty list.
				if (oc.size() > 0) {
					JoinedTeamListBean resultBean = JSON.parseObject(oc.get(0)
							.getJson(), JoinedTeamListBean.class);
					Message msg = hander.obtainMessage();
					msg.what = SUCCESS;
					msg.obj = resultBean;
					hander.sendMessage(msg);
				} else {
					hander.sendEmptyMessage(NOINTERNET);
				}
			} catch (Exception e) {
				e.printStackTrace();
				hander.sendEmptyMessage(NOINTERNET);
			}
		} else {
			JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject arg0) {
							Log.e(TAG, arg0.toString());
							// If the reply has no readable "ret", the value stays 1 and the reply
							// is treated as a failure.
							int ret = NOTGETDATA;
							try {
								ret = arg0.getInt("ret");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Only a ret of 0 is cached and shown. Any other value, like a network
							// error, shows the same failure toast.
							if (ret == SUCCESS) {
								DBManager.saveOrupdateOfflineCache(md5,
										arg0.toString());
								JoinedTeamListBean resultBean = JSON
										.parseObject(arg0.toString(),
												JoinedTeamListBean.class);

								Message msg = hander.obtainMessage();
								msg.what = SUCCESS;
								msg.obj = resultBean;
								hander.sendMessage(msg);
							} else {
								hander.sendEmptyMessage(NOINTERNET);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							hander.sendEmptyMessage(NOINTERNET);
						}
					});

			// Ten second timeout with one retry and backoff multiplier 1, so the retry waits up to
			// 20000 ms (10000 + 10000 × 1).
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
					1f));
			// The tag lets onDestroy cancel this request before its callbacks reach a destroyed
			// activity.
			jsonObjectRequest.setTag(TAG);
			App.gRequestQueue.add(jsonObjectRequest);
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch views and the adapter. Both the cache path and the network path post
	 * results here.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs before the switch so the dialog closes on success and on every failure.
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			switch (msg.what) {
			case SUCCESS:
				JoinedTeamListBean data = (JoinedTeamListBean) msg.obj;
				// Appends without clearing, so each further call adds its teams after those
				// already shown.
				teams.addAll(data.data);
				adapter.notifyDataSetChanged();
				break;
			case NOTGETDATA:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			case NOINTERNET:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			default:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		case R.id.iv_righttop:
			startActivity(new Intent(act, AddCarTeamActivity.class));
			break;
		default:
			break;
		}
	}

	private class ViewHoler {
		public TextView team;
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return teams.size();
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
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			ViewHoler holder = null;
			if (convertView == null) {
				holder = new ViewHoler();
				convertView = getLayoutInflater().inflate(
						R.layout.item_addedteam, null);
				holder.team = (TextView) convertView.findViewById(R.id.tv_team);

				convertView.setTag(holder);
			} else {
				holder = (ViewHoler) convertView.getTag();
			}

			holder.team.setText(teams.get(position).ShortName);

			// The listener is set again on every bind, so a recycled row opens the team at its
			// current position and not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(act, TeamInfoActivity.class);
					intent.putExtra("ID", teams.get(position).CompanyCode);
					// TYPE 0 and the CompanyCode as ID are what TeamInfoActivity receives for a
					// team opened from this list.
					intent.putExtra("TYPE", 0);
					intent.putExtra("TITLE", teams.get(position).ShortName);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        App.gRequestQueue.cancelAll(TAG);
    }

}
