/*
 * Lets the user pick one city from a list fetched with the "GetApplyCityList" command and returns
 * its code and name to the caller. The raw server reply is stored in a local cache under the MD5
 * of the request JSON, and with no network the cached reply is parsed instead. Network callbacks
 * only set gclb and post a code to MyHandler, which updates cityList and the adapter on the main
 * thread. Tapping a row records its city and highlights it; the top-right button sends the choice
 * back and closes.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.GetCityListBean;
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

public class CityListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as the result code of setResult, not RESULT_OK, together with the "cityid" and
	 * "cityname" extras.
	 */
	private final static int REQUEST_CITY = 7;
	/**
	 * Message codes read by MyHandler; the labels follow the names as they stand.
	 */
	private final static int SUCCESSLOGIN = 3; // 城市列表数据获取成功
	private final static int NOTLOGIN = 2; // 服务器返回失败
	private final static int NOINTERNET = 4; // 无法连接服务器
	private final static int NOGETDATA = 5; // 解析数据异常
	private final static int SUCCESSLCODE = 6; // 校验码已发送
	private static final String TAG = CityListActivity.class.getSimpleName();

	private LayoutInflater inflater;
	private TextView tv_title, tv_righttop;
	private ImageView iv_lefttop;
	private ListView lv_citylist;
	private DataAdapter dataAdapter;
	private Context mContext;
	private int roletype = 1;

	private GetCityListBean gclb;
	private List<GetCityListBean.City> cityList;

	private String cityID;
	private String cityName;

	/**
	 * Network and cache results are posted here so list and toast updates run on the main thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	public class MyHandler extends Handler {

		WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		public void handleMessage(Message msg) {
			// Every code closes the progress dialog first, so each branch ends the loading state.
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			switch (msg.what) {
			case NOTLOGIN:
				CommonUtils.show(mContext, (String) msg.obj);
				break;

			case SUCCESSLOGIN: // 获取城市列表数据
				// The adapter reads cityList, so the new list must be assigned before notifying. A
				// reply without a city list shows none.
				cityList = gclb.data != null ? gclb.data : new ArrayList<GetCityListBean.City>();
				dataAdapter.notifyDataSetChanged();
				break;

			case NOINTERNET: // 无网络
				CommonUtils.show(mContext, "网络不给力，请稍后再试！");
				break;

			case NOGETDATA: // 解析数据失败
				CommonUtils.show(mContext, "解析数据失败，服务器异常");
				break;
			case SUCCESSLCODE: // 校验码已发送
				CommonUtils.show(mContext, "校验码已发送到手机");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citylist);
		initView();
		initVars();
	}

	private void initView() {
		lv_citylist = (ListView) findViewById(R.id.lv_citylist);
	}

	private void initVars() {
		mContext = this;
		roletype = UserMgr.getInstance().getSysRole();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_righttop = (TextView) findViewById(R.id.tv_righttop);
		iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
		tv_title.setText("选择城市");
		tv_righttop.setVisibility(View.VISIBLE);
		tv_righttop.setText("确定");
		tv_righttop.setTextColor(Color.parseColor("#01A1FF"));

		iv_lefttop.setOnClickListener(this);
		tv_righttop.setOnClickListener(this);
		// The list and adapter exist before the request starts, so the adapter can count an empty
		// list until data arrives.
		cityList = new ArrayList<GetCityListBean.City>();
		dataAdapter = new DataAdapter();
		lv_citylist.setAdapter(dataAdapter);
		HttpGetApplyCityList();
	}

	/**
	 * 获取城市列表
	 */
	public void HttpGetApplyCityList() {
		// The request has no parameters, so its JSON string, and the cache key made from it, are
		// the same on every call.
		mProgressBar.show();
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("cmd", "GetApplyCityList"); // 获取城市列表
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The MD5 of the request text is the key used both to store the reply and to find it
		// offline.
		final String md5Str = SysUtils.string2MD5(requestJson.toString());
		// Without a network only the cache is read; an empty cache sends NOINTERNET and a parse
		// failure sends NOGETDATA.
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			try {
				// The first cached entry for this key is used.
				List<OfflineCaching> list = DBManager.getOCList(md5Str);
				if (list.size() > 0) {
					gclb = JSON.parseObject(list.get(0).getJson(), GetCityListBean.class);
					Message msg = new Message();
					mHandler.sendMessage(msg);
					msg.what = SUCCESSLOGIN;
				} else {
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOGETDATA);
			}
		} else {
			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(requestJson.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// ret is compared as text, so a numeric 0 and the string "0" both count as
						// success.
						String ret = response.get("ret").toString(); // 请求状态
						String msg = (String) response.get("msg");
						String result = response.toString();
						if (!"0".equals(ret)) { // 获取城市列表失败
							Message m = mHandler.obtainMessage();
							m.what = NOTLOGIN;
							m.obj = msg;
							mHandler.sendMessage(m);
						} else if ("0".equals(ret)) { // 获取城市列表成功
							// Only a successful reply is cached, and it is stored before parsing
							// so the offline path sees the same text.
							DBManager.saveOrupdateOfflineCache(md5Str, result);
							gclb = JSON.parseObject(result, GetCityListBean.class);
							Message m = new Message();
							m.what = SUCCESSLOGIN;
							mHandler.sendMessage(m);
						}
					} catch (JSONException e) {
						mHandler.sendEmptyMessage(NOGETDATA);
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any Volley failure, such as a timeout after the retry below, is reported as
					// no connection.
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			});
			// Waits 10 s, retries once, and a multiplier of 1.0 keeps the second wait at 10 s.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;

		case R.id.tv_righttop:
			// If no row was tapped, cityID and cityName are still null and are sent back as such.
			Intent intent = new Intent();
			intent.putExtra("cityid", cityID);
			intent.putExtra("cityname", cityName);
			setResult(REQUEST_CITY, intent);// 回传数据
			finish();
			break;
		}
	}

	public class DataAdapter extends BaseAdapter {
		private LinearLayout rl_content_add;

		/**
		 * Sets the activity's inflater, which getView uses for every new row.
		 */
		public DataAdapter() {
			inflater = LayoutInflater.from(CityListActivity.this);
		}

		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int position) {
			return cityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Only new rows are inflated; a recycled row brings its holder in the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_city, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tv_cityid = (TextView) convertView.findViewById(R.id.tv_cityid);
				viewHolder.tv_cityname = (TextView) convertView.findViewById(R.id.tv_cityname);
				viewHolder.ll_city = (LinearLayout) convertView.findViewById(R.id.ll_city);
				convertView.setTag(viewHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tv_cityid.setText(cityList.get(position).CityCode);
			holder.tv_cityname.setText(cityList.get(position).CityName);
			// The code and name are read back from the views so the click listener keeps this
			// row's values.
			final String s_tv_cityid = holder.tv_cityid.getText().toString();
			final String s_tv_cityname = holder.tv_cityname.getText().toString();
			// A tap stores the row's city and position, then redraws the list so the highlight
			// moves to that row.
			holder.ll_city.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cityID = s_tv_cityid;
					cityName = s_tv_cityname;
					choosePosition = position;
					dataAdapter.notifyDataSetChanged();
				}
			});

			// Both colors are set on each bind because a recycled row still carries the background
			// of the row it showed before.
			if (choosePosition == position) {
				holder.ll_city.setBackgroundColor(getResources().getColor(R.color.city_list_bg));
			} else {
				holder.ll_city.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}
	}

	private class ViewHolder {
		private TextView tv_cityid;
		private TextView tv_cityname;
		private LinearLayout ll_city;
	}

	@Override
	protected void onDestroy() {
		// Cancels this screen's pending requests so no reply reaches MyHandler after the activity
		// is gone.
		App.gRequestQueue.cancelAll(TAG);
		super.onDestroy();
	}
	
	/**
	 * Position of the highlighted row; -1 matches no row, so none is highlighted until the first
	 * tap.
	 */
	private int choosePosition = -1;

}
