/*
 * Shows the car teams for a chosen city, fetched by a Volley JSON request or, without a network,
 * replayed from an offline cache keyed by the MD5 of the request body. Each response is parsed
 * into GetAddCarTeamBean inside its callback. A message to MyHandler then swaps the parsed list
 * into DataAdapter and refreshes the city label. Tapping the city row opens CityListActivity,
 * whose result sets cityid and runs the fetch again. Tapping a team row opens TeamInfoActivity
 * with that team's code and short name.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.prilatec.tcb.bean.GetAddCarTeamBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCarTeamActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = AddCarTeamActivity.class.getSimpleName();
	private TextView tv_titletext, tv_xzcs;
	private LinearLayout ll_xzcs;
	private ImageView iv_lefttop;
	/**
	 * Message codes posted to MyHandler; each value selects one branch of handleMessage.
	 * REQUEST_CITY is the request code passed when the city picker is started.
	 */
	private static final int NOTLOGIN = 2;
	private static final int SUCCESSLOGIN = 3;
	private static final int NOINTERNET = 4;
	private static final int NOGETDATA = 5;
	private static final int REQUEST_CITY = 7;
	private Context mContext;
	private LayoutInflater inflater;
	private MyHandler mHandler = new MyHandler(this);

	private ListView lv_jd;

	private List<GetAddCarTeamBean.Data.CarTeam> carTeamList;
	private GetAddCarTeamBean gactb;
	private DataAdapter dataAdapter;

	/**
	 * The first request sends an empty cityCode; after each parsed response both fields are
	 * replaced by the response's cityCode and cityName.
	 */
	private String cityid = "", cityname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car_team);
		initView();
		initVars();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		tv_titletext = (TextView) findViewById(R.id.tv_titletext);
		iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
		lv_jd = (ListView) findViewById(R.id.lv_jd);

		ll_xzcs = (LinearLayout) findViewById(R.id.ll_xzcs);

		tv_xzcs = (TextView) findViewById(R.id.tv_xzcs);
	}

	/**
	 * 初始化变量
	 */
	private void initVars() {
		mContext = AddCarTeamActivity.this;

		iv_lefttop.setOnClickListener(this);
		ll_xzcs.setOnClickListener(this);
		carTeamList = new ArrayList<GetAddCarTeamBean.Data.CarTeam>();

		dataAdapter = new DataAdapter();
		lv_jd.setEmptyView(findViewById(R.id.rl_no_message));
		lv_jd.setAdapter(dataAdapter);
		// The fetch runs only after the adapter is attached, so the result can refresh the list.
		HttpGetCarTeam();
	}

	/**
	 * 获取车队
	 */

	public void HttpGetCarTeam() {
		// MyHandler dismisses this when it handles the next message, so each result branch below
		// posts one.
		mProgressBar.show();
		JSONObject param = new JSONObject();
		try {
			param.put("cmd", "GetApplyTruckTeamList");
			JSONObject datasub = new JSONObject();
			datasub.put("cityCode", cityid);
			param.put("data", datasub);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The MD5 of the whole request JSON is the cache key, so each cityCode gets its own entry;
		// the same key is used to read offline and to save online.
		final String md5Str = SysUtils.string2MD5(param.toString());
		if (!NetworkUtils.isNetworkAvailable(mContext)) {//NOINTERNET
			//网络不好的时候，利用离线缓存工具缓存默认为用户的数据。
			try {
				// Offline, the first cached entry for this key is parsed as if it had just
				// arrived; with no entry, NOINTERNET is posted instead.
				List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
				if (ocList.size() > 0) {
					gactb = JSON.parseObject(ocList.get(0).getJson(), GetAddCarTeamBean.class);
					cityid = gactb.data.cityCode;
					cityname = gactb.data.cityName;
					tv_xzcs.setText(cityname);

					Message msg_succ_login = new Message();
					mHandler.sendMessage(msg_succ_login);
					msg_succ_login.what = SUCCESSLOGIN;
				}else {
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOGETDATA);
			}
		} else {
			JsonObjectRequest mJsonObjectRequest = NetworkUtils.newJsonRequest(param.toString(), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					try {
						// Any ret other than "0" counts as failure, and the server's msg is shown
						// as a toast through NOTLOGIN.
						String ret = response.get("ret").toString();
						String msg = (String) response.get("msg");
						String json = response.toString();
						if (!"0".equals(ret)) {
							Message msg_not_login = mHandler.obtainMessage();
							msg_not_login.what = NOTLOGIN;
							msg_not_login.obj = msg;
							mHandler.sendMessage(msg_not_login);
						} else if ("0".equals(ret)) {
							// The raw response is cached before parsing, under the same key the
							// offline branch reads.
							DBManager.saveOrupdateOfflineCache(md5Str, json);
							gactb = JSON.parseObject(json, GetAddCarTeamBean.class);
							cityid = gactb.data.cityCode;
							cityname = gactb.data.cityName;
							tv_xzcs.setText(cityname);

							Message msg_succ_login = new Message();
							msg_succ_login.what = SUCCESSLOGIN;
							mHandler.sendMessage(msg_succ_login);
						}
					} catch (JSONException e) {
						mHandler.sendEmptyMessage(NOGETDATA);
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			});

			// Ten-second timeout and one retry; Volley adds the timeout times the 1.0 multiplier,
			// so the retry waits 20 seconds.
			mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
			// The tag lets onDestroy cancel this request.
			mJsonObjectRequest.setTag(TAG);
			App.gRequestQueue.add(mJsonObjectRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_lefttop:
				onBackPressed();
				break;
			case R.id.ll_xzcs:
				// The city list opens on every tap, so the city can be changed at any time.
				Intent intent = new Intent(AddCarTeamActivity.this, CityListActivity.class);
				startActivityForResult(intent, REQUEST_CITY);
				break;
			default:
				break;
		}
	}


	@Override
	protected void onDestroy() {
		// Cancels every queued request tagged with TAG so no response callback reaches this
		// activity's views after it is destroyed.
		App.gRequestQueue.cancelAll(TAG);
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == REQUEST_CITY) {
			if (data != null) {
				Bundle mBundle = data.getExtras();
				// The picker's "cityid" and "cityname" extras replace the current values;
				// HttpGetCarTeam puts cityid into the request, so the new fetch is for the picked
				// city.
				cityid = mBundle.getString("cityid");
				cityname = mBundle.getString("cityname");
				HttpGetCarTeam();
				tv_xzcs.setText(cityname);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 处理UI通过Handler跟后台线程通信
	 */
	public class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message, success or failure, ends the loading state.
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			switch (msg.what) {
				case NOTLOGIN:
					CommonUtils.show(mContext, (String) msg.obj);
					break;
				case SUCCESSLOGIN:
					// The adapter reads the carTeamList field on every call, so reassigning it and
					// notifying is how new rows appear; gactb was set before this message was
					// posted.
					carTeamList = gactb.data.list;
					dataAdapter.notifyDataSetChanged();
					tv_xzcs.setText(cityname);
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

	public class DataAdapter extends BaseAdapter {
		private LinearLayout rl_content_add;

		/**
		 * The inflater is an activity field that getView relies on, so it is created here before
		 * any row is built.
		 */
		public DataAdapter() {
			inflater = LayoutInflater.from(AddCarTeamActivity.this);
			if (carTeamList == null) {
				carTeamList = new ArrayList<GetAddCarTeamBean.Data.CarTeam>();
			}
		}

		@Override
		public int getCount() {
			// A parsed response without a list can leave carTeamList null, so it is replaced with
			// an empty list and the count becomes zero.
			if (carTeamList == null) {
				carTeamList = new ArrayList<GetAddCarTeamBean.Data.CarTeam>();
			}
			return carTeamList.size();
		}

		@Override
		public Object getItem(int position) {
			if (carTeamList==null){
				return null;
			}
			return carTeamList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are looked up once when inflated and kept in a ViewHolder on the tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_add_car_tem, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.tv_teamid = (TextView) convertView.findViewById(R.id.tv_teamid);
				holder.tv_teamname = (TextView) convertView.findViewById(R.id.tv_teamname);
				holder.ll_add_car_team = (LinearLayout) convertView.findViewById(R.id.ll_add_car_team);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (carTeamList != null && carTeamList.size() > 0) {
				holder.tv_teamid.setText(carTeamList.get(position).CompanyCode);
				holder.tv_teamname.setText(carTeamList.get(position).CompanyShortName);
			} else {
				holder.tv_teamid.setText("");
				holder.tv_teamname.setText("");
			}
			// The shown code and name are read back and captured as finals, so the click passes
			// exactly what this row displays.
			final String s_tv_teamid = holder.tv_teamid.getText().toString();
			final String s_tv_teamname = holder.tv_teamname.getText().toString();
			holder.ll_add_car_team.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With an empty list no row opens a detail screen.
					if (carTeamList != null && carTeamList.size() > 0) {
						Intent intent = new Intent(AddCarTeamActivity.this, TeamInfoActivity.class);
						intent.putExtra("ID", s_tv_teamid);
						intent.putExtra("TYPE", 1);
						intent.putExtra("TITLE", s_tv_teamname);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches one row's two text views and its clickable container.
	 */
	private class ViewHolder {
		private TextView tv_teamid, tv_teamname;

		private LinearLayout ll_add_car_team;
	}
}
