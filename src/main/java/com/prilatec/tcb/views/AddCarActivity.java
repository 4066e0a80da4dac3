/*
 * Shows a form for a single vehicle and sends it to the server, either creating a new record or
 * editing an existing one. onCreate reads the launch extras, picks which input block is visible
 * and, when editing, requests the stored record with postGetTruckInfo. onClick toggles the on/off
 * flags and city flags, and on submit it validates the inputs, fills the shared mapParams object
 * and calls postSaveTruck. Both network calls post their outcome to the handler. The handler
 * updates the views, dismisses the progress bar and closes the screen after a successful save.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CarInfoBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = AddCarActivity.class.getSimpleName();

	private Activity act;
	private TextView title;
	private ImageView back;
	private EditText carNo, mali, weight, size1, size2, size3, fangshu, zzl;
	private ImageView wb, gyk, driverbook, gps;
	/**
	 * Each flag mirrors one image toggle. It starts false, flips on every tap, is set true when a
	 * loaded record says so, and is sent as the string "true" or "false" on save.
	 */
	private boolean wbStatus, gykStatus, driverbookStatus, gpsStatus;
	private TextView zz, zh, jm, dw;
	/**
	 * Flags for the four city labels. On save they are joined into the PlaceOfremark string, and
	 * on load they are restored by splitting that string.
	 */
	private boolean zzStatus, zhStatus, jmStatus, dwStatus;
	private Button submit;
	private LinearLayout duncheLayout, guicheLayout;
	/**
	 * 0 means an existing record is being edited, and is also the value when the extra is missing.
	 * 1 means a new one is being added.
	 */
	private int type;
	private String carId;
	/**
	 * "1" selects the block with weight, sizes and capacity. Any other value, including null,
	 * selects the block with the single mali field and is saved as cartType "2".
	 */
	private String cartType;
	private CarInfoBean carInfoBean;
	/**
	 * Rebuilt on every submit tap and read by postSaveTruck, so it must be filled before that
	 * call.
	 */
	JSONObject mapParams;
	/**
	 * Created with the activity on the main thread, so every case below runs there and may touch
	 * views.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Save succeeded: the screen closes right after the toast.
			case 0:
				CommonUtils.show(AddCarActivity.this, "保存成功");
				mProgressBar.dismiss();
				onBackPressed();
				break;
			// Shared failure path for both requests, used for network errors and for a non-zero
			// ret.
			case 1:
				CommonUtils.show(AddCarActivity.this, "获取数据失败，请重试!");
				mProgressBar.dismiss();
				break;
			// Loaded record. A null or empty ID leaves the form blank and only hides the progress
			// bar.
			case 2:
				carInfoBean = (CarInfoBean) msg.obj;
				if (carInfoBean.data.ID == null || "".equals(carInfoBean.data.ID)) {
					mProgressBar.dismiss();
					break;
				} else {
					// Only the fields of the visible block are filled, matching the layout chosen
					// in onCreate from the same cartType.
					if ("1".equals(cartType)) {
						weight.setText(carInfoBean.data.Toggage);
						size1.setText(carInfoBean.data.Size1);
						size2.setText(carInfoBean.data.Size2);
						size3.setText(carInfoBean.data.Size3);
						fangshu.setText(carInfoBean.data.SquareCount);
						zzl.setText(carInfoBean.data.Capacity);
						if(carInfoBean.data.Istail){
							wbStatus = true;
							wb.setBackgroundResource(R.drawable.addcar_btn);
						}
						if(carInfoBean.data.IsHangCart){
							gykStatus = true;
							gyk.setBackgroundResource(R.drawable.addcar_btn);
						}
					} else {
						mali.setText(carInfoBean.data.Soup);
					}
					carNo.setText(carInfoBean.data.CartNo);
					if(carInfoBean.data.IsGPS){
						gpsStatus = true;
						gps.setBackgroundResource(R.drawable.addcar_btn);
					}
					if(carInfoBean.data.IsDriverBen){
						driverbookStatus = true;
						driverbook.setBackgroundResource(R.drawable.addcar_btn);
					}
					
					// The saved string starts without a comma only when the first city is set.
					// With just the second and third cities it is ",珠海,江门", which splits to an
					// empty entry plus two names, and the empty entry matches no label. Flags are
					// only ever set true here, which relies on them starting false.
					String placesStrings[] = carInfoBean.data.PlaceOfremark.split(",");
					for(int i = 0;i<placesStrings.length;i++){
						if(placesStrings[i].equals("中山")){
							zzStatus = true;
							zz.setBackgroundResource(R.drawable.city_btn_orange);
							zz.setTextColor(getResources().getColor(R.color.common_orange_color));
						}
						if(placesStrings[i].equals("珠海")){
							zhStatus = true;
							zh.setBackgroundResource(R.drawable.city_btn_orange);
							zh.setTextColor(getResources().getColor(R.color.common_orange_color));
						}
						if(placesStrings[i].equals("东莞")){
							dwStatus = true;
							dw.setBackgroundResource(R.drawable.city_btn_orange);
							dw.setTextColor(getResources().getColor(R.color.common_orange_color));
						}
						if(placesStrings[i].equals("江门")){
							jmStatus = true;
							jm.setBackgroundResource(R.drawable.city_btn_orange);
							jm.setTextColor(getResources().getColor(R.color.common_orange_color));
						}
					}
					mProgressBar.dismiss();
				}
				break;
			// Any other code shows msg.obj as the toast text, so a sender must put a String there.
			default:
				CommonUtils.show(AddCarActivity.this, (String) msg.obj);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcar);
		act = this;
		initView();
		back.setOnClickListener(this);
		Intent intent = getIntent();
		// A missing extra yields 0, so the screen opens in edit mode.
		type = intent.getIntExtra("TYPE", 0);
		cartType = intent.getStringExtra("CARTTYPE");
		switch (type) {
		case 0: // 车辆详情
			carId = intent.getStringExtra("ID");
			title.setText("车辆详情");
			submit.setText("保存修改");
			if ("1".equals(cartType)) {
				duncheLayout.setVisibility(View.VISIBLE);
				guicheLayout.setVisibility(View.GONE);
			} else {
				guicheLayout.setVisibility(View.VISIBLE);
				duncheLayout.setVisibility(View.GONE);
			}
			// Loads the record asynchronously; the form is filled later by handler case 2.
			postGetTruckInfo(carId);
			break;
		case 1: // 新增车辆
			if ("1".equals(cartType)) {
				duncheLayout.setVisibility(View.VISIBLE);
				guicheLayout.setVisibility(View.GONE);
			} else {				
				guicheLayout.setVisibility(View.VISIBLE);
				duncheLayout.setVisibility(View.GONE);
			}
			title.setText("新增车辆");
			submit.setText("保存");
			break;
		}
		submit.setOnClickListener(this);
	}

	private void initView() {
		title = (TextView) findViewById(R.id.tv_titletext);
		back = (ImageView) findViewById(R.id.iv_lefttop);
		carNo = (EditText) findViewById(R.id.et_carNo);
		mali = (EditText) findViewById(R.id.et_mali);
		weight = (EditText) findViewById(R.id.et_weight);
		size1 = (EditText) findViewById(R.id.et_size1);
		size2 = (EditText) findViewById(R.id.et_size2);
		size3 = (EditText) findViewById(R.id.et_size3);
		fangshu = (EditText) findViewById(R.id.et_fangshu);
		zzl = (EditText) findViewById(R.id.et_zaizl);
		wb = (ImageView) findViewById(R.id.iv_wb);
		// Each toggle and city label routes its taps to onClick.
		wb.setOnClickListener(this);
		gyk = (ImageView) findViewById(R.id.iv_gyk);
		gyk.setOnClickListener(this);
		driverbook = (ImageView) findViewById(R.id.iv_driverbook);
		driverbook.setOnClickListener(this);
		gps = (ImageView) findViewById(R.id.iv_gps);
		gps.setOnClickListener(this);
		zz = (TextView) findViewById(R.id.cb_zs);
		zz.setOnClickListener(this);
		zh = (TextView) findViewById(R.id.cb_zh);
		zh.setOnClickListener(this);
		jm = (TextView) findViewById(R.id.cb_jm);
		jm.setOnClickListener(this);
		dw = (TextView) findViewById(R.id.cb_dw);
		dw.setOnClickListener(this);
		duncheLayout = (LinearLayout) findViewById(R.id.ll_dunche);
		guicheLayout = (LinearLayout) findViewById(R.id.ll_guiche);
		submit = (Button) findViewById(R.id.btn_addcar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		case R.id.btn_addcar:					
			mapParams = new JSONObject();
			try {
				// Only an edit sends the ID; a new record is saved without one.
				if (type==0) {
					mapParams.put("ID", carId); // 如果是保存传参数
				}
				// The plate number is required in both modes. Returning here skips the request,
				// and the half-filled mapParams is replaced on the next tap.
				if (TextUtils.isEmpty(carNo.getText().toString().trim())) {
					CommonUtils.show(act, "信息不能为空");
					return;
				}
				String CartNo = carNo.getText().toString().trim();
				// CartNo, toggage, squareCount, capacity and PlaceOfremark pass through
				// CommonUtils.encodehz, while the size fields and soup are sent as typed.
				mapParams.put("CartNo",CommonUtils.encodehz(CartNo));
				if (driverbookStatus) {
					mapParams.put("isDriverBen", "true");
				} else {
					mapParams.put("isDriverBen", "false");
				}

				if (gpsStatus) {
					mapParams.put("isGPS", "true");
				} else {
					mapParams.put("isGPS", "false");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the block matching cartType is validated and sent, so the fields of the hidden
			// block never reach the request.
			if ("1".equals(cartType)) {
				// size3 is not checked, so it may be sent as an empty string.
				if (TextUtils.isEmpty(weight.getText().toString().trim())
						|| TextUtils.isEmpty(size1.getText().toString().trim())
						|| TextUtils.isEmpty(size2.getText().toString().trim())
						|| TextUtils.isEmpty(fangshu.getText().toString()
								.trim())
						|| TextUtils.isEmpty(zzl.getText().toString().trim())) {
					CommonUtils.show(act, "信息不能为空");
					return;
				}
				try {
					mapParams.put("cartType", "1");
					mapParams.put("toggage",CommonUtils.encodehz(weight.getText().toString().trim()));
					mapParams.put("size1", size1.getText().toString().trim());
					mapParams.put("size2", size2.getText().toString().trim());
					mapParams.put("size3", size3.getText().toString().trim());
					mapParams.put("squareCount",CommonUtils.encodehz(fangshu.getText().toString().trim()));
					if (wbStatus) {
						mapParams.put("istail", "true");
					} else {
						mapParams.put("istail", "false");
					}
					if (gykStatus) {
						mapParams.put("isHangCart", "true");
					} else {
						mapParams.put("isHangCart", "false");
					}
					mapParams.put("capacity",CommonUtils.encodehz(zzl.getText().toString().trim()));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// The other block needs only the mali field.
				if (TextUtils.isEmpty(mali.getText().toString().trim())) {
					CommonUtils.show(act, "信息不能为空");
					return;
				}
				try {
					mapParams.put("cartType", "2");
					mapParams.put("soup", mali.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Joins the selected cities in the fixed order 中山, 珠海, 江门, 东莞. For example, first and
			// third selected gives "中山,江门", and none selected gives an empty string.
			StringBuffer sbBuffer = new StringBuffer("");
			if (zzStatus) {
				sbBuffer.append("中山");
			}
			if (zhStatus) {
				sbBuffer.append(",珠海");
			}
			if (jmStatus) {
				sbBuffer.append(",江门");
			}
			if (dwStatus) {
				sbBuffer.append(",东莞");
			}
			try {
				mapParams.put("PlaceOfremark",CommonUtils.encodehz(sbBuffer.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			postSaveTruck();

			break;
		case R.id.iv_wb:
			// Each toggle case flips its flag and swaps the drawable to match, so the picture
			// always shows the value that will be sent.
			wbStatus = !wbStatus;
			if (wbStatus) {
				wb.setBackgroundResource(R.drawable.addcar_btn);
			} else {
				wb.setBackgroundResource(R.drawable.addcar_btn_no);
			}
			break;
		case R.id.iv_gyk:
			gykStatus = !gykStatus;
			if (gykStatus) {
				gyk.setBackgroundResource(R.drawable.addcar_btn);
			} else {
				gyk.setBackgroundResource(R.drawable.addcar_btn_no);
			}
			break;
		case R.id.iv_driverbook:
			driverbookStatus = !driverbookStatus;
			if (driverbookStatus) {
				driverbook.setBackgroundResource(R.drawable.addcar_btn);
			} else {
				driverbook.setBackgroundResource(R.drawable.addcar_btn_no);
			}
			break;
		case R.id.iv_gps:
			gpsStatus = !gpsStatus;
			if (gpsStatus) {
				gps.setBackgroundResource(R.drawable.addcar_btn);
			} else {
				gps.setBackgroundResource(R.drawable.addcar_btn_no);
			}
			break;
		case R.id.cb_zs:
			// City cases also switch the text colour between orange and grey alongside the
			// background.
			zzStatus = !zzStatus;
			if (zzStatus) {
				zz.setBackgroundResource(R.drawable.city_btn_orange);
				zz.setTextColor(getResources().getColor(
						R.color.common_orange_color));
			} else {
				zz.setBackgroundResource(R.drawable.city_btn_grey);
				zz.setTextColor(getResources().getColor(R.color.grey));
			}
			break;
		case R.id.cb_zh:
			zhStatus = !zhStatus;
			if (zhStatus) {
				zh.setBackgroundResource(R.drawable.city_btn_orange);
				zh.setTextColor(getResources().getColor(
						R.color.common_orange_color));
			} else {
				zh.setBackgroundResource(R.drawable.city_btn_grey);
				zh.setTextColor(getResources().getColor(R.color.grey));
			}
			break;
		case R.id.cb_jm:
			jmStatus = !jmStatus;
			if (jmStatus) {
				jm.setBackgroundResource(R.drawable.city_btn_orange);
				jm.setTextColor(getResources().getColor(
						R.color.common_orange_color));
			} else {
				jm.setBackgroundResource(R.drawable.city_btn_grey);
				jm.setTextColor(getResources().getColor(R.color.grey));
			}
			break;
		case R.id.cb_dw:
			dwStatus = !dwStatus;
			if (dwStatus) {
				dw.setBackgroundResource(R.drawable.city_btn_orange);
				dw.setTextColor(getResources().getColor(
						R.color.common_orange_color));
			} else {
				dw.setBackgroundResource(R.drawable.city_btn_grey);
				dw.setTextColor(getResources().getColor(R.color.grey));
			}
			break;
		}
	}

	public void postGetTruckInfo(String id) {
		// The progress bar is dismissed on each path: handler cases 1 and 2, the error listener,
		// and the catch below.
		mProgressBar.show();
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GetTruckInfo");
			JSONObject data = new JSONObject();
			data.put("id", id);
			json.put("data", data);
			JsonObjectRequest mJsonObjRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// ret 0 means success. The parsed bean is stored here and assigned
							// again from msg.obj in the handler.
							carInfoBean = JSON.parseObject(response.toString(),
									CarInfoBean.class);
							if (carInfoBean.ret == 0) {
								Message message = hander.obtainMessage();
								message.obj = carInfoBean;
								message.what = 2;
								hander.sendMessage(message);
							} else {
								hander.sendEmptyMessage(1);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// The handler's case 1 dismisses the progress bar again after this
							// call.
							mProgressBar.dismiss();
							hander.sendEmptyMessage(1);
						}
					});
			// 10 s initial timeout, one retry and backoff multiplier 1.0. Under Volley's policy
			// the retry may wait up to 20 s (10000 + 10000 × 1.0).
			mJsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
					10000, 1, 1.0f));
			// Tagging with the class name lets onDestroy cancel this request.
			mJsonObjRequest.setTag(TAG);
			App.gRequestQueue.add(mJsonObjRequest);

		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}
	}

	public void postSaveTruck() {
		mProgressBar.show();
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "SaveCar");
			// mapParams is sent as the data object, so its keys are the field names the save
			// command receives.
			json.put("data", mapParams);
			JsonObjectRequest mJsonObjRequest = NetworkUtils.newJsonRequest(
					json.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							CommResponse res = JSON.parseObject(
									response.toString(), CommResponse.class);
							// ret 0 reports success and closes the screen through case 0. Any
							// other value shows the failure toast and keeps the form open for
							// another try.
							if (res.getRet() == 0) {
								hander.sendEmptyMessage(0);
							} else {
								hander.sendEmptyMessage(1);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							mProgressBar.dismiss();
							hander.sendEmptyMessage(1);
						}
					});
			mJsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
					10000, 1, 1.0f));
			mJsonObjRequest.setTag(TAG);
			App.gRequestQueue.add(mJsonObjRequest);

		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests tagged for this screen so Volley does not deliver their
		// responses after the activity is destroyed.
		App.gRequestQueue.cancelAll(TAG);
	}
}
