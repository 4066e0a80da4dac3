/*
 * Shows reconciliation statements in three swipeable tabs, each a pull-to-refresh list, and lets a
 * row be paid, sent back, marked as collected or used to call a team. Each server exchange builds
 * a JSON command and sends it through the shared Volley queue; the two list loads can instead read
 * an MD5-keyed offline cache when there is no network. Results mostly come back as message codes
 * posted to MyHandler, which dismisses the progress dialog and then shows a toast, rebuilds the
 * pager or starts a reload. The tab lists, paging counters and statementBean are fields shared
 * between the request callbacks, the handler and the adapters. A second, fee-confirmation list
 * (getBillList, DispFeeAdapter and handler codes 10, 11, 12 and 110) follows the same
 * request-then-message pattern over groups of fees.
 */
package com.prilatec.tcb.views.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.prilatec.tcb.app.BaseFragment;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.DispFee;
import com.prilatec.tcb.bean.StatementBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;
import com.prilatec.tcb.views.BalanceDetailActivity;
import com.prilatec.tcb.widget.MyViewPager;
import com.pnikosis.materialishprogress.CustomProgressDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.iwf.photopicker.permissions.PermissionSettingActivity;
import me.iwf.photopicker.permissions.PermissionsChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * TAG is also the Volley tag on every request this fragment queues, so onDestroy can cancel
	 * them all at once.
	 */
	private final static String TAG = BalanceFragment.class.getSimpleName();
	private Activity act;
	
	private MyViewPager pager;
	private PagerAdapter adapter;
	private TabPageIndicator indicator;
	private List<String> strList;
	/**
	 * Last parsed statement reply; the SUCCESSLOGIN case checks it before rebuilding the pages.
	 */
	private StatementBean statementBean;
	/**
	 * Tab index 0 fills monthlyList, 1 fills ticketList and 2 fills otherList.
	 * HttpGetStatementList and the adapter code both rely on this mapping.
	 */
	private List<StatementBean.Data.Statement> monthlyList = Collections.synchronizedList(new ArrayList<StatementBean.Data.Statement>());
	private List<StatementBean.Data.Statement> ticketList = Collections.synchronizedList(new ArrayList<StatementBean.Data.Statement>());
	private List<StatementBean.Data.Statement> otherList = Collections.synchronizedList(new ArrayList<StatementBean.Data.Statement>());
	private MyBaseAdapter monthlyAdapter;
	private MyBaseAdapter ticketAdapter;
	private MyBaseAdapter otherAdapter;
	
	//订单列表所需的一些参数和变量。
	private Date lastDate;
	/**
	 * 1-based page of the current tab that the next load-more extends; load paths step it back
	 * when a load-more fails, so it tracks the last page actually shown.
	 */
	private int pageIndex = 1;
	/**
	 * Index of the selected tab; it picks which list a load fills and is sent as the "state" field
	 * of the list request.
	 */
	private int viewCurrPage = 0;
	/**
	 * Position of the last clicked row, or -1 for none; after a return from the detail screen it
	 * sizes the reload and restores the scroll position, and instantiateItem resets it to -1.
	 */
	private int preJumpPosition = -1;
	
	/**
	 * Permission checked before a row's team phone button places a call.
	 */
	static final String[] PERMISSIONS = new String[]{
		Manifest.permission.CALL_PHONE
	};
	private Context mContext;
	
	private ImageView iv_back;
	private TextView tv_title;
	
	private DispFeeAdapter mAdapter;
	/**
	 * Handler that the request callbacks report to; besides the constants below it also handles
	 * the bare codes 10, 11, 12 and 110.
	 */
	private MyHandler mHandler = new MyHandler(getActivity());
	/**
	 * NOTLOGIN carries the server's msg text in obj and is sent for any nonzero ret, not just a
	 * login failure.
	 */
	private static final int NOTLOGIN = 2;
	/**
	 * SUCCESSLOGIN signals that a statement reply was handled and the tab pages should be rebuilt.
	 */
	private static final int SUCCESSLOGIN = 3;
	private static final int NOINTERNET = 4;
	private static final int NOGETDATA = 5;
	private static final int SUCCESSL_PAY = 6;
	private static final int SUCCESSL_RETURNPAY = 7;
	private static final int SUCCESSL_GETMONEY = 8;
	private CustomProgressDialog loadDialog;
	private static PermissionsChecker mChecker;
	/**
	 * While false, a code-10 result replaces mDispFeeList instead of appending to it.
	 */
	private boolean mLoadMore = false;
	/**
	 * Page number and size that message 110 passes to getBillList.
	 */
	private int mPageIndex = 1;
	private int mPageSize = 20;
	ViewHolder2 vh;
	/**
	 * Each inner list is one fee row holding one or two fees; DispFeeAdapter reads this same list
	 * object, so handler changes appear after its notifyDataSetChanged.
	 */
	private List<List<DispFee>> mDispFeeList = new ArrayList<>();

	/**
	 * Inflates the layout through an inflater cloned with the page-indicator theme so the
	 * TabPageIndicator picks up its tab styles; the activity and permission checker are stored
	 * before any row can use them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		mContext = getActivity();
		
		mChecker = new PermissionsChecker(act);
		
		//使用页面指示器的主题样式加载布局
		Context themeWrapper = new ContextThemeWrapper(act, R.style.Theme_PageIndicatorDefaults);
    	LayoutInflater themedInflater = inflater.cloneInContext(themeWrapper);
		
		return themedInflater.inflate(R.layout.fragment_balance, container, false);
	}
	
	/**
	 * Request code 4 is the return from BalanceDetailActivity opened by a row click; the current
	 * tab reloads from page 1 with a size large enough to include the clicked row, so the list can
	 * scroll back to it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(4==requestCode){
			
			// Example: pageIndex 3 and preJumpPosition 25 give imax = (25/10+1)*10 = 30, one
			// request for rows 1 to 30, after which pageIndex is set back to 3 so the next
			// load-more asks for page 4. With pageIndex 1 only ten rows are fetched.
			int imax;
			if(1==pageIndex)
				imax = 10;
			else{
				pageIndex = 1;
				imax = (preJumpPosition/10+1)*10;
			}
			
			//需要重新加载数据先。
			HttpGetStatementList(viewCurrPage,pageIndex,imax,false);
			
			// The page counter is restored only when the larger size was used, because that one
			// request covered several ten-row pages.
			if(10!=imax)
				pageIndex=preJumpPosition/10+1;
			
		}
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    }

	/**
	 * initViews has to run first because it creates loadDialog, which HttpGetStatementList shows
	 * at once. The order of the three tab titles fixes the page count and the tab-to-list mapping.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
						
		pager = (MyViewPager) view.findViewById(R.id.acount_pager);
		indicator = (TabPageIndicator) view.findViewById(R.id.acount_indicator);

		strList = new ArrayList<String>();
		strList.add("月结");
		strList.add("票结");
		strList.add("其它");
		adapter = new MypagerAdapter();
		pager.setAdapter(adapter);
		indicator.setVisibility(View.VISIBLE);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new MyChangerListener());
		
		// Same sizing as onActivityResult: with pageIndex 1 ten rows load, otherwise enough rows
		// to reach preJumpPosition.
		int imax;
		if(1==pageIndex)
			imax = 10;
		else
		{
			pageIndex = 1;
			imax = (preJumpPosition/10+1)*10;
		}
		
		//需要重新加载数据先。
		HttpGetStatementList(viewCurrPage,pageIndex,imax,false);
		
		if(1!=pageIndex)
			pageIndex=preJumpPosition/10+1;
		
	}
	
	/**
	 * Creates the progress dialog used by the requests, hides the back arrow and sets the title;
	 * the fee adapter is bound to mDispFeeList here so later handler updates reach it.
	 */
	public void initViews(View v)
    {
		loadDialog = new CustomProgressDialog(mContext);
		
		iv_back = (ImageView)v.findViewById(R.id.iv_lefttop);
		iv_back.setVisibility(View.INVISIBLE);
    	
    	tv_title = (TextView)v.findViewById(R.id.tv_title);
    	tv_title.setText(R.string.balance_title);
		
		mAdapter = new DispFeeAdapter(mDispFeeList);
    }

	/**
	 * Registered on the indicator; each tab switch records the new tab and reloads its first ten
	 * rows, replacing that tab's list.
	 */
	private class MyChangerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			//切换月结、票结、其它页面时刷新数据
			viewCurrPage = arg0;
			pageIndex = 1;
			
			HttpGetStatementList(viewCurrPage, pageIndex, 10, false);
		}
	}
	
	/**
	 * Maps a status code to the label shown in the row: "2", "3", "11" and "13" each have a label,
	 * and any other value, null included, yields an empty string. The adapter compares these
	 * labels, not the codes, to choose which buttons to show.
	 */
	public String getStateStr(String statusCode){
		if("2".equals(statusCode))
			return "待对账";
    	else if("3".equals(statusCode))
    		return "未付款";
    	else if("11".equals(statusCode))
    		return "已付款";
    	else if("13".equals(statusCode))
    		return "已完成";
		
		return "";
	}
	
	/**
	 * Loads one page of statements for tab index into the matching list; isMore true appends for
	 * load-more, false clears the list first. Offline it reads the cached reply for the identical
	 * request; online it sends the request and caches a successful reply. The outcome is posted to
	 * mHandler, which closes the dialog shown here.
	 */
	private void HttpGetStatementList(int index,int page,int size,final boolean isMore) {
		
    	loadDialog.show();
    		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd", "GetReconciliationList");
			JSONObject dataObj = new JSONObject();
			// pageIndex, pageSize and role are sent as strings while state is sent as a number.
			dataObj.put("pageIndex", String.valueOf(page));
			dataObj.put("pageSize", String.valueOf(size));
			dataObj.put("role", String.valueOf(UserMgr.getInstance().getSysRole()));
			dataObj.put("state", index);
			jsonObject.put("data", dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The cache key is the MD5 of the exact request text. An offline read only finds a reply
		// saved for the same page, size, role and tab.
		final String md5Str = SysUtils.string2MD5(jsonObject.toString());
    	
		// Offline, only a reply saved earlier for this exact request text is used.
		if(!NetworkUtils.isNetworkAvailable(mContext))
		{
			try{
				List<OfflineCaching> list = DBManager.getOCList(md5Str);
				if (list.size() > 0) 
				{
					OfflineCaching oc = list.get(0);
					String json = oc.getJson();
					statementBean = JSON.parseObject(json, StatementBean.class);
					// Same tab dispatch as the online path; an index outside 0 to 2 fills no list
					// but still reports success.
					if (index == 0) 
					{
						if(isMore)
							monthlyList.addAll(statementBean.getData().getList());
						else
						{
							monthlyList.clear();
							monthlyList.addAll(statementBean.getData().getList());
						}
					}
					else if (1 == index) 
					{
						if(isMore)
							ticketList.addAll(statementBean.getData().getList());
						else
						{
							ticketList.clear();
							ticketList.addAll(statementBean.getData().getList());
						}
					} 
					else if (2 == index) 
					{
						if(isMore)
							otherList.addAll(statementBean.getData().getList());
						else
						{
							otherList.clear();
							otherList.addAll(statementBean.getData().getList());
						}
					}
					Message message = new Message();
					message.what = SUCCESSLOGIN;
					mHandler.sendMessage(message);
				}
				else
				{
					// Load-more raised pageIndex before calling, so a failed load-more steps it
					// back and the same page is asked for next time.
					if(isMore) pageIndex--;
					mHandler.sendEmptyMessage(NOINTERNET);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if(isMore) pageIndex--;
				mHandler.sendEmptyMessage(NOGETDATA);
			}
		}
		else
		{
			
			// Volley delivers these callbacks on the main thread, so they touch the lists and
			// pageIndex directly.
			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								
								// ret "0" means success; any other value is reported with the
								// server's msg through NOTLOGIN.
								String ret = response.get("ret").toString();
								String msg = (String) response.get("msg");
								String sJson = response.toString();
								if(!"0".equals(ret)){
									if(isMore) pageIndex--;
								 	Message message = mHandler.obtainMessage();
								 	message.what = NOTLOGIN;
								 	message.obj = msg;
									mHandler.sendMessage(message);
								}
								else if("0".equals(ret)){
																
									// A success whose msg contains the no-data marker is neither
									// cached nor applied, so the tab list stays as it was, yet
									// SUCCESSLOGIN is still sent so the dialog closes.
									if(!msg.contains("无数据"))
									{
										// The raw reply is cached before parsing, so a later
										// offline request for the same page, size, role and tab
										// finds it.
										DBManager.saveOrupdateOfflineCache(md5Str, sJson);
										statementBean = JSON.parseObject(sJson, StatementBean.class);
										
										if (index == 0) 
										{
											if(isMore)
												monthlyList.addAll(statementBean.getData().getList());
											else
											{
												monthlyList.clear();
												monthlyList.addAll(statementBean.getData().getList());
											}
										}
										else if (1 == index) 
										{
											if(isMore)
												ticketList.addAll(statementBean.getData().getList());
											else
											{
												ticketList.clear();
												ticketList.addAll(statementBean.getData().getList());
											}
										} 
										else if (2 == index) 
										{
											if(isMore)
												otherList.addAll(statementBean.getData().getList());
											else
											{
												otherList.clear();
												otherList.addAll(statementBean.getData().getList());
											}
										}
									}
									
									Message message = new Message();
						        	message.what = SUCCESSLOGIN;
						        	mHandler.sendMessage(message);
								}
								
							} catch (JSONException e) {
								// A reply without ret or msg throws JSONException and is reported
								// as a parse failure.
								if(isMore) pageIndex--;
								mHandler.sendEmptyMessage(NOGETDATA);
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or HTTP errors are reported as NOINTERNET and roll back a
							// load-more page.
							if(isMore) pageIndex--;
							mHandler.sendEmptyMessage(NOINTERNET);
						}
					});
			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		}
    	
	}
	
	//确认支付
	private void HttpPay(String checkNo) {
		
    	// Sends ConfirmReconciliation for one statement's checkNo; success posts SUCCESSL_PAY,
    	// which reloads the current tab from page 1 so the row's new status and buttons show.
    	// There is no offline path and no dialog is shown before sending.
    	JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("cmd", "ConfirmReconciliation");
			JSONObject dataObj = new JSONObject();
			dataObj.put("checkNo", checkNo);
			jsonObject.put("data", dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							
						 	if(!"0".equals(ret)){
							 	Message message = mHandler.obtainMessage();
							 	message.what = NOTLOGIN;
							 	message.obj = msg;
								mHandler.sendMessage(message);
							}
							else if("0".equals(ret)){					
								Message message = new Message();
								message.what = SUCCESSL_PAY;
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
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		jsonRequest.setTag(TAG);
		App.gRequestQueue.add(jsonRequest);
	}
	
	//退款
	private void HttpReturnpay(String checkNo) {
		
    	// Same exchange as HttpPay with the BackReconciliation command; success posts
    	// SUCCESSL_RETURNPAY, which also shows a toast before reloading.
    	JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("cmd", "BackReconciliation");
			JSONObject dataObj = new JSONObject();
			dataObj.put("checkNo", checkNo);
			jsonObject.put("data", dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							
						 	if(!"0".equals(ret)){
							 	Message message = mHandler.obtainMessage();
							 	message.what = NOTLOGIN;
							 	message.obj = msg;
								mHandler.sendMessage(message);
							}
							else if("0".equals(ret)){					
								Message message = new Message();
								message.what = SUCCESSL_RETURNPAY;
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
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		jsonRequest.setTag(TAG);
		App.gRequestQueue.add(jsonRequest);
	}
	
	//确认收款
	private void HttpGetMoney(String checkNo) {
		
    	// Same exchange with the ConfirmAccount command; success posts SUCCESSL_GETMONEY and the
    	// current tab reloads from page 1.
    	JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("cmd", "ConfirmAccount");
			JSONObject dataObj = new JSONObject();
			dataObj.put("checkNo", checkNo);
			jsonObject.put("data", dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							
						 	if(!"0".equals(ret)){
							 	Message message = mHandler.obtainMessage();
							 	message.what = NOTLOGIN;
							 	message.obj = msg;
								mHandler.sendMessage(message);
							}
							else if("0".equals(ret)){					
								Message message = new Message();
								message.what = SUCCESSL_GETMONEY;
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
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		jsonRequest.setTag(TAG);
		App.gRequestQueue.add(jsonRequest);
	}
	
	/**
	 * Builds one pull-to-refresh list per tab title. Because getItemPosition returns
	 * POSITION_NONE, each notifyDataSetChanged from the handler makes the ViewPager destroy and
	 * re-create its pages, which is how newly loaded rows, the scroll position and the load-more
	 * switch take effect.
	 */
	private class MypagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem returns the XListView itself, so that view is what gets removed
			// here.
			container.removeView((ListView) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return strList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return strList.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View paView = inflater.inflate(R.layout.billlist_x_listview, null);
            final XListView view = (XListView) paView.findViewById(R.id.lv_mybill);
            view.setPullLoadEnable(true);
            
            view.setXListViewListener(new XListView.IXListViewListener()
            {
    			@Override
    			public void onRefresh() {
    				// Refresh and load-more run after a 2000 ms delay on mHandler, and onLoad
    				// stops the spinners as soon as the request is queued rather than when the
    				// reply arrives; onDestroy's removeCallbacksAndMessages also drops a
    				// still-pending delayed load.
    				mHandler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						pageIndex = 1;
    						HttpGetStatementList(viewCurrPage, pageIndex, 10, false);
    						onLoad(view);
    					}
    				}, 2000);
    			}
    			
    			@Override
    			public void onLoadMore() {
    				mHandler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						// Raised before the request so the next page is asked for; the load
    						// paths lower it again if the load fails.
    						pageIndex++;
    						HttpGetStatementList(viewCurrPage, pageIndex, 10, true);
    						onLoad(view);
    					}
    				}, 2000);
    			}

				@Override
				public void onPreRefresh() {
					// Before any load has finished, lastDate is set to now, so the header reads as
					// just refreshed; PrettyTime turns the date into relative text.
					if (lastDate == null) {
						lastDate = new Date();
					}
					String refreshTime = new PrettyTime().format(lastDate);
					view.setRefreshTime(refreshTime);
				}
            });
			
			view.setDividerHeight(0);// 去掉每行之间的分界线
			
			//初次进入显示月结界面
			if (position == 0) {
				monthlyAdapter = new MyBaseAdapter(monthlyList);
				view.setAdapter(monthlyAdapter);
			} else if (1 == position) {
				ticketAdapter = new MyBaseAdapter(ticketList);
				view.setAdapter(ticketAdapter);
			} else if (2 == position) {
				otherAdapter = new MyBaseAdapter(otherList);
				view.setAdapter(otherAdapter);
			}
			
			// The click reads the row's visible texts back from its views and passes them to
			// BalanceDetailActivity through its static fields, set before the activity starts;
			// request code 4 brings control back to onActivityResult.
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> listView, final View convertView, final int position, final long id) {// 点击详情时
					
					// Here position is the clicked row's position in the list view, shadowing the
					// page position of instantiateItem.
					preJumpPosition=position;

				    TextView tv_stateId = (TextView) convertView.findViewById(R.id.tv_id);
					String stateIdText = tv_stateId.getText().toString().trim();

					TextView tv_balanceDate = (TextView) convertView.findViewById(R.id.tv_acount_info);
					String balanceDateText = tv_balanceDate.getText().toString().trim();
					
					TextView tv_totalMoney = (TextView) convertView.findViewById(R.id.tv_acount_money);
					String totalMoneyText = tv_totalMoney.getText().toString().trim();
					
					TextView tv_state = (TextView) convertView.findViewById(R.id.tv_acount_state);
					String stateText = tv_state.getText().toString().trim();
					
					BalanceDetailActivity.stateId=stateIdText;
					BalanceDetailActivity.balanceDate=balanceDateText;
					BalanceDetailActivity.TotalMoney=totalMoneyText;
					BalanceDetailActivity.state=stateText;
					
					//跳转至详细页面
					Intent intent = new Intent(getActivity(), BalanceDetailActivity.class);
					startActivityForResult(intent, 4);
				}
			});
			
			//跳转至上一次进入前的看到的位置
			if(preJumpPosition!=-1)
			{
				// After a return from the detail screen the list is placed one row before the
				// clicked position.
				view.setSelection(preJumpPosition-1);
			}
			else
			{
				// Otherwise it jumps to the first row of the current page, e.g. pageIndex 3
				// selects row 20.
				view.setSelection((pageIndex-1)*10);
			}
			// Cleared so later re-creations fall back to the page rule.
			preJumpPosition=-1;
			
			// Load-more is offered only when the selected tab's list holds a non-zero multiple of
			// ten rows, since a short page means no more data: 20 rows enable it, 23, 7 or 0
			// disable it. The count comes from viewCurrPage, so every re-created page follows the
			// selected tab's size.
			int count=0;
			if(viewCurrPage==0)
				count=monthlyList.size();
			else if(1==viewCurrPage)
				count=ticketList.size();
			else if(2==viewCurrPage)
				count=otherList.size();
			if(count<10)
				view.setPullLoadEnable(false);
			else
			{
				if((count%10)!=0)
					view.setPullLoadEnable(false);
				else
					view.setPullLoadEnable(true);
			}
			
			
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Adapter over one of the shared tab lists; it holds the list reference it was given, so
	 * clearing or extending that list changes what it shows once rows are rebound. getItem returns
	 * null, so callers use the list itself.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		List<StatementBean.Data.Statement> objList;

		public MyBaseAdapter(List<StatementBean.Data.Statement> objList) {
			this.objList = objList;
		}

		@Override
		public int getCount() {
			return objList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// The row layout is inflated and its views looked up once, then recovered from the
			// view's tag when the row is recycled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_balance, null);

				holder.time = (TextView) convertView.findViewById(R.id.tv_acount_info);
				holder.order = (TextView) convertView.findViewById(R.id.tv_acount_order);
				holder.id = (TextView) convertView.findViewById(R.id.tv_id);
				holder.state = (TextView) convertView.findViewById(R.id.tv_acount_state);
				holder.team = (TextView) convertView.findViewById(R.id.tv_acount_team);
				holder.tv_teamphone = (TextView) convertView.findViewById(R.id.tv_teamphone);
				holder.bt_acount_returnpay = (Button) convertView.findViewById(R.id.bt_acount_returnpay);
				holder.bt_acount_teamphone = (Button) convertView.findViewById(R.id.bt_acount_teamphone);
				holder.bt_get_money = (Button) convertView.findViewById(R.id.bt_get_money);
				holder.bt_acount_pay = (Button) convertView.findViewById(R.id.bt_acount_pay);
				holder.next = (ImageView) convertView.findViewById(R.id.iv_mybill_next);
				holder.money = (TextView) convertView.findViewById(R.id.tv_acount_money);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The label chosen here also drives which action buttons appear below.
			String statusCode = objList.get(position).getStatementStatus();
			String stateStr = getStateStr(statusCode);
			
			holder.time.setText(objList.get(position).getStatementName());
			holder.order.setText("共记" + objList.get(position).getNum() + "个订单");
			holder.id.setText(objList.get(position).getCheckNo());
			holder.state.setText(stateStr);
			holder.team.setText(objList.get(position).getName());
			holder.money.setText(objList.get(position).getTotalMoney());
			holder.tv_teamphone.setText(objList.get(position).getTel());
			// The number is captured at bind time, so the call button dials the phone of the
			// statement the row showed when bound.
			final String phone = holder.tv_teamphone.getText().toString();
			
			// Pending reconciliation shows pay, send-back and call; paid shows an enabled collect
			// button and call; unpaid shows only call; completed shows a disabled collected button
			// and call.
			if ("待对账".equals(stateStr)) {
				holder.bt_get_money.setVisibility(View.GONE);
				holder.bt_acount_teamphone.setVisibility(View.VISIBLE);
				holder.bt_acount_returnpay.setVisibility(View.VISIBLE);
				holder.bt_acount_pay.setVisibility(View.VISIBLE);
			} else if ("已付款".equals(stateStr)) {
				holder.bt_acount_pay.setVisibility(View.GONE);
				holder.bt_acount_returnpay.setVisibility(View.GONE);
				holder.bt_get_money.setVisibility(View.VISIBLE);
				holder.bt_acount_teamphone.setVisibility(View.VISIBLE);
				holder.bt_get_money.setText("收款");
				holder.bt_get_money.setEnabled(true);
				holder.bt_acount_teamphone.setText("车队电话");
			} else if ("未付款".equals(stateStr)) {
				holder.bt_acount_pay.setVisibility(View.GONE);
				holder.bt_acount_returnpay.setVisibility(View.GONE);
				holder.bt_get_money.setVisibility(View.GONE);
				holder.bt_acount_teamphone.setVisibility(View.VISIBLE);
				holder.bt_acount_teamphone.setText("车队电话");
			} else if ("已完成".equals(stateStr)) {
				holder.bt_acount_pay.setVisibility(View.GONE);
				holder.bt_acount_returnpay.setVisibility(View.GONE);
				holder.bt_get_money.setVisibility(View.VISIBLE);
				holder.bt_get_money.setText("已收款");
				holder.bt_get_money.setEnabled(false);
				holder.bt_acount_teamphone.setVisibility(View.VISIBLE);
				holder.bt_acount_teamphone.setText("车队电话");
			}
			
			// Listeners are set again on each bind because rows are recycled; each looks up the
			// checkNo by the bound position when clicked.
			holder.bt_acount_pay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					HttpPay(objList.get(position).getCheckNo());
				}
			});
			
			holder.bt_acount_returnpay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					HttpReturnpay(objList.get(position).getCheckNo());
				}
			});
			
			holder.bt_acount_teamphone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					// Without CALL_PHONE the user is sent to the permission settings screen with
					// request code 111; otherwise ACTION_CALL dials the number directly.
					if (mChecker.lacksPermissions(PERMISSIONS)) {
						PermissionSettingActivity.startActivityForResult(getActivity(),
								111, "电话", PERMISSIONS);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						startActivity(intent);
					}
				}
			});
			
			holder.bt_get_money.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					HttpGetMoney(objList.get(position).getCheckNo());
				}
			});
			// The collected text is set only in the completed branch, where the button is also
			// disabled; here it is made non-clickable as well.
			if ("已收款".equals(holder.bt_get_money.getText())) {
				holder.bt_get_money.setClickable(false);
			}
			
			return convertView;
		}

		private class ViewHolder {
			TextView tv_teamphone;
			TextView id;
			TextView time;
			TextView order;
			TextView money;
			TextView state;
			TextView team;
			ImageView next;
			Button bt_acount_returnpay;
			Button bt_acount_teamphone;
			Button bt_get_money;
			Button bt_acount_pay;
		}
	}
	
    /**
     * 停止刷新和加载更多，并记录刷新时间
     */
    private void onLoad(XListView xListView) {
        xListView.stopRefresh();
        xListView.stopLoadMore();
        // The time recorded here feeds the relative refresh text that onPreRefresh shows on the
        // next pull.
        lastDate = new Date();
    }
    
    /**
     * Cancels the requests tagged with TAG and drops queued messages and delayed load runnables,
     * so pending work stops reaching this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	//取消销毁本界面所有Volley引起的网络请求
    	App.gRequestQueue.cancelAll(TAG);
    	mHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Shows the fee groups in mDispFeeList, one row per group: the first fee fills the upper half
     * and a second fee, if present, the lower half. Each group must hold at least one fee, and
     * fees past the second are not shown.
     */
    private class DispFeeAdapter extends BaseAdapter{

    	private List<List<DispFee>> dispFeeList;
    	
    	public DispFeeAdapter(List<List<DispFee>> dispFeeList) {
			super();
			this.dispFeeList = dispFeeList;
		}
    	
		@Override
		public int getCount() {
			return dispFeeList.size();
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
			// A new holder is made on each call, but for a recycled row it is replaced at once by
			// the one stored in the tag, so the bound views belong to the row being drawn.
			vh= new ViewHolder2();

			if (convertView == null){
				
				convertView = act.getLayoutInflater().inflate(R.layout.item_dispfee, null);
				
				vh.ll_first = V.f(convertView, R.id.ll_first);
				vh.tv_date = V.f(convertView, R.id.tv_date);
				vh.tv_boxtype = V.f(convertView, R.id.tv_boxtype);
				vh.tv_billtype = V.f(convertView, R.id.tv_billtype);
				vh.tv_state = V.f(convertView, R.id.tv_state);
				vh.tv_address= V.f(convertView, R.id.tv_address);
				vh.tv_team= V.f(convertView, R.id.tv_team);
				vh.ll_next = V.f(convertView, R.id.ll_next);
				vh.tv_fee= V.f(convertView, R.id.tv_fee);
				vh.btn_pay= V.f(convertView, R.id.btn_pay);
				
				vh.ll_second = V.f(convertView, R.id.ll_second);
				vh.tv_date1 = V.f(convertView, R.id.tv_date1);
				vh.tv_boxtype1 = V.f(convertView, R.id.tv_boxtype1);
				vh.tv_billtype1 = V.f(convertView, R.id.tv_billtype1);
				vh.tv_state1 = V.f(convertView, R.id.tv_state1);
				vh.tv_address1= V.f(convertView, R.id.tv_address1);
				vh.tv_team1= V.f(convertView, R.id.tv_team1);
				vh.ll_next1 = V.f(convertView, R.id.ll_next1);
				vh.tv_fee1= V.f(convertView, R.id.tv_fee1);
				vh.btn_pay1= V.f(convertView, R.id.btn_pay1);

				convertView.setTag(vh);

			} else {

				vh = (ViewHolder2) convertView.getTag();

			}
			
			List<DispFee> dispFees = dispFeeList.get(position);
			
			vh.tv_date.setText(dispFees.get(0).getAppointDate());
			vh.tv_boxtype.setText(dispFees.get(0).getContainerType());
			vh.tv_billtype.setText(dispFees.get(0).getCustomsMode());
			vh.tv_state.setText(dispFees.get(0).getFeeStatus());
			vh.tv_address.setText(dispFees.get(0).getAddress());
			vh.tv_team.setText(dispFees.get(0).getTeamName());
			vh.tv_fee.setText(dispFees.get(0).getFee());
			final String dispCode = dispFees.get(0).getDispCode();
			// Only a fee whose status is the sent label gets a visible pay button; any other
			// status, including the unpaid label set by message 12, hides it. getFeeStatus must
			// not return null here.
			if(dispFees.get(0).getFeeStatus().equals("已发送")){
				vh.btn_pay.setVisibility(View.VISIBLE);
				vh.btn_pay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			else {
				vh.btn_pay.setVisibility(View.GONE);
			}
	        

			// A one-fee group hides the lower half; otherwise the second fee fills it, with the
			// same rule for its pay button.
			if (dispFees.size()==1) {
				vh.ll_second.setVisibility(View.GONE);
			} else {
				vh.ll_second.setVisibility(View.VISIBLE);
				vh.tv_date1.setText(dispFees.get(1).getAppointDate());
				vh.tv_boxtype1.setText(dispFees.get(1).getContainerType());
				vh.tv_billtype1.setText(dispFees.get(1).getCustomsMode());
				vh.tv_state1.setText(dispFees.get(1).getFeeStatus());
				vh.tv_address1.setText(dispFees.get(1).getAddress());
				vh.tv_team1.setText(dispFees.get(1).getTeamName());
				vh.tv_fee1.setText(dispFees.get(1).getFee());
				final String dispCode1 = dispFees.get(1).getDispCode();
				if(dispFees.get(1).getFeeStatus().equals("已发送")){
					vh.btn_pay1.setVisibility(View.VISIBLE);
				}
				else 
					vh.btn_pay1.setVisibility(View.GONE);
			}

			return convertView;
		}
    }
    
    /**
     * Receives the result codes posted by the request methods and runs them on the looper of the
     * thread that built the fragment. Each message first dismisses loadDialog, so successes and
     * failures alike close the dialog before their own handling.
     */
    public class MyHandler extends Handler {
    	WeakReference<Activity > mActivity;
    	
    	public MyHandler(Activity activity) {
    		mActivity = new WeakReference<Activity>(activity);
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		
    		loadDialog.dismiss();
    		
	     switch (msg.what) {
	     case NOTLOGIN://失败提示
				CommonUtils.show(mContext, (String)msg.obj);
				break;
			
			case NOINTERNET:
				CommonUtils.show(mContext, "网络不给力，请稍后再试！");
				break;
			case NOGETDATA:
				CommonUtils.show(mContext, "解析数据失败，服务器异常");
				break;
			case SUCCESSLOGIN:
				// A null bean or list means nothing was loaded, so only the dialog is dismissed;
				// otherwise the pager change re-creates the tab pages, which picks up the
				// refreshed lists.
				if (statementBean == null || statementBean.getData().getList() == null){
					return;
				}
				else {
					adapter.notifyDataSetChanged();
				}
				break;
			
	     // After a successful pay, send-back or collect, the current tab reloads from page 1 so
	     // statuses and buttons match the server; this reload shows the dialog again.
	     case SUCCESSL_PAY:
	    	 pageIndex = 1;
				//需要重新加载数据先。
			 HttpGetStatementList(viewCurrPage, pageIndex, 10, false);
			break;
	     
	     case SUCCESSL_RETURNPAY:
	    	 CommonUtils.show(mContext, "退返成功");
	    	 pageIndex = 1;
				//需要重新加载数据先。
			 HttpGetStatementList(viewCurrPage, pageIndex, 10, false);
			break;
			
	     case SUCCESSL_GETMONEY:
	    	 pageIndex = 1;
				//需要重新加载数据先。
			 HttpGetStatementList(viewCurrPage, pageIndex, 10, false);
			break;

			// Code 110 starts a fee list load with mPageIndex and mPageSize; code 10 carries its
			// grouped result in obj.
			case 110://加载费用账单列表
				getBillList(mPageIndex, mPageSize);
				super.handleMessage(msg);
				break;

			case 10://费用账单列表数据
				// The unchecked cast relies on getBillList, which puts a List of DispFee lists in
				// obj for code 10.
				List<List<DispFee>> list = (List<List<DispFee>>) msg.obj;
				if (!mLoadMore)
					mDispFeeList.clear();
				mDispFeeList.addAll(list);
				mAdapter.notifyDataSetChanged();
				break;
			// A failed fee load is only closed by the dialog dismissal above; the arg1 set by the
			// sender is not read.
			case 11://费用账单列表获取失败
				break;
			// obj carries a dispCode; each fee with that code in the first group containing it
			// gets the unpaid status, later groups are not searched, and the redraw then hides its
			// pay button.
			case 12://将对应调度单的费用标记为未付款
				CommonUtils.show(getActivity(), "操作成功！");
				String dispCode = (String)msg.obj;
				for (int i = 0, isize = mDispFeeList.size(); i < isize; i++){
					List<DispFee> dispFees = mDispFeeList.get(i);
					boolean contain = false;
					for (DispFee fee : dispFees) {
						if (fee.getDispCode().equals(dispCode)) {
							fee.setFeeStatus("未付款");
							contain = true;
						}
					}
					if (contain)
						break;
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
	    }
    }

    /**
     * Requests one page of fee-confirmation items and regroups them: each entry of data.list
     * contributes its "item" array as one group, and the groups are posted to the handler as code
     * 10. Offline it reads the cached reply for the same request text; online it caches a reply
     * with ret 0 before parsing.
     */
    public void getBillList(int pageIndex, int pageSize) {
    	loadDialog.show();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "GetFeeConfirmList");
			JSONObject dataObj = new JSONObject();
			dataObj.put("pageIndex", pageIndex);
			dataObj.put("pageSize", pageSize);
			jsonObject.put("data", dataObj);
			final String md5Str = SysUtils.string2MD5(jsonObject.toString());
			
			if(!NetworkUtils.isNetworkAvailable(mContext))
			{
				try{
					List<OfflineCaching> ocList = DBManager.getOCList(md5Str);					
					if (ocList.size() > 0) 
					{
						OfflineCaching oc = ocList.get(0);							
						String json = oc.getJson();
						
						JSONObject jsonObj = new JSONObject(json);
						// getJSONObject and getJSONArray throw JSONException when a key is
						// missing, so a cached reply without data or list ends in the catch below
						// and reports NOGETDATA.
						JSONObject data = jsonObj.getJSONObject("data");
						List<List<DispFee>> dispList = new ArrayList<List<DispFee>>();
						JSONArray jsonArray;
						if (data != null) {
							jsonArray = data.getJSONArray("list");
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0, isize = jsonArray.length(); i < isize; i++) {
									JSONObject temp = (JSONObject) jsonArray.get(i);
									List<DispFee> fees = JSON.parseArray(temp
											.getJSONArray("item").toString(), DispFee.class);
									dispList.add(fees);
								}
							}
						}
						
						Message msg = mHandler.obtainMessage();
						msg.what = 10;
						msg.obj = dispList;
						mHandler.sendMessage(msg);
						// Returning here skips the NOINTERNET message that follows for a cache
						// miss.
						return;
					}
					mHandler.sendEmptyMessage(NOINTERNET);
				}
				catch(Exception  e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(NOGETDATA);
				}
			}
			else
			{
				
				JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								loadDialog.dismiss();
								try {
									// A nonzero ret posts code 11, which only closes the dialog;
									// nothing is cached.
									if (response.getInt("ret") != 0) {
										Message msg = mHandler.obtainMessage();
										msg.what = 11;
										msg.arg1 = 2;
										mHandler.sendMessage(msg);
									} else {
										
										DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
										JSONObject data = response.getJSONObject("data");
										List<List<DispFee>> dispList = new ArrayList<List<DispFee>>();
										JSONArray jsonArray;
										if (data != null) {
											jsonArray = data.getJSONArray("list");
											if (jsonArray != null && jsonArray.length() > 0) {
												for (int i = 0, isize = jsonArray.length(); i < isize; i++) {
													JSONObject temp = (JSONObject) jsonArray.get(i);
													List<DispFee> fees = JSON.parseArray(temp
															.getJSONArray("item").toString(), DispFee.class);
													dispList.add(fees);
												}
											}
										}
										
										Message msg = mHandler.obtainMessage();
										msg.what = 10;
										msg.obj = dispList;
										mHandler.sendMessage(msg);
									}
								} catch (JSONException e) {
									// Parse errors of a live reply are shown as a toast here
									// directly instead of going through the handler.
									e.printStackTrace();
									CommonUtils.show(getActivity(), "服务器错误，请重试");
								}
		
								
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								arg0.printStackTrace();
								loadDialog.dismiss();
								CommonUtils.show(getActivity(), "网络不给力，请稍后重试！");
							}
						});
				// Ten-second timeout and zero retries, so a slow server fails once instead of the
				// command being resent.
				jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				jsonRequest.setTag(TAG);
				App.gRequestQueue.add(jsonRequest);
			}
		} catch (Exception e) {
			// Catches failures while building the request so the dialog shown at the start is
			// closed.
			e.printStackTrace();
			loadDialog.dismiss();
		}
	}
    
    /**
     * Holds the views of both halves of a fee row; fields ending in 1 belong to the lower half
     * used for a group's second fee.
     */
    private class ViewHolder2 {
    	LinearLayout ll_first;
    	TextView tv_date;
    	TextView tv_boxtype;
    	TextView tv_billtype;
    	TextView tv_state;
    	TextView tv_address;
    	TextView tv_team;
    	LinearLayout ll_next;
    	TextView tv_fee;
    	Button btn_pay;
    	
    	LinearLayout ll_second;
    	TextView tv_date1;
    	TextView tv_boxtype1;
    	TextView tv_billtype1;
    	TextView tv_state1;
    	TextView tv_address1;
    	TextView tv_team1;
    	LinearLayout ll_next1;
    	TextView tv_fee1;
    	Button btn_pay1;
    }
	
	@Override
	public void onClick(View v) {
		
	}
	
}
