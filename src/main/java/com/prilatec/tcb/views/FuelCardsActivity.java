/*
 * Shows the user's fuel cards as swipeable pages and lets them open a card's spending list or a
 * gas-station map for the selected card. postGetFuelCards fetches the cards from the server when a
 * network is available, or otherwise from the offline cache. It reports every outcome to the
 * handler, as message 0 with a FuelCardsBean or as message 1 for failure. The handler replaces the
 * shared fuelCardList and refreshes the pager. fuelCardId tracks the visible card so the address
 * click can pass it on.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.common.widget.viewpagerindicator.CirclePageIndicator;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.FuelCardsBean;
import com.prilatec.tcb.bean.FuelCardsBean.FuelCard;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;
import com.prilatec.tcb.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelCardsActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = FuelCardsActivity.class.getSimpleName();
	private Activity act;

	private PagerAdapter adapter;
	private List<FuelCard>fuelCardList;
	private MyViewPager pager;
	private CirclePageIndicator indicator;
	private ViewHolder vh;
	private TextView tv_addr,tv_team;
	private String fuelCardId;
	/**
	 * Every result ends up here, so list and adapter changes happen on the main thread that
	 * created the handler. The progress dialog is dismissed first for every message type, and a
	 * value other than 0 or 1 shows a server-error notice.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
			switch (msg.what) {
			case 0:
				FuelCardsBean fuelCardsBean = (FuelCardsBean) msg.obj;
				// Clearing and refilling keeps the same list object, which the adapter reads
				// directly.
				fuelCardList.clear();
				fuelCardList.addAll(fuelCardsBean.data.list);
				// The pager shows the first page after a refresh, so the selection resets to card
				// 0. If the list is empty, the previous Id is kept.
				if(fuelCardList.size()>0)
					fuelCardId = fuelCardList.get(0).Id;
				adapter. notifyDataSetChanged(); 
				break;
			case 1:
				if (mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				CommonUtils.show(act, "获取数据失败，请重试!");
				break;
			default:
				CommonUtils.show(act, "服务器异常，请重试！");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuelcards);
		act = this;
		initActionBar();
		initView();
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);
		tv_addr.setOnClickListener(this);
		tv_team.setOnClickListener(this);
		postGetFuelCards();
	}
	private void initView() {
		// The Id stays empty until data arrives, so an address click before loading passes an
		// empty Id.
		fuelCardId ="";
		tv_title.setText("加油卡");
		fuelCardList = new ArrayList<FuelCard>();
		pager = V.f(act, R.id.fuelcard_pager);
		indicator = V.f(act, R.id.fuelcard_indicator);
		tv_addr = V.f(act, R.id.tv_addr);
		tv_team = V.f(act, R.id.tv_team);
		adapter = new MypagerAdapter();
		pager.setAdapter(adapter);
		indicator.setVisibility(View.VISIBLE);
		indicator.setViewPager(pager);
		indicator.setSnap(true);
		// Page changes are observed through the indicator, which is attached to the pager just
		// above.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {  
				 // This keeps fuelCardId in step with the page the user has swiped to.
				 fuelCardId = fuelCardList.get(position).Id;
			} 
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
			} 
			@Override
			public void onPageScrollStateChanged(int state) { 
			}
		});		
	}
	public void postGetFuelCards() {
		mProgressBar.show();
		final JSONObject jo = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			 
			// The request text is {"cmd":"GetFuelCards","data":{}}.
			jo.put("cmd", "GetFuelCards");
			jo.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// The MD5 of the request text is the cache key. The online success path writes under the
		// same key that the offline path later reads.
		final String md5Str = SysUtils.string2MD5(jo.toString());
		// The offline path runs synchronously on the calling thread but still reports through the
		// handler, so both paths update the UI the same way.
		if (!NetworkUtils.isNetworkAvailable(act)) {
			try {
				List<OfflineCaching> list = DBManager.getOCList(md5Str);
				// Only the first cached row is used, and an empty result counts as a failure.
				if (list.size() > 0) { 
					FuelCardsBean fuelCardsBean = JSON.parseObject(list.get(0).getJson(), FuelCardsBean.class);
					Message msg = hander.obtainMessage();
					msg.what = 0;
					msg.obj = fuelCardsBean;
					hander.sendMessage(msg);
				} else {
					hander.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				hander.sendEmptyMessage(1);
			}
		} else { 
			JsonObjectRequest jr = NetworkUtils.newJsonRequestFuel(
					jo.toString(),
					new Listener<JSONObject>() { 
						@Override
						public void onResponse(JSONObject response) {
							Log.e(TAG, response.toString());
							int ret;
							try {
								// A missing or non-integer ret is treated as 1, which means
								// failure.
								ret = response.getInt("ret");
							} catch (JSONException e) {
								e.printStackTrace();
								ret = 1;
							}
							// Only ret 0 responses are cached, so an error reply never replaces a
							// good cached copy.
							if (ret == 0) {
								DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
								FuelCardsBean fuelCardsBean = JSON.parseObject(response.toString(),FuelCardsBean.class);
								Message msg = hander.obtainMessage();
								msg.what = 0;
								msg.obj = fuelCardsBean;
								hander.sendMessage(msg);
							} else {
								hander.sendEmptyMessage(1);
							}
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hander.sendEmptyMessage(1);
						}
					});
			// The timeout is 10 seconds with one retry, giving at most two attempts.
			jr.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
					1,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// The tag lets onDestroy cancel this request.
			jr.setTag(TAG);
			App.gRequestQueue.add(jr);
		}
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		// Opens the map with fixed coordinates and the Id of the currently selected card.
		case R.id.tv_addr: 
			Bundle bund = new Bundle();
			bund.putDouble("lat", 31.244423);
			bund.putDouble("lng", 121.5088);
			bund.putString("Id", fuelCardId); 
			Intent intent = new Intent(act, GasStationMapActivity.class).putExtras(bund);
			intent.putExtras(bund);
			startActivity(intent);
			break;	 
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Volley does not deliver responses for cancelled requests, so no handler messages arrive
		// from them after the activity is gone.
		App.gRequestQueue.cancelAll(TAG);
	}

	/**
	 * The page count is always the current size of fuelCardList.
	 */
	private class MypagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return fuelCardList.size();
		}
 
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is reported as gone, so the pager destroys and rebuilds all pages
			// whenever the data changes.
			return POSITION_NONE;  // 使notifyDataSetChanged ()有效   
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each page gets a fresh holder, and the vh field keeps only the most recently built
			// one.
			vh = new ViewHolder();   
			View view = getLayoutInflater().inflate(R.layout.item_fuelcard, null);
			vh.tv_carno = V.f(view, R.id.tv_carno);
			vh.tv_fuelcard = V.f(view,
					R.id.tv_fuelcard);
			vh.tv_fuelcardno = V.f(view,
					R.id.tv_fuelcardno);
			vh.tv_balance = V.f(view,
					R.id.tv_balance);
			vh.tv_invalidmoney = V.f(view,
					R.id.tv_invalidmoney);
			vh.tv_fuelcarddetail = V.f(view,
					R.id.tv_fuelcarddetail);  
			vh.tv_team = V.f(view,
					R.id.tv_team);
			// The fields are filled only when data exists. Pages are requested only when getCount
			// is above zero.
			if (fuelCardList.size() > 0) { 
				vh.tv_carno.setText("车牌号   " + fuelCardList.get(position).CarNo);
				vh.tv_fuelcard.setText(fuelCardList.get(position).FuelCard);
				vh.tv_fuelcardno.setText(fuelCardList.get(position).FuelCardNo);
				vh.tv_balance.setText(fuelCardList.get(position).Balance); 
				vh.tv_invalidmoney.setText("待圈存:"
						+ fuelCardList.get(position).InvalidMoney); 
				vh.tv_team.setText(fuelCardList.get(position).Team);
				// The final position is captured, so each page's button opens the spending list
				// for its own card.
				vh.tv_fuelcarddetail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(act, ConsumptionListActivity.class);
						i.putExtra("Id",fuelCardList.get(position).Id);
						startActivity(i);
					}
				});
			}
			container.addView(view);
			return view;

		}

	}

	/**
	 * Holds the text views of one card page.
	 */
	public class ViewHolder {
		public TextView tv_carno, tv_fuelcard, tv_fuelcardno, tv_balance,
				tv_fuelcarddetail, tv_invalidmoney, tv_team;   
	}

 
}
