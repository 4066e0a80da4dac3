/*
 * Shows a fuel card's consumption records in three swipeable tabs: all records, deposits from
 * buying fuel, and fuel spent. Each tab is a pull-to-refresh, load-more list. Tab changes,
 * refreshes, load-more and returns to the screen all call HttpGetConsumptionList. That method
 * fills one of three shared lists, either from a network reply or, when offline, from a local
 * cache keyed by the MD5 of the request JSON. Results reach the screen as MyHandler messages, and
 * SUCCESSLOGIN makes the pager rebuild every page around the updated lists. pageIndex,
 * viewCurrPage and preJumpPosition are state shared by the callbacks and the request code.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.viewpagerindicator.TabPageIndicator;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.DispFee;
import com.prilatec.tcb.bean.GetConsumptionListBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;
import com.prilatec.tcb.widget.MyViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionListActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ConsumptionListActivity.class
			.getSimpleName();
	/** 没网 **/
	private static final int NOINTERNET = 4;
	/** 网络异常，没取到数据 **/
	private static final int NOGETDATA = 5;
	/**
	 * NOTLOGIN carries the server's msg text in obj when ret is not "0". SUCCESSLOGIN is posted
	 * after a list was refilled, and also when a successful reply reports no data.
	 */
	private static final int NOTLOGIN = 2;
	private static final int SUCCESSLOGIN = 3;
	private static final int SUCCESSL_PAY = 6;
	private static final int SUCCESSL_RETURNPAY = 7;
	private static final int SUCCESSL_GETMONEY = 8;

	/**
	 * Built while the activity is constructed, so it is bound to the looper of the thread that
	 * creates the activity. Delayed refresh and load-more runnables are also posted on it.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private Context mContext;
	private MyViewPager pager;
	private PagerAdapter adapter;
	private List<String> strList;
	private TabPageIndicator indicator;
	private GetConsumptionListBean getConsumptionListBean;
	/**
	 * The lists are shared by reference with the MyBaseAdapter instances built in instantiateItem.
	 * HttpGetConsumptionList changes them in place, so a rebuilt page shows the new rows without
	 * creating new lists.
	 */
	private List<GetConsumptionListBean.Data.ConsumptionDetail> allList = Collections
			.synchronizedList(new ArrayList<GetConsumptionListBean.Data.ConsumptionDetail>());
	private List<GetConsumptionListBean.Data.ConsumptionDetail> rechargeList = Collections
			.synchronizedList(new ArrayList<GetConsumptionListBean.Data.ConsumptionDetail>());
	private List<GetConsumptionListBean.Data.ConsumptionDetail> spendingList = Collections
			.synchronizedList(new ArrayList<GetConsumptionListBean.Data.ConsumptionDetail>());
	private MyBaseAdapter allAdapter;
	private MyBaseAdapter rechargeAdapter;
	private MyBaseAdapter spendingAdapter;
	/**
	 * Page last requested for the current tab. Load-more raises it before the request, and every
	 * failure path with isMore lowers it again, so a retry asks for the same page.
	 */
	private int pageIndex = 1;
	private String fuelCardId;
	private ImageView iv_lefttop;
	private TextView tv_title;
	private Activity act;
	/**
	 * Index 0 to 2 of the selected tab. It is sent as the request's state field and chooses which
	 * list is filled.
	 */
	private int viewCurrPage = 0;
	// 标识上次点击的条目按钮
	private int preJumpPosition = -1;
	private boolean mLoadMore = false;
	private int mPageIndex = 1;
	private int mPageSize = 20;
	/**
	 * Time of the last finished load; onPreRefresh shows it as a relative time above the list.
	 */
	private Date lastDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_balance);
		act = this;
		mContext = this;
		// Card id sent with every request; it stays null if the starting intent has no "Id" extra.
		fuelCardId = getIntent().getStringExtra("Id");
		// act is assigned just before this call because initViews looks its views up through act.
		initViews();
		pager = (MyViewPager) findViewById(R.id.acount_pager);
		indicator = (TabPageIndicator) findViewById(R.id.acount_indicator);
		strList = new ArrayList<String>();
		strList.add("全部");
		strList.add("买油存入");
		strList.add("加油消耗");
		adapter = new MypagerAdapter();
		pager.setAdapter(adapter);
		indicator.setVisibility(View.VISIBLE);
		// 为ViewPagerIndicator设置ViewPager控件
		indicator.setViewPager(pager);
		MyChangerListener mChangerLis = new MyChangerListener();
		// 设置监听ViewPagerIndicator的选中状态
		indicator.setOnPageChangeListener(mChangerLis);
	}

	/**
	 * Returning from a detail screen reloads the current tab. If more than one page had been
	 * loaded (pageIndex != 1), every page up to the one holding the clicked row is fetched as a
	 * single page 1 request. For example, preJumpPosition 23 gives pageSize (23/10+1)*10 = 30, and
	 * pageIndex is then set back to 3, so the next load-more asks for page 4.
	 */
	@Override
	public void onResume() {
		super.onResume();

		int pageSize = 10;
		if (1 == pageIndex) {
			pageSize = 10;
		} else {
			pageIndex = 1;
			pageSize = (preJumpPosition / 10 + 1) * 10;
		}
		HttpGetConsumptionList(fuelCardId, viewCurrPage, pageIndex, pageSize,
				false);
		// This runs right after the request is issued and before any reply arrives, so
		// preJumpPosition still holds the clicked row. instantiateItem clears it to -1 only when a
		// reply rebuilds the pages. If it is -1, integer division gives -1/10 = 0, so pageSize is
		// 10 and pageIndex is 1.
		if (!(10 == pageSize)) {
			pageIndex = (preJumpPosition / 10) + 1;
		}

	}

	/**
	 * Wires the back arrow to onBackPressed and sets the fixed title.
	 */
	public void initViews() {
		iv_lefttop = V.f(act, R.id.iv_lefttop);
		iv_lefttop.setOnClickListener(this);

		tv_title = V.f(act, R.id.tv_title);
		tv_title.setText("加油卡");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			this.onBackPressed();
			break;
		}
	}

	/**
	 * Fetches one page of records for a tab and fills the matching list, replacing it or, with
	 * isMore, appending to it. The parameter pageIndex hides the field, so the rollbacks write
	 * this.pageIndex. Page number and size are sent as strings while state is sent as a number.
	 */
	private void HttpGetConsumptionList(final String Id, int tab,
			int pageIndex, int pageSize, final boolean isMore) {
		mProgressBar.show();
		JSONObject jsonObjectSend = new JSONObject();
		try {
			jsonObjectSend.put("cmd", "GetConsumptionList");
			JSONObject dataJson = new JSONObject();
			dataJson.put("pageIndex", String.valueOf(pageIndex));
			dataJson.put("pageSize", String.valueOf(pageSize));
			dataJson.put("state", tab);
			dataJson.put("fuelCardId", Id);
			jsonObjectSend.put("data", dataJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The MD5 of the whole request is the cache key, so only the same card, tab, page and size
		// find a stored reply. The 30-row request built by onResume has its own entry, separate
		// from the 10-row pages.
		final String md5Str = SysUtils.string2MD5(jsonObjectSend.toString());
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			try {
				List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
				// Offline with no cached reply: a load-more from page 2 to 3 is rolled back to 2
				// and the no-network toast is shown.
				if (ocList.size() > 0) {
					String json = ocList.get(0).getJson();
					getConsumptionListBean = JSON.parseObject(json,
							GetConsumptionListBean.class);
					// tab is the tab index and picks the list to fill: 0 for 全部, 1 for 买油存入, 2 for
					// 加油消耗. With isMore the page is appended; otherwise the list is replaced.
					if (tab == 0) {
						if (isMore) {
							allList.addAll(getConsumptionListBean
									.getData().getList());
						} else {
							allList.clear();
							allList.addAll(getConsumptionListBean
									.getData().getList());
						}
					} else if (1 == tab) {
						if (isMore) {
							rechargeList.addAll(getConsumptionListBean
									.getData().getList());
						} else {
							rechargeList.clear();
							rechargeList.addAll(getConsumptionListBean
									.getData().getList());
						}
					} else if (2 == tab) {
						if (isMore) {
							spendingList.addAll(getConsumptionListBean
									.getData().getList());
						} else {
							spendingList.clear();
							spendingList.addAll(getConsumptionListBean
									.getData().getList());
						}
					}
					Message msg = new Message();
					msg.what = SUCCESSLOGIN;
					mHandler.sendMessage(msg);
				} else {
					if (isMore) this.pageIndex--;
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (isMore) this.pageIndex--;
				mHandler.sendEmptyMessage(NOGETDATA);
			}
		} else {
			// Online path. Volley delivers both callbacks on the main thread, and the progress bar
			// they leave open is dismissed by MyHandler.
			JsonObjectRequest request = NetworkUtils.newJsonRequestFuel(
					jsonObjectSend.toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// ret is compared as text, so a numeric 0 and the string "0" both
								// count as success.
								String ret = response.get("ret").toString();
								String msg = (String) response.get("msg");
								String json = response.toString();
								if (!"0".equals(ret)) {
									if (isMore) ConsumptionListActivity.this.pageIndex--;
									Message message = mHandler.obtainMessage();
									message.what = NOTLOGIN;
									message.obj = msg;
									mHandler.sendMessage(message);
								} else if ("0".equals(ret)) {
									// A reply whose msg contains 无数据 is neither cached nor parsed.
									// SUCCESSLOGIN is still posted, so the lists keep their old
									// rows.
									if (!msg.contains("无数据")) {
										// The raw reply is stored before parsing, so the same
										// request can later be answered offline.
										DBManager.saveOrupdateOfflineCache(
												md5Str, json);
										getConsumptionListBean = JSON
												.parseObject(
														json,
														GetConsumptionListBean.class);
										if (tab == 0) {
											if (isMore) {
												allList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											} else {
												allList.clear();
												allList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											}
										} else if (1 == tab) {
											if (isMore) {
												rechargeList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											} else {
												rechargeList.clear();
												rechargeList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											}
										} else if (2 == tab) {
											if (isMore) {
												spendingList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											} else {
												spendingList.clear();
												spendingList
														.addAll(getConsumptionListBean
																.getData()
																.getList());
											}
										}
									}
									Message message = new Message();
									message.what = SUCCESSLOGIN;
									mHandler.sendMessage(message);
								}
							} catch (JSONException e) {
								if (isMore) ConsumptionListActivity.this.pageIndex--;
								mHandler.sendEmptyMessage(NOGETDATA);
								e.printStackTrace();
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Any Volley error, including a timeout, is reported as no network.
							if (isMore) ConsumptionListActivity.this.pageIndex--;
							mHandler.sendEmptyMessage(NOINTERNET);
						}
					});
			// The tag lets onDestroy cancel this request.
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		}
	}

	/**
	 * Requests a page of fee confirmations. It turns each entry of data.list into a list of
	 * DispFee parsed from its item array and posts the nested list as message 10. Offline, the
	 * same parsing runs on the cached reply. A non-zero ret online posts message 11 with arg1 2.
	 */
	public void getBillList(int pageIndex, int pageSize) {
		mProgressBar.show();
		try {
			JSONObject jsonObjectSend = new JSONObject();
			jsonObjectSend.put("cmd", "GetFeeConfirmList");
			JSONObject dataJson = new JSONObject();
			dataJson.put("pageIndex", pageIndex);
			dataJson.put("pageSize", pageSize);
			jsonObjectSend.put("data", dataJson);
			final String md5Str = SysUtils.string2MD5(jsonObjectSend.toString());
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				try {
					List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
					if (ocList.size() > 0) {
						String json = ocList.get(0).getJson();
						JSONObject resultJson = new JSONObject(json);
						JSONObject dataJsonobj = resultJson
								.getJSONObject("data");
						List<List<DispFee>> dispFeeList = new ArrayList<List<DispFee>>();
						if (dataJsonobj != null) {
							JSONArray listarray = dataJsonobj
									.getJSONArray("list");
							if (listarray != null && listarray.length() > 0) {
								int count = listarray.length();
								for (int i = 0; i < count; i++) {
									JSONObject obj = (JSONObject) listarray
											.get(i);
									JSONArray items = obj
											.getJSONArray("item");
									List<DispFee> objInfoList = JSON
											.parseArray(items.toString(),
													DispFee.class);
									dispFeeList.add(objInfoList);
								}
							}
						}
						Message msg = mHandler.obtainMessage();
						msg.what = 10;
						msg.obj = dispFeeList;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NOGETDATA);
				}
			} else {
				JsonObjectRequest request = NetworkUtils.newJsonRequestFuel(
						jsonObjectSend.toString(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// This path dismisses the progress bar itself before reading the
								// reply.
								mProgressBar.dismiss();
								try {
									int ret = response.getInt("ret");
									if (ret == 0) {
										DBManager.saveOrupdateOfflineCache(
												md5Str, response.toString());
										JSONObject dataJsonobj = response
												.getJSONObject("data");
										List<List<DispFee>> dispFeeList = new ArrayList<List<DispFee>>();
										if (dataJsonobj != null) {
											JSONArray listarray = dataJsonobj
													.getJSONArray("list");
											if (listarray != null
													&& listarray.length() > 0) {
												int count = listarray.length();
												for (int i = 0; i < count; i++) {
													JSONObject obj = (JSONObject) listarray
															.get(i);
													JSONArray items = obj
															.getJSONArray("item");

													List<DispFee> objInfoList = JSON
															.parseArray(
																	items
																			.toString(),
																	DispFee.class);
													dispFeeList.add(objInfoList);
												}

											}
										}

										Message msg = mHandler.obtainMessage();
										msg.what = 10;
										msg.obj = dispFeeList;
										mHandler.sendMessage(msg);
									} else {
										Message msg = mHandler.obtainMessage();
										msg.what = 11;
										msg.arg1 = 2;
										mHandler.sendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									CommonUtils.show(mContext, "服务器错误，请重试");
								}
							}

						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								mProgressBar.dismiss();
								CommonUtils.show(mContext, "网络不给力，请稍后重试！");
							}
						});
				// 10 second timeout and zero retries, so a slow reply fails once and is not sent
				// again.
				request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				request.setTag(TAG);
				App.gRequestQueue.add(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
		}

	}

	/**
	 * One page per title in strList. Each call inflates a new XListView bound to that tab's list,
	 * so each rebuild starts from fresh views.
	 */
	private class MypagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return strList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = getLayoutInflater().inflate(
					R.layout.billlist_x_listview, null);
			final XListView mListView = (XListView) view
					.findViewById(R.id.lv_mybill);
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(new XListView.IXListViewListener() {
				@Override
				public void onRefresh() {
					// The reload starts 2 seconds after the pull. onLoad then stops the indicators
					// as soon as the request is issued, not when its reply arrives.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pageIndex = 1;
							HttpGetConsumptionList(fuelCardId, viewCurrPage,
									pageIndex, 10, false);
							onLoad(mListView);
						}
					}, 2000);
				}

				@Override
				public void onLoadMore() {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Raising the shared field first means the request carries the new
							// page. For example, page 2 becomes 3, and a failure puts it back to
							// 2.
							pageIndex++;
							HttpGetConsumptionList(fuelCardId, viewCurrPage,
									pageIndex, 10, true);
							onLoad(mListView);
						}
					}, 2000);
				}

				@Override
				public void onPreRefresh() {
					// On the first pull no load has finished yet, so the current time is used.
					if (lastDate == null) {
						lastDate = new Date();
					}
					PrettyTime prettyTime = new PrettyTime();
					String time = prettyTime.format(lastDate);
					mListView.setRefreshTime(time);
				}
			});
			mListView.setDividerHeight(0);
			// position picks the list the adapter wraps. The field holding that adapter is
			// overwritten on every rebuild.
			if (position == 0) {
				allAdapter = new MyBaseAdapter(allList);
				mListView.setAdapter(allAdapter);
			} else if (1 == position) {
				rechargeAdapter = new MyBaseAdapter(rechargeList);
				mListView.setAdapter(rechargeAdapter);
			} else if (2 == position) {
				spendingAdapter = new MyBaseAdapter(spendingList);
				mListView.setAdapter(spendingAdapter);
			}

			// A row click records its position for onResume. It then reads the record id from the
			// row's tv_id text, which getView fills, and opens ConsumptionDetailActivity with that
			// id as consumptionId.
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
												View view, int position, long id) {
							// 保存当前位置
							preJumpPosition = position;

							String Id = ((TextView) view
									.findViewById(R.id.tv_id)).getText()
									.toString().trim();
							Intent intent = new Intent(
									ConsumptionListActivity.this,
									ConsumptionDetailActivity.class);
							intent.putExtra("consumptionId", Id);
							startActivity(intent);
						}
					});
			// After returning from a detail screen, the row above the clicked one is selected, so
			// position 23 selects 22. Otherwise the first row of the last loaded page is selected,
			// so pageIndex 3 selects row 20.
			if (preJumpPosition != -1) {
				mListView.setSelection(preJumpPosition - 1);
			} else {
				mListView.setSelection((pageIndex - 1) * 10);
			}
			// Cleared so that only the first rebuild after a return restores the clicked row.
			preJumpPosition = -1;

			// count is taken from the selected tab's list, not from the list of the page being
			// built.
			int count = 0;
			if (viewCurrPage == 0) {
				count = allList.size();
			} else if (1 == viewCurrPage) {
				count = rechargeList.size();
			} else if (2 == viewCurrPage) {
				count = spendingList.size();
			}

			// Load-more stays on only when count is a non-zero multiple of 10, read as a sign that
			// the last page was full. 20 keeps it on; 7 or 25 turn it off.
			if (count < 10) {
				mListView.setPullLoadEnable(false);
			} else {
				if (count % 10 != 0) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}
			}

			container.addView(mListView);
			return mListView;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ListView) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return strList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page. That
			// rebuild is how SUCCESSLOGIN shows new rows and reapplies the selection and load-more
			// state.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Reads the shared list live. getItem returns null, so the click handler takes the record id
	 * from the row's TextView instead.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		List<GetConsumptionListBean.Data.ConsumptionDetail> objList;

		public MyBaseAdapter(
				List<GetConsumptionListBean.Data.ConsumptionDetail> objList) {
			this.objList = objList;
		}

		@Override
		public int getCount() {
			return objList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			// A new holder is created on every call, but the one stored in the tag replaces it
			// when a row view is reused.
			ViewHolder viewHolder = new ViewHolder();
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.item_consumption, null);
				viewHolder.tv_id = (TextView) view.findViewById(R.id.tv_id);
				viewHolder.tv_team = (TextView) view.findViewById(R.id.tv_team);
				viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
				viewHolder.tv_cost = (TextView) view.findViewById(R.id.tv_cost);
				viewHolder.tv_balance = (TextView) view
						.findViewById(R.id.tv_balance);
				viewHolder.iv_mybill_next = (ImageView) view
						.findViewById(R.id.iv_mybill_next);
				viewHolder.img_flag = (ImageView) view
						.findViewById(R.id.img_flag);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			String cost = objList.get(i).getCost();
			viewHolder.tv_id.setText(objList.get(i).getId());
			viewHolder.tv_team.setText(objList.get(i).getTeam());
			viewHolder.tv_time.setText(objList.get(i).getTime());
			viewHolder.tv_cost.setText(cost);
			viewHolder.tv_balance.setText(objList.get(i).getBalance());
			// A cost without a minus sign gets the deposit icon. A cost such as "-200.00" gets the
			// spending icon.
			if (!cost.contains("-")) {
				Drawable leftdrawable = getResources().getDrawable(
						R.drawable.ic_chongzhi);
				viewHolder.img_flag.setBackgroundDrawable(leftdrawable);
			} else {
				Drawable leftdrawable = getResources().getDrawable(
						R.drawable.ic_xiaofei);
				viewHolder.img_flag.setBackgroundDrawable(leftdrawable);
			}

			return view;
		}
	}

	/**
	 * Caches one row's views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		TextView tv_id;
		TextView tv_team;
		TextView tv_time;
		TextView tv_cost;
		TextView tv_balance;
		ImageView iv_mybill_next;
		ImageView img_flag;
	}

	private class MyChangerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// A tab change always starts over at page 1 and replaces that tab's list rather than
			// appending to it.
			viewCurrPage = arg0;
			pageIndex = 1;
			HttpGetConsumptionList(fuelCardId, viewCurrPage, pageIndex, 10,
					false);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * Runs on the thread it is bound to. It dismisses the progress bar for every message, then
	 * shows a toast or refreshes the pager. Any unlisted message code falls through to the Handler
	 * default.
	 */
	public class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			switch (msg.what) {
			case NOINTERNET:
				CommonUtils.show(mContext, "网络不给力，请稍后再试！");
				break;

			case NOTLOGIN:
				CommonUtils.show(mContext, (String) msg.obj);
				break;
			case SUCCESSLOGIN:
				// The pager is refreshed only when a reply was parsed and has a list.
				if (getConsumptionListBean != null) {
					if (getConsumptionListBean.getData().getList() != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case NOGETDATA:
				CommonUtils.show(mContext, "解析数据失败，服务器异常");
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Stops both the header and footer indicators and records the time the relative-time label
	 * shows next.
	 */
	private void onLoad(XListView mlistview) {
		mlistview.stopRefresh();
		mlistview.stopLoadMore();
		lastDate = new Date();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling by tag keeps Volley from delivering replies to this activity after it is
		// gone. The next call drops the delayed reload runnables and any pending messages.
		App.gRequestQueue.cancelAll(TAG);
		mHandler.removeCallbacksAndMessages(null);
	}
}
