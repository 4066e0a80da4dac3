/*
 * Shows a paged, pull-to-refresh list of grab orders and opens GrabDetailActivity for the one
 * tapped. onRefresh and onLoadMore set mLoadMore and mPageIndex, then post MSG_LOAD_GRABLIST to
 * mHandler, which checks connectivity and calls loadGrabList to send a GetGrabOrders request.
 * parseGrabList turns the response into GrabModel objects and either replaces or extends
 * mGrabList, which EfficientAdapter reads directly. On a failed load-more the page step is undone,
 * and onLoad stops the list's indicators after each attempt. A detail screen that returns result 1
 * triggers a full refresh.
 */
package com.prilatec.tcb.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.GrabModel;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抢单列表
 * 
 */
public class GrabListActivity extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {

	/**
	 * Used as the Volley request tag, so onDestroy can cancel this screen's pending requests.
	 */
	private static final String TAG = GrabListActivity.class.getSimpleName();

	private EfficientAdapter mAdapter;
	private XListView mListView;

	private final int MSG_LOAD_GRABLIST = 0;

	/**
	 * Decides in parseGrabList whether new rows are appended or replace the list, and in the
	 * failure paths whether mPageIndex is stepped back.
	 */
	private boolean mLoadMore = false;
	/**
	 * Starts at 1 and is reset to 1 by onRefresh.
	 */
	private int mPageIndex = 1;
	/**
	 * Sent as the page size and also used as the full-page threshold that turns load-more on or
	 * off.
	 */
	private int mPageSize = 20;
	/**
	 * Time of the last finished load attempt, which onPreRefresh formats; it starts at creation
	 * time.
	 */
	private long mLastTimeMillis = System.currentTimeMillis();

	/**
	 * Shared by parseGrabList, which fills it, and the adapter, which reads it directly.
	 */
	private List<GrabModel> mGrabList = new ArrayList<GrabModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grablist);

		initActionBar();
		tv_title.setText(R.string.grab_title);
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);

		mListView = (XListView) this.findViewById(R.id.lv_grab);
		// Load-more stays off until a full page arrives; parseGrabList switches it after each
		// successful parse.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		mAdapter = new EfficientAdapter(this);
		mListView.setAdapter(mAdapter);

		mHandler.obtainMessage(MSG_LOAD_GRABLIST).sendToTarget();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_lefttop:
			GrabListActivity.this.finish();
			break;
		}
	}

	/**
	 * Called after every load attempt, successful or not, so both indicators stop and the
	 * refresh-time label moves forward.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastTimeMillis = System.currentTimeMillis();
	}

	@Override
	public void onPreRefresh() {
		// Formats the last load time as a relative phrase for the pull header.
		PrettyTime pt = new PrettyTime();
		String time = pt.format(new Date(mLastTimeMillis));
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// A refresh asks for page 1 again, and a successful parse then clears the old rows before
		// adding the new ones.
		mLoadMore = false;
		mPageIndex = 1;
		mHandler.obtainMessage(MSG_LOAD_GRABLIST).sendToTarget();

	}

	@Override
	public void onLoadMore() {
		mLoadMore = true;
		// The page is incremented before the request. Failure paths decrement it, so the next
		// load-more asks for the same page again. Example: page 2 fails, so the index goes back to
		// 1 and the retry requests 2.
		mPageIndex++;
		mHandler.obtainMessage(MSG_LOAD_GRABLIST).sendToTarget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1 is set by GrabDetailActivity after a successful grab; the request code is not
		// checked.
		if (resultCode == 1) {// 抢单成功刷新列表
			onRefresh();
		}
	}

	/**
	 * Returns 2 for a null response. Exceptions are logged and keep the items parsed so far; if
	 * reading ret itself throws, retCode stays 0 and an empty page is applied. A ret of 0 commits
	 * the page to mGrabList and returns 0, and any other ret returns 1.
	 */
	private int parseGrabList(JSONObject obj) {
		if (obj == null) {
			return 2;
		}

		int retCode = 0;
		List<GrabModel> arrList = new ArrayList<GrabModel>();

		try {
			retCode = obj.getInt("ret");

			JSONObject jObj = obj.getJSONObject("data");
			JSONArray jArrList = jObj.getJSONArray("list");

			if (jArrList != null) {
				int length = jArrList.length();
				for (int i = 0; i < length; i++) {
					JSONObject jo = jArrList.getJSONObject(i);
					GrabModel model = new GrabModel();
					model.parse(jo);
					arrList.add(model);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (retCode == 0) {
			if (!mLoadMore) {
				mGrabList.clear();
			}
			// Example: with mPageSize 20, a page of 20 rows enables load-more and a page of 7
			// disables it, since a short page is taken as the last one.
			if (arrList.size() < mPageSize) {
				mListView.setPullLoadEnable(false);
			} else {
				mListView.setPullLoadEnable(true);
			}
			mGrabList.addAll(arrList);

			retCode = 0;
		} else {
			retCode = 1;
		}

		return retCode;
	}

	private void loadGrabList() {
		mProgressBar.show();
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GetGrabOrders");

			JSONObject data = new JSONObject();
			data.put("pageIndex", mPageIndex);
			data.put("pageSize", mPageSize);

			json.put("data", data);
			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// On success the adapter is told the data changed; otherwise the
							// load-more step is undone and a toast is shown. onLoad runs in both
							// cases.
							int retCode = parseGrabList(response);
							if (retCode == 0) {
								mAdapter.notifyDataSetChanged();
							} else {
								if (mLoadMore) mPageIndex--;
								CommonUtils.show(GrabListActivity.this,
										"数据加载失败");
							}

							onLoad();
							mProgressBar.dismiss();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error undoes the page step like a failed parse, but it
							// shows no toast.
							error.printStackTrace();
							if (mLoadMore) mPageIndex--;
							onLoad();
							mProgressBar.dismiss();
						}
					});

			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads mGrabList directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mGrabList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			if (position < mGrabList.size()) {
				return mGrabList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row is inflated only once, and its view lookups are cached in a ViewHolder stored
			// as the view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_grab, null);
				holder.tvFactoryTruckingTime = (TextView) convertView
						.findViewById(R.id.tv_factorytruckingTime);
				holder.tvDispatchType = (TextView) convertView
						.findViewById(R.id.tv_dispatchtype);
				holder.tvContainerType = (TextView) convertView
						.findViewById(R.id.tv_containertype);
				holder.tvBaseInfo = (TextView) convertView
						.findViewById(R.id.tv_baseinfo);
				holder.llBoxSub2 = (LinearLayout) convertView
						.findViewById(R.id.ll_box_sub2);
				holder.tvFactoryTruckingTime1 = (TextView) convertView
						.findViewById(R.id.tv_factorytruckingTime1);
				holder.tvDispatchType1 = (TextView) convertView
						.findViewById(R.id.tv_dispatchtype1);
				holder.tvContainerType1 = (TextView) convertView
						.findViewById(R.id.tv_containertype1);
				holder.tvBaseInfo1 = (TextView) convertView
						.findViewById(R.id.tv_baseinfo1);
				holder.llBox = (LinearLayout) convertView
						.findViewById(R.id.ll_box);
				holder.tvGrab = (TextView) convertView
						.findViewById(R.id.tv_grab);
				holder.tvTotalCosts = (TextView) convertView
						.findViewById(R.id.tv_totalcosts);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GrabModel model = mGrabList.get(position);
			if (model != null) {
				List<GrabModel.GrabItem> listItems = model.getItems();

				// The first item supplies the order code, the total and the grab status for the
				// whole row.
				GrabModel.GrabItem item = listItems.get(0);

				final String grabCode = item.getGrabCode();

				holder.tvFactoryTruckingTime.setText(item.getAppointDate());
				holder.tvContainerType.setText(item.getContainerType());
				// Dispatch type 0 reads as 装货 and any other value as 送货, as in the detail.
				String dispatchType = item.getDispatchType() == 0 ? "装货"
						: "送货";
				holder.tvDispatchType.setText(dispatchType);
				holder.tvBaseInfo.setText(item.getBaseInfoString());

				// The second box is shown only when there are two or more items. It is set to GONE
				// otherwise, because a recycled row may have shown it before.
				if (listItems.size() > 1) {
					holder.llBoxSub2.setVisibility(View.VISIBLE);

					GrabModel.GrabItem item1 = listItems.get(1);

					holder.tvFactoryTruckingTime1.setText(item1
							.getAppointDate());
					holder.tvContainerType1.setText(item1.getContainerType());
					String dispatchType1 = item1.getDispatchType() == 0 ? "装货"
							: "送货";
					holder.tvDispatchType1.setText(dispatchType1);
					holder.tvBaseInfo1.setText(item1.getBaseInfoString());

				} else {
					holder.llBoxSub2.setVisibility(View.GONE);
				}

				holder.tvTotalCosts.setText(item.getTotalCosts());

				// Status 0 shows a blue 抢, status 1 a green 竞价中, and any other value a grey 已结束.
				// The newlines stack the characters vertically.
				int grabStatus = item.getGrabStatus();
				if (grabStatus == 0) {// 未抢
					holder.tvGrab.setBackgroundColor(getResources().getColor(
							R.color.common_blue_background));
					holder.tvGrab.setText("抢");

				} else if (grabStatus == 1) {// 竞价中
					holder.tvGrab.setBackgroundColor(getResources().getColor(
							R.color.common_green_color));
					holder.tvGrab.setText("竞\n价\n中");

				} else {// done
					holder.tvGrab.setBackgroundColor(getResources().getColor(
							R.color.grey));
					holder.tvGrab.setText("已\n结\n束");
				}

				// A new listener is made on each bind and captures this row's grabCode, so
				// recycled rows open the right order. Request code 1 starts the detail screen, and
				// a tap opens it whatever the status.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						Intent intent = new Intent(GrabListActivity.this,
								GrabDetailActivity.class);
						intent.putExtra("GrabCode", grabCode);
						startActivityForResult(intent, 1);

					}
				};
				holder.tvGrab.setOnClickListener(clickListener);
				holder.llBox.setOnClickListener(clickListener);
			}

			return convertView;
		}
	}

	/**
	 * Holds the cached child views of one row; it is attached to the row view as its tag.
	 */
	private static class ViewHolder {
		TextView tvFactoryTruckingTime, tvDispatchType, tvContainerType,
				tvBaseInfo, tvFactoryTruckingTime1, tvDispatchType1,
				tvContainerType1, tvBaseInfo1, tvGrab, tvTotalCosts;
		LinearLayout llBox, llBoxSub2;
	}

	/**
	 * When offline, it only shows a message and stops the refresh indicators.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_GRABLIST:
				if (!NetworkUtils.isNetworkAvailable(GrabListActivity.this)) {
					CommonUtils.show(GrabListActivity.this, getResources()
							.getString(R.string.string_network_invalid));
					// The page step is undone here as well, so an offline load-more does not skip
					// a page.
					if (mLoadMore) mPageIndex--;
					onLoad();
				} else {
					loadGrabList();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

}
