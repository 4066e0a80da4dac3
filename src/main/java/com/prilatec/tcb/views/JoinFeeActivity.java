/*
 * Shows the paged list of received attachment fees for the statement id held in
 * BalanceDetailActivity.stateId, together with its total amount. onCreate builds the views and
 * requests page 1. The Volley callbacks parse each response, append its rows to costDetailList and
 * post a result code to MyHandler. MyHandler runs on the main thread, dismisses the progress bar,
 * and either shows a toast or rebuilds the adapter, sets whether load-more is allowed and scrolls
 * the list. Pull-to-refresh resets to page 1; load-more advances pageIndex, and a failed request
 * moves it back. onDestroy cancels tagged requests and drops pending handler work.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CostDetailBean;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package: com.prilatec.tcb.views
 * Class Name: JoinFeeActivity
 * Description: 已收挂靠费明细页面
 */
public class JoinFeeActivity extends BaseActivity implements View.OnClickListener {
	private static boolean DEBUG;
	private static final String TAG = JoinFeeActivity.class.getSimpleName();
	/**
	 * Result codes sent as Message.what from the network callbacks to MyHandler.
	 */
	private static final int NOTLOGIN = 2;
	private static final int SUCCESSLOGIN = 3;
	private static final int NOINTERNET = 4;
	private static final int NOGETDATA = 5;
	private CostDetailBean costDetailBean;
	private ImageView iv_back;
	private TextView tv_title, tv_je;
	private XListView lv_write_off_total_cost;
	private Context mContext;
	private Date lastDate;
	private EfficientAdapter efficientAdapter;
	private String TotalCost;
	/**
	 * pageIndex is the 1-based last requested page; the handler's paging checks use 10, matching
	 * pageSize.
	 */
	private int pageIndex = 1, pageSize = 10;
	/**
	 * When not -1, a successful load scrolls to the row before this position; it is reset to -1
	 * after every successful load.
	 */
	private int preJumpPosition = -1; // 被跳转的位置
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Shared by the network callback, which fills it, and the adapter, which reads it; the first
	 * non-empty page may replace this reference with the parsed list.
	 */
	private List<CostDetailBean.Data.CostDetail> costDetailList = new ArrayList<CostDetailBean.Data.CostDetail>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinfee);
		// initViews must run first, because initVars attaches the click listener and title to the
		// views it finds.
		initViews();
		initVars();
		HttpGetStatementAttachList(pageIndex, pageSize);
	}

	//获取挂靠费列表
	private void HttpGetStatementAttachList(int pageIndex, int pageSize) {
		// Without a statement id, nothing is requested and no progress bar is shown, so the list
		// stays empty.
		if (StringUtils.isEmpty(BalanceDetailActivity.stateId)) return;
		mProgressBar.show();
		JSONObject body = new JSONObject();
		try {
			body.put("cmd", "GetStatementAttachList");
			JSONObject data = new JSONObject();
			data.put("checkNo", BalanceDetailActivity.stateId);
			data.put("pageIndex", String.valueOf(pageIndex));
			data.put("pageSize", String.valueOf(pageSize));
			body.put("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest jor = NetworkUtils.newJsonRequest(body.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Reading ret through toString lets both a numeric and a string 0
							// match "0".
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							String json = response.toString();
							if (!"0".equals(ret)) {
								// The parameter, not the field, decides the rollback: a failed
								// page 3 returns the field to 2, so the next load-more retries
								// page 3; page 1 is never decremented.
								if (pageIndex > 1) JoinFeeActivity.this.pageIndex--;
								Message message = mHandler.obtainMessage();
								message.what = NOTLOGIN;
								message.obj = msg;
								mHandler.sendMessage(message);
							} else {
								if ("0".equals(ret)) {
									// A success whose msg contains "无数据" is treated as an empty
									// page: nothing is parsed, yet SUCCESSLOGIN is still sent.
									if (!msg.contains("无数据")) {
										costDetailBean = JSON.parseObject(json,CostDetailBean.class);
										TotalCost = costDetailBean.getData().getTotalCost();
										if (costDetailBean.getData().getList() != null) {
											// Later pages append to the existing list, so the
											// adapter's shared reference sees them.
											if (costDetailList.size() > 0) {
												costDetailList.addAll(costDetailBean.getData().getList());
											} else {
												costDetailList = costDetailBean.getData().getList();
											}
										}
									}
									Message message = new Message();
									message.what = SUCCESSLOGIN;
									mHandler.sendMessage(message);
								}
							}
						} catch (JSONException e) {
							// A missing ret or msg key ends up here; the page rolls back and a
							// parse-failure toast follows.
							if (pageIndex > 1) JoinFeeActivity.this.pageIndex--;
							mHandler.sendEmptyMessage(NOGETDATA);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (pageIndex > 1) JoinFeeActivity.this.pageIndex--;
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		// The tag lets onDestroy cancel this request with cancelAll.
		jor.setTag(TAG);
		App.gRequestQueue.add(jor);
	}

	//初始化
	private void initVars() {
		iv_back.setOnClickListener(this);
		tv_title.setText("已收挂靠费明细");
		mContext = this;
		lv_write_off_total_cost = (XListView) findViewById(R.id.lv_write_off_total_cost);
		//如果没有stateid，不给下拉刷新
		final boolean isRefreshable = !StringUtils.isEmpty(BalanceDetailActivity.stateId);
		// Load-more starts off; MyHandler turns it on only when the row count is a full multiple
		// of 10.
		lv_write_off_total_cost.setPullLoadEnable(false);
		lv_write_off_total_cost.setPullRefreshEnable(isRefreshable);
		lv_write_off_total_cost.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Runs on the main thread after a 100 ms delay, through the activity's handler.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageIndex = 1;
						// The list is cleared in place, so an adapter that holds the same
						// reference empties at once.
						costDetailList.clear();
						if (efficientAdapter != null) efficientAdapter.notifyDataSetChanged();
						HttpGetStatementAttachList(pageIndex, pageSize);
						// onLoad is called right after the request is queued, not when it
						// finishes, so the header stops at once and lastDate records the request
						// time.
						onLoad();
					}
				}, 100);
			}

			@Override
			public void onLoadMore() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Incremented before the request; the failure paths in the callbacks
						// decrement it again.
						pageIndex++;
						HttpGetStatementAttachList(pageIndex, pageSize);
						onLoad();
					}
				}, 100);
			}

			@Override
			public void onPreRefresh() {
				// Before any load has happened, the refresh time is shown relative to the current
				// moment.
				if (lastDate == null)
					lastDate = new Date();
				PrettyTime prettyTime = new PrettyTime();
				String format = prettyTime.format(lastDate);
				lv_write_off_total_cost.setRefreshTime(format);
			}
		});
	}

	//初始化所有的view组件
	private void initViews() {
		iv_back = (ImageView) this.findViewById(R.id.iv_lefttop);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_je = (TextView) this.findViewById(R.id.tv_je);
	}

	//点击返回
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_lefttop:
				JoinFeeActivity.this.finish();
				break;
			default:
				break;
		}
	}

	//停止刷新和加载更多，并记录刷新时间
	private void onLoad() {
		lv_write_off_total_cost.stopRefresh();
		lv_write_off_total_cost.stopLoadMore();
		lastDate = new Date();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.gRequestQueue.cancelAll(TAG);
		// Passing null removes every queued message and delayed runnable, so no callback touches
		// the views after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//挂靠费的adpter
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<CostDetailBean.Data.CostDetail> costDetailList;

		/**
		 * A null list becomes an empty one; otherwise the adapter keeps the caller's list itself.
		 */
		public EfficientAdapter(List<CostDetailBean.Data.CostDetail> costDetailList) {
			mInflater = LayoutInflater.from(mContext);
			if (costDetailList == null) {
				this.costDetailList = new ArrayList<>();
			} else
				this.costDetailList = costDetailList;
		}

		@Override
		public int getCount() {
			return costDetailList.size();
		}

		@Override
		public Object getItem(int position) {
			// Not used by getView, which reads costDetailList by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_cost_detail, null);
				holder.tv_attachfeename = (TextView) convertView.findViewById(R.id.tv_attachfeename);
				holder.tv_platenum = (TextView) convertView.findViewById(R.id.tv_platenum);
				holder.tv_operattime = (TextView) convertView.findViewById(R.id.tv_operattime);
				holder.tv_cost = (TextView) convertView.findViewById(R.id.tv_cost);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_attachfeename.setText(costDetailList.get(position).getFeeName() + " -");
			holder.tv_platenum.setText(costDetailList.get(position).getTruckNo());
			holder.tv_operattime.setText(costDetailList.get(position).getOperatTime());
			holder.tv_cost.setText("¥" + costDetailList.get(position).getMoney());
			return convertView;
		}
	}

	/**
	 * Caches a row's four TextViews between getView calls.
	 */
	private static class ViewHolder {
		TextView tv_attachfeename;
		TextView tv_platenum;
		TextView tv_operattime;
		TextView tv_cost;
	}

	//处理一下消息
	public class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			// The activity is held weakly; handleMessage still reads the enclosing activity's
			// fields directly.
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every result code ends the progress bar that HttpGetStatementAttachList showed.
			if (mProgressBar.isShowing()) mProgressBar.dismiss();
			switch (msg.what) {
				case NOTLOGIN: {
					CommonUtils.show(mContext, (String) msg.obj);
					break;
				}
				case NOINTERNET: {
					CommonUtils.show(mContext, "网络不给力，请稍后再试！");
					break;
				}
				case NOGETDATA: {
					CommonUtils.show(mContext, "解析数据失败，服务器异常");
					break;
				}
				case SUCCESSLOGIN: {
					// A null bean means no response has been parsed yet, for example when the
					// first reply said "无数据", so pull-to-refresh is disabled.
					if (costDetailBean == null) {
						lv_write_off_total_cost.setPullRefreshEnable(false);
					} else {
						if (costDetailList != null) {
							int dataCountInList = costDetailList.size();
							// Examples: 7 rows or 15 rows turn load-more off; 10 or 20 rows leave
							// it on, because another full page may follow.
							if (dataCountInList < 10) {
								lv_write_off_total_cost.setPullLoadEnable(false);
							} else {
								if (dataCountInList % 10 != 0) {
									lv_write_off_total_cost.setPullLoadEnable(false);
								} else {
									lv_write_off_total_cost.setPullLoadEnable(true);
								}
							}
							// A new adapter is set on every success, which resets the scroll
							// position, so the list is repositioned afterwards.
							efficientAdapter = new EfficientAdapter(costDetailList);
							lv_write_off_total_cost.setAdapter(efficientAdapter);

							//定位到列表位置
							if (preJumpPosition != -1) {
								lv_write_off_total_cost.setSelection(preJumpPosition - 1);
							} else {
								// After page 3 loads, pageIndex is 3, so the selection is row 20,
								// the first row of that page.
								lv_write_off_total_cost.setSelection((pageIndex - 1) * 10);
							}
							preJumpPosition = -1;
							tv_je.setText("¥" + TotalCost);
						}
					}
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
}
