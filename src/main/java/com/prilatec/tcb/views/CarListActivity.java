/*
 * Shows the user's vehicles as a list fetched from the server with the "GetTruckList" command, and
 * lets the user add, open or delete a vehicle. Each network reply is turned into a message on the
 * handler, which fills carList and rebuilds the adapter on the main thread. Tapping a row opens
 * AddCarActivity to edit, the add button opens it to create, and a long press confirms and sends
 * "DeleteTruckInfo" before reloading. The list is fetched in onCreate, again on every onResume and
 * after a pull-down refresh.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CarListBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CarListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemLongClickListener{
	private static final String TAG = CarListActivity.class.getSimpleName();
	private TextView title, change;
	private ImageView back;
	private Button addCar;
	private XListView carListView;
	private MyBaseAdapter adapter;
	private Activity act;
	/**
	 * One holder field shared by every getView call; it only holds the holder of the row being
	 * bound at that moment.
	 */
	private ViewHolder vh;
	/**
	 * Text shown as the refresh time until the first pull-down refresh finishes; carId keeps the
	 * vehicle picked by a long press for the confirm dialog's callback.
	 */
	private String lastTime = "很久之前", carId;
	/**
	 * Nothing here changes it, so each loaded list replaces the old one in the case 0 branch.
	 */
	private int currPage = 1;
	private CarListBean carListBean;
	private List<CarListBean.CarInfo> carList = new ArrayList<CarListBean.CarInfo>();
	private boolean isFisrst = true;
	
	/**
	 * Every network result comes through here on the main thread. The progress dialog is dismissed
	 * before the switch. Codes: 0 list loaded, 1 server error text, 2 connection failure, 3 delete
	 * result text and a reload, 4 empty list.
	 */
	private Handler hander = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			// Shows the time of the previous refresh, which onLoad keeps in lastTime.
			carListView.setRefreshTime(lastTime);
			mProgressBar.dismiss();
			switch (msg.what) {
			case 0:
				carListBean = (CarListBean) msg.obj;
				// With currPage fixed at 1, a load such as 3 cars after 5 cars clears first and
				// ends with 3, not 8.
				if(currPage == 1 && carList.size() > 0 ){
					carList.clear();
				}
				for(int i = 0; i < carListBean.data.list.size(); i++){
					carList.add(carListBean.data.list.get(i));
				}
				// A new adapter is set on every load, so the list view redraws from carList as it
				// is now.
				adapter = new MyBaseAdapter();
				carListView.setAdapter(adapter);;
				carListView.setDividerHeight(0);
				adapter.notifyDataSetChanged();
				break;
				
			case 1:
				CommonUtils.show(act, (String) msg.obj);
				break;
				
			case 2:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
				
			case 3:	
				CommonUtils.show(act, (String) msg.obj);
				// The reload starts only now, so the dismiss above does not close its progress.
				getCarList();
				break;
				
			case 4:
				carList.clear();
				adapter = new MyBaseAdapter();
				carListView.setAdapter(adapter);;
				carListView.setDividerHeight(0);
				adapter.notifyDataSetChanged();
				CommonUtils.show(act, "数据为空！");
				break;
				
			default:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_team);
		act = this;
		initView();
		// onResume also fetches, so a fresh start queues the request twice.
		getCarList();
		addCar.setOnClickListener(this);
		back.setOnClickListener(this);
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CarListActivity.this, AddCarActivity.class);
				// The list positions are one ahead of carList: a tap on position 1 opens
				// carList.get(0).
				intent.putExtra("ID", carList.get(position-1).ID);
				intent.putExtra("CARTTYPE", carList.get(position-1).CartType);
				// TYPE 0 with an ID opens an existing vehicle; the add dialog sends TYPE 1 and no
				// ID.
				intent.putExtra("TYPE", 0);
				startActivity(intent);
			}
		});
		carListView.setOnItemLongClickListener(this);
		carListView.setPullLoadEnable(false);
		carListView.setPullRefreshEnable(true);
		carListView.setXListViewListener(new XListView.IXListViewListener() {
			// 下拉刷新
			@Override
			public void onRefresh() {
				// After 2 s the request is queued and onLoad stops the refresh indicator at once,
				// before the reply arrives.
				hander.postDelayed(new Runnable() {
					@Override
					public void run() {
						getCarList();
						onLoad(carListView);
					}
				}, 2000);
			}

			// 加载更多
			@Override
			public void onLoadMore() {
				hander.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 2000);
			}

			@Override
			public void onPreRefresh() {
			}
		});
	}
	
	private void initView(){
		title = (TextView) findViewById(R.id.tv_titletext);
		title.setText("我的车队");
		carListView = (XListView) findViewById(R.id.lv_mycarlist);
		back = (ImageView) findViewById(R.id.iv_lefttop);
		addCar = (Button) findViewById(R.id.btn_addcar);
		change = (TextView) findViewById(R.id.tv_change);
	}
	
	/**
	 * Shows the progress dialog and queues one request; the handler dismisses it when the reply,
	 * or the failure, is handled.
	 */
	public void getCarList(){
		mProgressBar.show();
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("cmd", "GetTruckList");
			JSONObject params = new JSONObject();
			// Always asks for page 1 with up to 1000 entries, sent as strings, so the whole fleet
			// comes in one reply.
			params.put("pageIndex", "1");
			params.put("pageSize", "1000");
			jsonData.put("data", params);
			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonData.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					carListBean = JSON.parseObject(response.toString(), CarListBean.class);
					// ret 0 hands the parsed bean to code 0; any other value sends the server's
					// msg text to code 1.
					if (carListBean.ret == 0) {
						Message m = hander.obtainMessage();
						m.obj = carListBean;
						m.what = 0;
						hander.sendMessage(m);
					} else {
						Message m = hander.obtainMessage();
						m.what = 1;
						m.obj = carListBean.msg;
						hander.sendMessage(m);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The handler dismisses the dialog again for code 2.
					mProgressBar.dismiss();
					hander.sendEmptyMessage(2);
				}
			});
			// Volley waits 10 s, then retries once; a backoff multiplier of 1.0 keeps the second
			// wait at 10 s too.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
			// The tag lets onDestroy cancel every request this screen queued.
			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_addcar:
			new MaterialDialog.Builder(act)
			.title("提示")
			.content("请选择要添加的车型")
			.positiveText("吨车")
			.neutralText("柜车")
			.negativeText("取消")
			.positiveColorRes(R.color.blue)
			.neutralColorRes(R.color.blue)
			.negativeColorRes(R.color.blue)
			.onAny(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// The button is matched by the enum constant's name: positive adds cart type
					// "1", neutral adds cart type "2".
					if ("POSITIVE".equals(which.name())) {
						Intent intent = new Intent(CarListActivity.this, AddCarActivity.class);
						intent.putExtra("TYPE", 1);
						intent.putExtra("CARTTYPE", "1");
						startActivity(intent);
						dialog.dismiss();
					} else if ("NEUTRAL".equals(which.name())) { 
						Intent intent = new Intent(CarListActivity.this, AddCarActivity.class);
						intent.putExtra("TYPE", 1);
						intent.putExtra("CARTTYPE", "2");
						startActivity(intent);
						dialog.dismiss();
					} else if ("NEGATIVE".equals(which.name())){
						dialog.dismiss();
					}
				}
			}).show();
			break;
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Reads carList directly, so callers change carList and then notify or replace the adapter.
	 */
	class MyBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return carList.size();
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
			// A recycled row keeps its holder in the view tag, so only new rows are inflated and
			// looked up.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_personinfro_carlist, null);
				vh.carNO = (TextView) convertView.findViewById(R.id.tv_carNO);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.carNO.setText(carList.get(position).CartNo);
			return convertView;
		}
		
	}
	
	private class ViewHolder{
		TextView carNO;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The same one-position shift as a tap applies: the row at position 1 deletes
		// carList.get(0).
		carId = carList.get(position-1).ID;
		new MaterialDialog.Builder(act)
		.title("警告")
		.content("确定删除此车辆吗？")
		.positiveText("确定")
		.negativeText("取消")
		.positiveColorRes(R.color.blue)
		.negativeColorRes(R.color.blue)
		.onAny(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				if ("POSITIVE".equals(which.name())) {
					mProgressBar.show();
					try {
						JSONObject jsonData = new JSONObject();
						jsonData.put("cmd", "DeleteTruckInfo");
						JSONObject params = new JSONObject();
						// The delete request carries only the vehicle ID stored by the long press.
						params.put("id", carId);
						jsonData.put("data", params);
						JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonData.toString(), new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								CommResponse cr = JSON.parseObject(response.toString(), CommResponse.class);
								Message m = hander.obtainMessage();
								m.obj = cr.getMsg();
								m.what = 3;
								hander.sendMessage(m);
								// After a delete code 3 shows the server's message whatever the
								// outcome, and fetches the list again.
								adapter.notifyDataSetChanged();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mProgressBar.dismiss();
								hander.sendEmptyMessage(2);
							}
						});
						jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
						jsonRequest.setTag(TAG);
						App.gRequestQueue.add(jsonRequest);
					} catch (Exception e) {
						mProgressBar.dismiss();
						e.printStackTrace();
					}
				} else if ("NEGATIVE".equals(which.name())) {
					mProgressBar.dismiss();
				}
			}
		}).show();
		// Returning true consumes the long press, so the item click listener does not also open
		// the vehicle.
		return true;
	}
	
	/**
	 * 停止刷新加载
	 */
	private void onLoad(XListView xlv) {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		// Shows the old value, then stores now, so each refresh displays when the previous one
		// finished.
		xlv.setRefreshTime(lastTime);
		lastTime = new Date().toLocaleString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back, such as after AddCarActivity closes, so additions
		// and edits show up.
		getCarList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending requests and a pending refresh, so nothing reaches the handler or the
		// queue after the screen is destroyed.
		hander.removeCallbacksAndMessages(null);
		App.gRequestQueue.cancelAll(TAG);
	}
}
