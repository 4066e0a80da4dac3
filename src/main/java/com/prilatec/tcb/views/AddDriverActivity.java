/*
 * Shows a form for viewing and editing an existing driver, or for adding a new one, with the mode
 * taken from the launching intent. Every server call (load driver, list trucks, upload photo,
 * save) is a Volley JSON request of the form {cmd, data}, tagged with TAG and added to the shared
 * App queue. Each response is turned into a Message for hander, which updates the views on the
 * main thread according to msg.what. Form values build up in mapParams, which the click handler,
 * the photo-upload result and the save request all share. A photo from the gallery or camera is
 * base64-encoded and uploaded first, and the returned URL is then sent with the save.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CarListBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.DriverInfoBean;
import com.prilatec.tcb.bean.DriverListBean;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.UploadPhotoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDriverActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = AddDriverActivity.class.getSimpleName();
	private ImageView back, showCarNo;
	private TextView carNo, photoStatus;
	private TextView title;
	private LinearLayout driverlicense;
	/**
	 * Body of the SaveDriverInfo request; it lives as long as the activity, so keys put by earlier
	 * save attempts or uploads stay until they are overwritten.
	 */
	private JSONObject mapParams;
	private EditText driverName, driverPhone, cartype, clearanceCard;
	private Button submit;
	/**
	 * 0 edits an existing driver and 1 adds a new one; a missing TYPE extra falls back to 0, the
	 * edit mode.
	 */
	private int type;
	private DriverInfoBean driverInfoBean;
	private Activity act;
	private PopupWindow showPopupWindow;
	private List<String> carNoList = new ArrayList<String>();
	private CarListBean carListBean;
	private DriverListBean driverListBean;
	/**
	 * driverId is only set in edit mode; photoInfo is not read by the code shown.
	 */
	private String photoInfo, driverId;
	private byte[] bitmapBytes;
	/**
	 * driverImageUrl comes from an upload response or from the loaded driver record; carInfoId is
	 * the ID of the truck picked in the popup and stays null until one is picked.
	 */
	private String driverImageUrl, carInfoId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddriver);
		act = this;
		initView();
		mapParams = new JSONObject();

		back.setOnClickListener(this);
		showCarNo.setOnClickListener(this);
		driverlicense.setOnClickListener(this);
		Intent intent = getIntent();
		type = intent.getIntExtra("TYPE", 0);
		switch (type) {
			case 0:
				driverId = intent.getStringExtra("driverId");
				title.setText("司机详情");
				submit.setText("保存修改");
				// The spinner is dismissed by whichever hander case the load request ends in.
				mProgressBar.show();
				postGetDriverInfo(driverId);
				break;

			case 1:
				title.setText("新增司机");
				submit.setText("保存");

				break;

		}
		submit.setOnClickListener(this);
	}

	private void initView(){
		title = (TextView)findViewById(R.id.tv_titletext);
		back = (ImageView)findViewById(R.id.iv_lefttop);
		driverName = (EditText)findViewById(R.id.et_drivername);
		driverPhone = (EditText)findViewById(R.id.et_driverphone);
		driverlicense = (LinearLayout)findViewById(R.id.ll_driverlicense);
		cartype = (EditText)findViewById(R.id.et_cartype);
		clearanceCard = (EditText)findViewById(R.id.et_clearanceCard);
		carNo = (TextView)findViewById(R.id.et_carNo);
		showCarNo = (ImageView)findViewById(R.id.iv_showCarNo);
		submit = (Button)findViewById(R.id.btn_addriver);
		photoStatus = (TextView)findViewById(R.id.tv_photoStatus);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_lefttop:
				onBackPressed();
				break;
			case R.id.ll_driverlicense:
				new MaterialDialog.Builder(act)
						.title("提示")
						.content("选择要上传的图片")
						.positiveText("相册")
						.negativeText("拍照")
						.positiveColorRes(R.color.blue)
						.negativeColorRes(R.color.blue)
						.onAny(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Compares enum names: the positive button opens the gallery under
								// request code 2 and the negative button opens the camera under
								// code 1. onActivityResult treats every code other than 1 as a
								// gallery result.
								if ("POSITIVE".equals(which.name())) {
									Intent getImg = new Intent(Intent.ACTION_GET_CONTENT);
									getImg.setType("image/*");
									getImg.putExtra("return-data", true);
									getImg.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(getImg, 2);
									dialog.dismiss();
								} else if ("NEGATIVE".equals(which.name())) {
									Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes to the fixed file workupload.jpg in the
									// cache directory. onActivityResult rebuilds the same path, so
									// the two must be kept in step.
									String filepath = CommonUtils.getCachePath(act);
									File photo = new File(filepath, "workupload.jpg");
									camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
									startActivityForResult(camera, 1);
									dialog.dismiss();
								}
							}
						})
						.show();
				break;
			case R.id.iv_showCarNo:
				postGetCarNo();
				break;
			case R.id.btn_addriver:
				// Checks run in order: name not empty, then phone passes isCellphone. An early
				// return skips the save, but driverId and Name may already be in mapParams.
				try {
					if (type==0){
						mapParams.put("driverId", driverId);
					}
					if (TextUtils.isEmpty(driverName.getText().toString().trim())){
						CommonUtils.show(this, "姓名不能为空");
						return;
					}
                    // Free-text fields go through CommonUtils.encodehz before sending; the phone
                    // number is sent unencoded.
                    mapParams.put("Name", CommonUtils.encodehz(driverName.getText().toString().trim()));
					if (!CommonUtils.isCellphone(driverPhone.getText().toString().trim())){
						CommonUtils.show(this, "请输入正确的手机号");
						return;
					}
                    mapParams.put("cartType", CommonUtils.encodehz(cartype.getText().toString().trim()));
					mapParams.put("Phone", driverPhone.getText().toString().trim());
					// Only overwrites the key when a URL is known, so an upload result stored by
					// hander case 7 is kept otherwise.
					if (driverImageUrl!=null&&!"".equals(driverImageUrl)){
						mapParams.put("driverImageUrl", driverImageUrl);
					}
					// With org.json, putting a null value removes the key, so no carInfoId is sent
					// until a truck has been picked.
					mapParams.put("carInfoId", carInfoId);
                    mapParams.put("ClearanceCard", CommonUtils.encodehz(clearanceCard.getText().toString().trim()));
                    mapParams.put("PlateNo", CommonUtils.encodehz(carNo.getText().toString().trim()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSaveDriverInfo();
				break;
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadDriverPhoto(String photo) {
		// Sends the base64 image as data.data under cmd UploadPicBase64. A ret of 0 posts message
		// 7 carrying the returned data string, any other ret posts 9, and a network error posts 1.
		// No retry policy is set, so Volley's default applies.
		mProgressBar.show();
		try {
			JSONObject mainJson = new JSONObject();
			mainJson.put("cmd", "UploadPicBase64");
			JSONObject childJson = new JSONObject();
			childJson.put("data", photo);
			mainJson.put("data", childJson);
			JsonObjectRequest request = NetworkUtils.newJsonRequest(mainJson.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mProgressBar.dismiss();
					try {
						if (response.getInt("ret") == 0) {
							Message msg = hander.obtainMessage();
							msg.obj = response.getString("data");
							msg.what = 7;
							hander.sendMessage(msg);
						}else{
							hander.sendEmptyMessage(9);
						}
					} catch (JSONException e) {
						// If the response can't be read, the spinner is already gone and no
						// message is sent, so the user gets no feedback.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					mProgressBar.dismiss();
					hander.sendEmptyMessage(1);
				}
			});
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
		}
	}
	/**
	 * Loads one driver by id. The response is parsed with fastjson into the driverInfoBean field,
	 * which hander case 2 reads from the field, not from msg.obj. A non-zero ret goes to case 1,
	 * which also dismisses the spinner.
	 */
	public void postGetDriverInfo(String driverId){
		mProgressBar.show();
		try {
			JSONObject mainJson = new JSONObject();
			mainJson.put("cmd", "GetDriverInfo");
			JSONObject childJson = new JSONObject();
			childJson.put("id", driverId);
			mainJson.put("data", childJson);
			JsonObjectRequest request = NetworkUtils.newJsonRequest(mainJson.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					driverInfoBean = JSON.parseObject(response.toString(), DriverInfoBean.class);
					if (driverInfoBean.ret==0){
						Message msg = hander.obtainMessage();
						msg.obj = driverInfoBean;
						msg.what = 2;
						hander.sendMessage(msg);
					}else {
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
			// Initial timeout of 10000 ms with one retry. With a backoff multiplier of 1.0, Volley
			// grows the timeout to 10000 + 10000 × 1.0 = 20000 ms for the retry.
			request.setRetryPolicy(new DefaultRetryPolicy(10000,
					1, 1.0f));
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}
	}
	public void postSaveDriverInfo(){
		mProgressBar.show();
		try {
			JSONObject mainJson = new JSONObject();
			mainJson.put("cmd", "SaveDriverInfo");
			// mapParams is embedded as the data object as it stands, so every key put so far is
			// sent.
			mainJson.put("data", mapParams);
			JsonObjectRequest request = NetworkUtils.newJsonRequest(mainJson.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					CommResponse result = JSON.parseObject(response.toString(), CommResponse.class);
					// A ret of 0 leads to hander case 0, which confirms the save and leaves the
					// screen; any other ret leads to case 1.
					if (result.getRet()==0){
						hander.sendEmptyMessage(0);
					}else {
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
			request.setRetryPolicy(new DefaultRetryPolicy(10000,
					1, 1.0f));
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			mProgressBar.dismiss();
			// Reached only if building or queuing the request throws; server and network failures
			// arrive through hander instead.
			CommonUtils.show(this, "服务器异常，请重试！");
			e.printStackTrace();
		}
	}
	public void postGetCarNo(){
		mProgressBar.show();
		try {
			JSONObject mainJson = new JSONObject();
			mainJson.put("cmd", "GetTruckList");
			JSONObject childJson = new JSONObject();
			// Asks for page 1 with up to 1000 trucks; trucks past that count never show in the
			// picker.
			childJson.put("pageIndex", "1");
			childJson.put("pageSize", "1000");
			mainJson.put("data", childJson);
			JsonObjectRequest request = NetworkUtils.newJsonRequest(mainJson.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					carListBean = JSON.parseObject(response.toString(), CarListBean.class);
					if (carListBean.ret==0){
						Message msg = hander.obtainMessage();
						msg.obj = carListBean;
						msg.what = 3;
						hander.sendMessage(msg);
					}else {
						Message msg = hander.obtainMessage();
						// Code 100 has no case of its own, so hander's default branch shows the
						// generic server-error message.
						msg.what = 100;
						hander.sendMessage(msg);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgressBar.dismiss();
					hander.sendEmptyMessage(1);
				}
			});
			request.setRetryPolicy(new DefaultRetryPolicy(10000,
					1, 1.0f));
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, for example a cancelled picker or camera, uploads
		// nothing.
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			if (requestCode == 1) {
				String filepath = CommonUtils.getCachePath(act);
				File photo = new File(filepath, "workupload.jpg");
				String path = filepath + "/" + "workupload.jpg";
				// Returns without uploading if the camera did not write the file.
				if (!photo.exists()) {
					return;
				}
				bitmap = UploadPhotoUtil.getImage(path);
			} else {
				// For a gallery pick, the chosen item's Uri comes back in the result intent.
				Uri uri = data.getData();
				try {
					InputStream stream = getContentResolver().openInputStream(uri);
					bitmap = UploadPhotoUtil.getImage(stream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// An item that cannot be opened uploads nothing.
					return;
				}
			}
			// The decoded bitmap is base64-encoded and uploaded; the outcome arrives later as
			// hander message 7, 9 or 1.
			String base64 = UploadPhotoUtil.bitmapToBase64(bitmap);
			uploadDriverPhoto(base64);
		}


	}

	/**
	 * Handles results on the main thread. The codes are: 0 saved, 1 failure, 2 driver loaded, 3
	 * truck list ready, 7 photo uploaded, 9 upload rejected, and anything else a generic server
	 * error.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					CommonUtils.show(AddDriverActivity.this, "保存成功");
					mProgressBar.dismiss();
					onBackPressed();
					break;
				case 1:
					CommonUtils.show(AddDriverActivity.this, "失败");
					mProgressBar.dismiss();
					break;
				case 2:
					// A record with a blank ID leaves the form empty and editable, and only stops
					// the spinner.
					if (driverInfoBean.data.ID==null||"".equals(driverInfoBean.data.ID)){
						mProgressBar.dismiss();
						return;
					}
					driverName.setText(driverInfoBean.data.Name);
					driverPhone.setText(driverInfoBean.data.Phone);
					cartype.setText(driverInfoBean.data.DriverLicense);
					clearanceCard.setText(driverInfoBean.data.ClearanceCard);
					carNo.setText(driverInfoBean.data.PlateNo);
					if (driverInfoBean.data.DriverImageUrl!=null&&!"".equals(driverInfoBean.data.DriverImageUrl)){
						// Keeps the second comma-separated part of the stored value; for example
						// "x,y" gives "y".
						driverImageUrl = driverInfoBean.data.DriverImageUrl.split(",")[1];
						photoStatus.setText("已上传");
						photoStatus.setTextColor(Color.RED);
					}
					// IsEdit equal to "1" locks the form: Save is hidden, the inputs are disabled,
					// and the photo and truck pickers stop responding. Any other value unlocks all
					// of them again.
					if (driverInfoBean.data.IsEdit!=null&&driverInfoBean.data.IsEdit.equals("1")){
						submit.setVisibility(View.GONE);
						driverName.setEnabled(false);
						driverPhone.setEnabled(false);
						cartype.setEnabled(false);
						clearanceCard.setEnabled(false);
						carNo.setEnabled(false);
						driverlicense.setClickable(false);
						showCarNo.setClickable(false);
					}else{
						submit.setVisibility(View.VISIBLE);
						driverName.setEnabled(true);
						driverPhone.setEnabled(true);
						cartype.setEnabled(true);
						clearanceCard.setEnabled(true);
						carNo.setEnabled(true);
						driverlicense.setClickable(true);
						showCarNo.setClickable(true);
					}
					mProgressBar.dismiss();
					break;
				case 3:
					mProgressBar.dismiss();
					carListBean = (CarListBean)msg.obj;
					// A total of 0 shows nothing; the spinner has already been dismissed above.
					if (carListBean.data.total == 0) return;
					if (carNoList.size()>0){
						carNoList.clear();
					}
					// carNoList is rebuilt in the same order as carListBean.data.list, so a list
					// position maps straight to the matching truck's ID in the click handler.
					for (int i = 0; i < carListBean.data.list.size(); i++){
						carNoList.add(carListBean.data.list.get(i).CartNo);
					}
					if (carNoList.size()==0)return;
					ListView listView = new ListView(AddDriverActivity.this);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							carNo.setText(carNoList.get(position));
							// Reads the carListBean field, which is replaced on each list
							// response, so it matches the list currently shown.
							carInfoId = carListBean.data.list.get(position).ID;
							showPopupWindow.dismiss();
						}
					});
					listView.setAdapter(new BaseAdapter() {

						@Override
						public int getCount() {
							return carNoList.size();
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
							// A new TextView is built for every row and convertView is ignored.
							TextView text = new TextView(act);
							text.setText(carNoList.get(position));
							text.setTextSize(20);
							text.setPadding(50, 20, 20, 20);
							return text;
						}
					});
					// The popup is focusable and full width, opened below the plate field; the
					// white background lets touches outside it dismiss it.
					showPopupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
					ColorDrawable cd = new ColorDrawable(Color.WHITE);
					showPopupWindow.setBackgroundDrawable(cd);
					showPopupWindow.setOutsideTouchable(true);//允许点击外部关闭popwindow
					showPopupWindow.setTouchable(true);
					showPopupWindow.showAsDropDown(carNo);
					break;
				case 7:
					CommonUtils.show(AddDriverActivity.this, "已上传!");
					photoStatus.setText("已上传");
					photoStatus.setTextColor(Color.RED);
					// Also put into mapParams right away, so the URL is sent even if the save path
					// leaves it out.
					driverImageUrl = (String)msg.obj;
					try {
						mapParams.put("driverImageUrl", driverImageUrl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mProgressBar.dismiss();
					break;
				case 9:
					CommonUtils.show(AddDriverActivity.this, "上传失败，请重试!");
					mProgressBar.dismiss();
					break;
				default:
					CommonUtils.show(AddDriverActivity.this, "服务器异常，请重试！");
					mProgressBar.dismiss();
					break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request still tagged with this screen's TAG; Volley then delivers no
		// callbacks for them, so hander does not touch views after the screen is gone.
		App.gRequestQueue.cancelAll(TAG);
	}
}
