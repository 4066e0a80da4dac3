/*
 * Shows a paged, pull-to-refresh list of fee-confirmation rows, each holding one or two dispatch
 * fee records. getBillList sends a GetFeeConfirmList command through the shared Volley queue. Its
 * listeners parse the reply and post the result to mHandler, which replaces or appends to
 * mDispFeeList and refreshes the adapter. The initial load, refresh and load-more all post handler
 * message 10 after setting mPageIndex and mLoadMore. Tapping a row or its pay button opens
 * FeeListActivity for a result; result code 10, or an EVT_FEE_CHANGED event seen on resume,
 * reloads from page 1.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import de.greenrobot.event.EventBus;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.DispFee;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.V;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeConfirmListActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{
	private static final String TAG = FeeConfirmListActivity.class.getSimpleName();
	private Activity curAct;
	private XListView lv_billlist;
	/**
	 * Each inner list is one row; getView reads element 0 and, if present, element 1, so every
	 * inner list must be non-empty. The adapter holds this same list instance, so the screen
	 * updates only by mutating this list in place and then calling notifyDataSetChanged.
	 */
	private List<List<DispFee>> mDispFeeList = new ArrayList<List<DispFee>>();
	private DispFeeAdapter mAdapter;
	/**
	 * True while the pending request is a load-more. It decides whether a page is appended or
	 * replaces the list, and whether a failure rolls mPageIndex back.
	 */
	private boolean mLoadMore = false;
	/**
	 * 1-based page number sent to the server; onRefresh resets it to 1 and onLoadMore increments
	 * it before the request is posted.
	 */
	private int mPageIndex = 1;
	/**
	 * Also the threshold for pull-to-load: a page with fewer than 20 rows is taken as the last
	 * one.
	 */
	private int mPageSize = 20;
	/**
	 * Set by onLoad when a request finishes, and shown by onPreRefresh as a relative time in the
	 * refresh header.
	 */
	private long mLastTimeMillis = System.currentTimeMillis();
	/**
	 * Last event string received from EventBus; onResume reads it and then always clears it.
	 */
	private String mEvtCode = "";

	/**
	 * Shared field that each getView call overwrites; it is valid only during that call.
	 */
	ViewHolder vh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fee_confirm_list);
		App.getInstance().currentActivityName = TAG;
		curAct = this;
		initView();
		// The first load goes through handler message 10, the same path that refresh and load-more
		// use.
		mHandler.obtainMessage(10).sendToTarget();
		// Registration lets onEventMainThread receive String events on the main thread; onDestroy
		// undoes it.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Only stores the event; acting on it waits for onResume. An event that arrives while another
	 * screen is in front therefore causes one refresh when this screen returns.
	 */
	public void onEventMainThread(String evtCode){
		this.mEvtCode = evtCode;
	}


	private void initView() {
		initActionBar();
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);
		tv_title.setText("费用确认");
		lv_billlist = V.f(this, R.id.lv_billlist);
		// Load-more stays off until handler case 0 receives a full page.
		lv_billlist.setPullLoadEnable(false);
		lv_billlist.setXListViewListener(this);
		mAdapter = new DispFeeAdapter(mDispFeeList);
		lv_billlist.setAdapter(mAdapter);
	}
	
	/**
	 * Builds {"cmd":"ConductAboutDispatch","data":{"dispCode","state"}}. A reply with ret 0 posts
	 * message 2 with the dispCode. Any other ret posts message 1 with arg1 1 and the server text.
	 * A network error only shows a toast.
	 */
	private void processFee(final int state, final String dispCode){
		mProgressBar.show();
		try {
			JSONObject jsonReq = new JSONObject();
			jsonReq.put("cmd", "ConductAboutDispatch");
			JSONObject jsonData = new JSONObject();
			jsonData.put("dispCode", dispCode);
			jsonData.put("state", state);
			jsonReq.put("data", jsonData);
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
				@Override
				public void onResponse(JSONObject response) {
					mProgressBar.dismiss();
					CommResponse resp = JSON.parseObject(response.toString(), CommResponse.class);
					if(resp.getRet()==0){
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						msg.obj = dispCode;
						mHandler.sendMessage(msg);
					}else{
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = 1;
						msg.obj = resp.getMsg();
						mHandler.sendMessage(msg);
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					mProgressBar.dismiss();
					CommonUtils.show(curAct, "网络不给力，请稍后再试！");
				}
			};
			JsonObjectRequest req = NetworkUtils.newJsonRequest(jsonReq.toString(), listener, errorListener);
			// The tag lets onDestroy cancel every request this screen still has pending.
			req.setTag(TAG);
			App.gRequestQueue.add(req);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
		}
	}
	
	/**
	 * Sends pageIndex and pageSize. Every outcome ends in onLoad, except a failure while building
	 * the request, which only hides the progress bar. On failure during load-more the page index
	 * is decremented again.
	 */
	public void getBillList(final int pageIndex,final int pageSize){
		mProgressBar.show();
		try {
			JSONObject jsonReq = new JSONObject();
			jsonReq.put("cmd", "GetFeeConfirmList");
			JSONObject jsonData = new JSONObject();
			jsonData.put("pageIndex", pageIndex);
			jsonData.put("pageSize", pageSize);
			jsonReq.put("data", jsonData);
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
				@Override
				public void onResponse(JSONObject response) {
					mProgressBar.hide();
					try{
						int ret = response.getInt("ret");
						if(ret ==0){
							JSONObject jsonData = response.getJSONObject("data");
							List<List<DispFee>> dispFeeList = new ArrayList<List<DispFee>>();
							if(jsonData!=null){
								// Each element of data.list is an object whose "item" array
								// becomes one row's DispFee list. A missing key throws
								// JSONException, which the catch below handles. An empty array
								// produces an empty page.
								JSONArray jsonArray = jsonData.getJSONArray("list");
								if(jsonArray!=null && jsonArray.length() > 0){
									int arrayCount = jsonArray.length();
									for(int i=0;i<arrayCount;i++){
										JSONObject jsonObj = (JSONObject) jsonArray.get(i);
										List<DispFee> dispFees = JSON.parseArray(jsonObj.getJSONArray("item").toString(), DispFee.class);
										dispFeeList.add(dispFees);
									}
								}
							}
							Message msg = mHandler.obtainMessage();
							msg.what = 0;
							// Parsing happens on the network callback, but mDispFeeList is changed
							// only inside the handler.
							msg.obj = dispFeeList;
							mHandler.sendMessage(msg);
						}else{
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							msg.arg1 = 2;
							msg.obj = response.getString("msg");
							mHandler.sendMessage(msg);
							// Undoes onLoadMore's increment so the next pull asks for the same
							// page again. For example, if page 3 fails, the index drops back to 2
							// and the next pull requests 3 again.
							if(mLoadMore) mPageIndex--;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(mLoadMore) mPageIndex--;
						CommonUtils.show(curAct, "服务器错误，请重试");
					}
					// Stops the list's refresh and load-more indicators after either success or a
					// server error.
					onLoad();
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					mProgressBar.hide();
					if(mLoadMore) mPageIndex--;
					CommonUtils.show(curAct, "网络不给力，请稍后重试！");
					onLoad();
				}
			};
			JsonObjectRequest req = NetworkUtils.newJsonRequest(jsonReq.toString(), listener, errorListener);
			// Ten-second timeout with no retries, so a slow server goes straight to the error
			// listener.
			req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			req.setTag(TAG);
			App.gRequestQueue.add(req);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.hide();
		}
	}

	private class DispFeeAdapter extends BaseAdapter{

		private List<List<DispFee>> dispFeeList;

		public DispFeeAdapter(List<List<DispFee>> dispFeeList){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is created on each call, but a recycled view replaces it with the
			// holder stored in its tag.
			vh = new ViewHolder();
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_dispfee, null);
				vh.ll_first = V.f(convertView, R.id.ll_first);
				vh.tv_date = V.f(convertView, R.id.tv_date);
				vh.tv_boxtype = V.f(convertView, R.id.tv_boxtype);
				vh.tv_billtype = V.f(convertView, R.id.tv_billtype);
				vh.tv_state = V.f(convertView, R.id.tv_state);
				vh.tv_address = V.f(convertView, R.id.tv_address);
				vh.tv_team = V.f(convertView, R.id.tv_team);
				vh.ll_next = V.f(convertView, R.id.ll_next);
				vh.tv_fee = V.f(convertView, R.id.tv_fee);
				vh.btn_pay = V.f(convertView, R.id.btn_pay);
				vh.ll_second = V.f(convertView, R.id.ll_second);
				vh.tv_date1 = V.f(convertView, R.id.tv_date1);
				vh.tv_boxtype1 = V.f(convertView, R.id.tv_boxtype1);
				vh.tv_billtype1 = V.f(convertView, R.id.tv_billtype1);
				vh.tv_state1 = V.f(convertView, R.id.tv_state1);
				vh.tv_address1 = V.f(convertView, R.id.tv_address1);
				vh.tv_team1 = V.f(convertView, R.id.tv_team1);
				vh.ll_next1 = V.f(convertView, R.id.ll_next1);
				vh.tv_fee1 = V.f(convertView, R.id.tv_fee1);
				vh.btn_pay1 = V.f(convertView, R.id.btn_pay1);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			List<DispFee> dispFees = dispFeeList.get(position);
			// The first record of the row fills the upper half of the item layout.
			vh.tv_date.setText(dispFees.get(0).getAppointDate());
			vh.tv_boxtype.setText(dispFees.get(0).getContainerType());
			vh.tv_billtype.setText(dispFees.get(0).getCustomsMode());
			vh.tv_state.setText(dispFees.get(0).getFeeStatus());
			vh.tv_address.setText(dispFees.get(0).getAddress());
			vh.tv_team.setText(dispFees.get(0).getTeamAndDispatcher());
			vh.tv_fee.setText("¥"+dispFees.get(0).getFee());
			// Captured as final for the click listeners below. They are set again on every bind,
			// so a recycled view always opens the row it currently shows.
			final String dispCode = dispFees.get(0).getDispCode();
			// The pay button appears only when the status text equals 已发送. getFeeStatus must not
			// be null here.
			if(dispFees.get(0).getFeeStatus().equals("已发送")){
				vh.btn_pay.setVisibility(View.VISIBLE);
				vh.btn_pay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(curAct,FeeListActivity.class);
						intent.putExtra("DispCode", dispCode);
						intent.putExtra("TYPE", 2);
						// Request code 0; onActivityResult looks only at the result code.
						curAct.startActivityForResult(intent, 0);
					}
				});
			}else{
				vh.btn_pay.setVisibility(View.GONE);
			}
			vh.ll_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(curAct,FeeListActivity.class);
					intent.putExtra("DispCode", dispCode);
					intent.putExtra("TYPE", 2);
					curAct.startActivityForResult(intent, 0);
				}
			});
			// One record hides the lower half. Records after the second are never shown.
			if(dispFees.size()==1){
				vh.ll_second.setVisibility(View.GONE);
			}else{
				vh.ll_second.setVisibility(View.VISIBLE);
				vh.tv_date1.setText(dispFees.get(1).getAppointDate());
				vh.tv_boxtype1.setText(dispFees.get(1).getContainerType());
				vh.tv_billtype1.setText(dispFees.get(1).getCustomsMode());
				vh.tv_state1.setText(dispFees.get(1).getFeeStatus());
				vh.tv_address1.setText(dispFees.get(1).getAddress());
				vh.tv_team1.setText(dispFees.get(1).getTeamAndDispatcher());
				vh.tv_fee1.setText("¥"+dispFees.get(1).getFee());
				final String dispCode1 = dispFees.get(1).getDispCode();
				if(dispFees.get(1).getFeeStatus().equals("已发送")){
					vh.btn_pay1.setVisibility(View.VISIBLE);
					vh.btn_pay1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(curAct,FeeListActivity.class);
							intent.putExtra("DispCode", dispCode1);
							intent.putExtra("TYPE", 2);
							curAct.startActivityForResult(intent, 0);
						}
					});
				}else{
					vh.btn_pay1.setVisibility(View.GONE);
				}
				vh.ll_next1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(curAct,FeeListActivity.class);
						intent.putExtra("DispCode", dispCode1);
						intent.putExtra("TYPE", 2);
						curAct.startActivityForResult(intent, 0);
					}
				});
			}
			return convertView;
		}
		
	}
	
	private class ViewHolder {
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
	
	/**
	 * Created during field initialisation on the main thread, so every case below runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: {
				// request the current page
				getBillList(mPageIndex,mPageSize);
				break;
			}
			case 0: {
				// page loaded
				mProgressBar.hide();
				// Case 0 is posted by getBillList's success listener with the parsed page.
				List<List<DispFee>> feeList = (List<List<DispFee>>) msg.obj;
				if(!mLoadMore){
					mDispFeeList.clear();
				}
				// With pageSize 20, a page of 20 rows enables pull-to-load, while a page of 7 rows
				// disables it.
				if(feeList.size()<mPageSize){
					lv_billlist.setPullLoadEnable(false);
				}else{
					lv_billlist.setPullLoadEnable(true);
				}
				mDispFeeList.addAll(feeList);
				mAdapter.notifyDataSetChanged();
				break;
			}
			// Posted by processFee on success. It finds the first row containing the dispatch
			// code, sets every fee in that row to 未付款, and stops searching.
			case 2: {
				// fee processed: mark the whole group containing the dispatch as unpaid
				CommonUtils.show(curAct, "操作成功！");
				String dispCode = (String) msg.obj;
				int listCount = mDispFeeList.size();
				for(int i=0;i<listCount;i++){
					List<DispFee> dispFees = mDispFeeList.get(i);
					boolean isFound = false;
					for(DispFee dispFee : dispFees){
						if(dispFee.getDispCode().equals(dispCode)){
							isFound = true;
							dispFee.setFeeStatus("未付款");
						}
					}
					if(isFound){
						for(DispFee dispFee : dispFees){
							dispFee.setFeeStatus("未付款");
						}
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
			case 1: {
				// server returned an error; arg1 tells which request failed
				int errWhat = msg.arg1;
				// arg1 1 comes from processFee and 2 from getBillList; other values show nothing.
				// A null msg.obj falls back to the default text.
				if(errWhat==1
						|| errWhat == 2){
					String errMsg = "服务器错误，请稍后再试";
					if(msg.obj!=null){
						errMsg = msg.obj.toString();
					}
					CommonUtils.show(FeeConfirmListActivity.this, errMsg);
				}
				break;
			}
			default:
				break;
			}
		}
		
	};

	/**
	 * Runs on both success and failure so the pull indicators never stay spinning. The timestamp
	 * feeds the next onPreRefresh.
	 */
	private void onLoad() {
		lv_billlist.stopRefresh();
		lv_billlist.stopLoadMore();
		mLastTimeMillis = System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_lefttop){
			onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().currentActivityName = "";
		// Drops callbacks still queued for this screen, so they do not touch views after
		// destruction.
		App.gRequestQueue.cancelAll(TAG);
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().currentActivityName = TAG;
		// Reloads only for EVT_FEE_CHANGED. The field is cleared either way, so one event causes
		// at most one refresh.
		if(!StringUtils.isBlank(mEvtCode)){
			if(mEvtCode.equals("EVT_FEE_CHANGED")){
				onRefresh();
			}
		}
		this.mEvtCode = "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10 triggers a reload. onPreRefresh updates the header's last-refresh
		// time first.
		if(resultCode==10){
			onPreRefresh();
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// Clearing mLoadMore makes handler case 0 replace the list instead of appending to it.
		mLoadMore = false;
		mPageIndex = 1;
		mHandler.obtainMessage(10).sendToTarget();
	}

	@Override
	public void onPreRefresh() {
		PrettyTime prettyTime = new PrettyTime();
		String lastTimeStr = prettyTime.format(new Date(mLastTimeMillis));
		lv_billlist.setRefreshTime(lastTimeStr);
	}

	@Override
	public void onLoadMore() {
		// Increments before the request; each failure path in getBillList decrements again while
		// mLoadMore is true.
		mLoadMore = true;
		mPageIndex++;
		mHandler.obtainMessage(10).sendToTarget();
	}
	
}
