/*
 * Shows one grab order's detail and lets the user grab it with an optional 50 or 100 discount.
 * onCreate reads the order code from the launching intent, wires the views, then posts a message
 * to mHandler, which checks connectivity before loadDetail sends a GrabDetail request through the
 * shared Volley queue. The response goes through parseDetail into mGrabDetail, and updateData
 * copies its first one or two items onto the screen. Tapping the grab button calls grabBill, which
 * posts GrabBill with the chosen discount and, on ret 0, returns result code 1 and closes.
 * Requests tagged TAG are cancelled in onDestroy.
 */
package com.prilatec.tcb.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.GrabDetailModel;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.widget.RotateTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used as the Volley request tag, so onDestroy can cancel every request this screen started.
	 */
	private static final String TAG = GrabDetailActivity.class.getSimpleName();

	/**
	 * The plain-named views show item 0 of the detail; the names ending in 1, plus tvYard11 and
	 * tvYard12, show item 1 inside llBoxInfo1.
	 */
	TextView tvContainerInfo, tvAddress, tvTime, tvYard1, tvYard11, tvYard2,
			tvYard12, tvTotalCosts, tvContainerInfo1, tvAddress1, tvTime1;
	LinearLayout llBoxInfo1;
	RotateTextView rtDispatchType, rtDispatchType1;

	/**
	 * Taken from the intent extra "GrabCode" and sent as is in both requests; it is null when the
	 * extra is absent.
	 */
	private String mGrabCode;// 订单号

	private CheckBox cb_subtract50, cb_subtract100;// 减 50 or 100
	private TextView tv_grab;// 抢  

	/**
	 * One listener is shared by both discount boxes, so it tells them apart by view id.
	 */
	private CompoundButton.OnCheckedChangeListener rbListener;

	private final int MSG_LOAD_GRABDETAIL = 0;

	/**
	 * Filled in place by parseDetail and never replaced, so updateData always reads the same
	 * instance.
	 */
	private GrabDetailModel mGrabDetail = new GrabDetailModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grabdetail);

		// mGrabCode must be set before the load message is posted, because loadDetail reads it.
		mGrabCode = this.getIntent().getStringExtra("GrabCode");
		initViews();

		// Loading goes through the handler so the connectivity check in handleMessage runs before
		// any request; the message runs after onCreate returns.
		mHandler.obtainMessage(MSG_LOAD_GRABDETAIL).sendToTarget();
	}

	private void initViews() {
		initActionBar();
		tv_title.setText(R.string.grab_title);

		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);

		tvContainerInfo = (TextView) findViewById(R.id.tv_containerinfo);
		rtDispatchType = (RotateTextView) findViewById(R.id.rt_dispatchtype);
		tvYard1 = (TextView) findViewById(R.id.tv_yard1);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvYard2 = (TextView) findViewById(R.id.tv_yard2);

		llBoxInfo1 = (LinearLayout) findViewById(R.id.ll_boxinfo1);
		tvContainerInfo1 = (TextView) findViewById(R.id.tv_containerinfo1);
		rtDispatchType1 = (RotateTextView) findViewById(R.id.rt_dispatchtype1);
		tvYard11 = (TextView) findViewById(R.id.tv_yard11);
		tvAddress1 = (TextView) findViewById(R.id.tv_address1);
		tvTime1 = (TextView) findViewById(R.id.tv_time1);
		tvYard12 = (TextView) findViewById(R.id.tv_yard12);

		tvTotalCosts = (TextView) findViewById(R.id.tv_totalcosts);

		// Makes the two boxes act as a radio pair that can also be fully cleared. Checking one box
		// unchecks the other, which calls this listener again with checked false and turns that
		// box grey. Example: 50 is checked and the user checks 100, so 100 turns orange, then 50
		// is unchecked and turns grey.
		rbListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean checked) {
				if (checked) {
					compoundButton.setTextColor(getResources().getColor(
							R.color.common_orange_color));
				} else {
					compoundButton.setTextColor(getResources().getColor(
							R.color.grey));
				}

				if (checked) {
					// Any box id other than the 50 box is treated as the 100 box.
					if (compoundButton.getId() == R.id.rb_subtract50) {
						cb_subtract100.setChecked(false);
					} else {
						cb_subtract50.setChecked(false);
					}
				}
			}
		};

		cb_subtract50 = (CheckBox) findViewById(R.id.rb_subtract50);
		cb_subtract100 = (CheckBox) findViewById(R.id.rb_subtract100);
		cb_subtract50.setOnCheckedChangeListener(rbListener);
		cb_subtract100.setOnCheckedChangeListener(rbListener);

		tv_grab = (TextView) findViewById(R.id.tv_grab);
		tv_grab.setOnClickListener(this);

	}

	private void updateData() {
		// Shows at most the first two items; an empty item list returns early and leaves the
		// screen unchanged.
		List<GrabDetailModel.GrabDetailItem> listItems = mGrabDetail.getItems();

		if (listItems.size() <= 0)
			return;

		GrabDetailModel.GrabDetailItem item = listItems.get(0);
		tvContainerInfo.setText(item.getBaseInfoString());

		// Labels depend on two flags. Dispatch type 0 reads 装货 and any other value 送货. Business
		// type 0 labels the places with 提箱 and 还箱, and any other value with warehouse labels.
		// Example: dispatch 1 and business 1 give 出仓, 施封 and 送货.
		if (item.getDispatchType() == 0) {// 装货
			rtDispatchType.setText("装货");
			if (item.getBusinessType() == 0) {
				tvYard1.setText("提箱：" + item.getGetConPlace());
				tvAddress.setText("装货" + item.getAddress());
				tvYard2.setText("还箱：" + item.getReturnConPlace());
			} else {
				tvYard1.setText("装货：" + item.getGetConPlace());
				tvAddress.setText("施封：" + item.getAddress());
				tvYard2.setText("入仓：" + item.getReturnConPlace());
			}

		} else {
			rtDispatchType.setText("送货");
			if (item.getBusinessType() == 0) {
				tvYard1.setText("提箱：" + item.getGetConPlace());
				tvAddress.setText("送货：" + item.getAddress());
				tvYard2.setText("还箱：" + item.getReturnConPlace());
			} else {
				tvYard1.setText("出仓：" + item.getGetConPlace());
				tvAddress.setText("施封：" + item.getAddress());
				tvYard2.setText("送货：" + item.getReturnConPlace());
			}
		}

		tvTime.setText(item.getAppointDate());

		// The second block is made visible only when there are at least two items; items from the
		// third on are not shown.
		if (listItems.size() > 1) {// 2盒订单
			llBoxInfo1.setVisibility(View.VISIBLE);
			GrabDetailModel.GrabDetailItem item1 = listItems.get(1);
			tvContainerInfo1.setText(item1.getBaseInfoString());

			if (item1.getDispatchType() == 0) {// 装货
				rtDispatchType1.setText("装货");
				if (item1.getBusinessType() == 0) {
					tvYard11.setText("提箱：" + item1.getGetConPlace());
					tvAddress1.setText("装货" + item1.getAddress());
					tvYard12.setText("还箱：" + item1.getReturnConPlace());
				} else {
					tvYard11.setText("装货：" + item1.getGetConPlace());
					tvAddress1.setText("施封：" + item1.getAddress());
					tvYard12.setText("入仓：" + item1.getReturnConPlace());
				}

			} else {
				rtDispatchType1.setText("送货");
				if (item1.getBusinessType() == 0) {
					tvYard11.setText("提箱：" + item1.getGetConPlace());
					tvAddress1.setText("送货：" + item1.getAddress());
					tvYard12.setText("还箱：" + item1.getReturnConPlace());
				} else {
					tvYard11.setText("出仓：" + item1.getGetConPlace());
					tvAddress1.setText("施封：" + item1.getAddress());
					tvYard12.setText("送货：" + item1.getReturnConPlace());
				}
			}

			tvTime1.setText(item1.getAppointDate());

		} else {
			llBoxInfo1.setVisibility(View.GONE);
		}

		// The total comes from the detail model's price, not from either item.
		tvTotalCosts.setText(mGrabDetail.getPrice());

		// Grab status is read from the first item only. For a grabbed order the stored grab price
		// is cast to int: 50 or 100 checks the matching box, which also recolours it through
		// rbListener, and any other value leaves both boxes as they were. Both boxes are then
		// locked.
		if (item.getGrabStatus() == 0) {// 可抢单
			tv_grab.setEnabled(true);
		} else {// 已抢单
			tv_grab.setEnabled(false);
			// 判断优惠金额
			int discount = (int) mGrabDetail.getGrabPrice();
			if (discount == 50)
				cb_subtract50.setChecked(true);
			else if (discount == 100)
				cb_subtract100.setChecked(true);

			cb_subtract50.setEnabled(false);
			cb_subtract100.setEnabled(false);
		}
	}

	/**
	 * 解析加载的详情数据
	 * 
	 * @param obj
	 * @return 0 - Success else - Failed
	 */
	private int parseDetail(JSONObject obj) {
		// Return codes: 2 for a null response, the server's nonzero ret passed through, 1 when
		// reading ret or data throws, and 0 after mGrabDetail.parse. The caller treats any nonzero
		// code as a failure.
		if (obj == null) {
			return 2;
		}

		int retCode = 0;

		try {

			retCode = obj.getInt("ret");

			if (retCode != 0) {
				return retCode;
			}

			JSONObject jObj = obj.getJSONObject("data");
			if (jObj == null) {
				return 1;
			}

			mGrabDetail.parse(jObj);

		} catch (JSONException e) {
			e.printStackTrace();
			retCode = 1;
		}

		return retCode;
	}

	private void loadDetail() {
		// The progress bar is dismissed in both Volley callbacks. A network error is only logged,
		// while a bad response also shows a toast.
		mProgressBar.show();

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GrabDetail");

			JSONObject data = new JSONObject();
			data.put("GrabCode", mGrabCode);

			json.put("data", data);
			// The request body has the form {"cmd":"GrabDetail","data":{"GrabCode":code}}.
			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							int retCode = parseDetail(response);

							if (retCode == 0) {
								// updateData runs only when parsing returned 0, so a failed load
								// leaves the previous screen content in place.
								updateData();
							} else {
								CommonUtils.show(GrabDetailActivity.this,
										"数据加载失败");
							}
							mProgressBar.dismiss();
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							mProgressBar.dismiss();
						}
					});

			// The tag lets onDestroy cancel the request, so that its callbacks are not delivered
			// after the screen is gone.
			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.hide();
		}

	}

	/**
	 * 功能描述: 抢单
	 */
	private void grabBill() {
		mProgressBar.show();

		// The discount starts at "0". The 100 box is checked last, so it would win if both were
		// checked, although rbListener keeps at most one checked. Example: only 50 checked sends
		// "50".
		String discount = "0";
		if (cb_subtract50.isChecked()) {// 是否优惠
			discount = "50";
		}
		if (cb_subtract100.isChecked()) {
			discount = "100";
		}

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GrabBill");

			JSONObject data = new JSONObject();
			data.put("grabCode", mGrabCode);
			data.put("price", discount + "");

			json.put("data", data);

			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mProgressBar.dismiss();
							// The response is parsed again with fastjson into CommResponse, and
							// only its ret field is checked.
							CommResponse resp = JSON.parseObject(
									response.toString(), CommResponse.class);
							if (resp.getRet() == 0) {
								CommonUtils.show(GrabDetailActivity.this,
										"抢单成功");
								// Result code 1 is what GrabListActivity.onActivityResult checks
								// before it refreshes its list.
								GrabDetailActivity.this.setResult(1);
								GrabDetailActivity.this.finish();
							} else {
								CommonUtils.show(GrabDetailActivity.this,
										"抢单失败");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mProgressBar.dismiss();
							if (error != null)
								error.printStackTrace();
							CommonUtils.show(GrabDetailActivity.this, "抢单失败");
						}
					});

			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		// The back icon closes the screen and the grab button submits the grab; other ids are
		// ignored.
		switch (view.getId()) {
		case R.id.iv_lefttop:
			GrabDetailActivity.this.finish();
			break;

		case R.id.tv_grab:
			grabBill();
			break;
		}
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

	/**
	 * MSG_LOAD_GRABDETAIL is the only message handled. When the device is offline it shows the
	 * network-invalid string and sends no request.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_GRABDETAIL:
				if (!NetworkUtils.isNetworkAvailable(GrabDetailActivity.this)) {
					CommonUtils.show(GrabDetailActivity.this, getResources()
							.getString(R.string.string_network_invalid));
				} else {
					loadDetail();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

}
