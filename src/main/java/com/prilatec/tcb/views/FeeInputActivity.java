/*
 * Records one expense against a dispatch order: the user picks an expense type from a wheel filled
 * from the cached fee type list, enters an amount and attaches one receipt photo. The photo is
 * compressed, Base64-encoded and uploaded on its own; the server path that comes back is kept in
 * mFeeUrl and sent later with the save or delete request. Save and delete both post the "SaveFee"
 * command, told apart by type 1 or 2, and the network callbacks post their outcome to mHandler,
 * which finishes with result 1 or shows a message. An existing fee passed in prefills id, type,
 * amount and first image. The photo wall adapter is built only in onResume once storage
 * permissions are held, so other lifecycle methods repeat that permission check before touching
 * it.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.common.widget.wheel.OnWheelChangedListener;
import com.prilatec.common.widget.wheel.WheelView;
import com.prilatec.common.widget.wheel.adapters.ArrayWheelAdapter;
import com.prilatec.tcb.R;
import com.prilatec.tcb.adapter.FeeWallAdapter;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BillDetailsBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.FeeModel;
import com.prilatec.tcb.bean.FeeTypeModel;
import com.prilatec.tcb.cache.Cache;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.UploadPhotoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.permissions.PermissionSettingActivity;
import me.iwf.photopicker.permissions.PermissionsChecker;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.json.JSONException;
import org.json.JSONObject;

/** 费用录入：包括选择费用类型，花费金额，添加凭证 */
public class FeeInputActivity extends BaseActivity implements
		View.OnClickListener,OnWheelChangedListener {

	/**
	 * Parallel arrays of thumbnail and full-size image URLs handed to the photo wall adapter;
	 * entry i of one belongs with entry i of the other.
	 */
	private String[] imagerSmallUrls;
	private String[] imagerBigUrls;
	/**
	 * Comma-joined forms of the arrays above; imagerBigUrl is also what the photo browser receives
	 * as IMAGEURL.
	 */
	private String imagerSmallUrl;
	private String imagerBigUrl;
	private static final int NOTGETDATA = 1;
	private static final int SUCCESS = 0;
	private static final int NOINTERNET = 4;
	/**
	 * Request code for the photo picker, checked in onActivityResult.
	 */
	private static final int REQUEST_IMAGE = 2;

	/**
	 * Static, but replaced with a checker bound to the new instance in every onCreate.
	 */
	private static PermissionsChecker mChecker;
	/**
	 * Storage permissions; while any is missing, mAdapter is never created, so every adapter call
	 * is guarded by the same check.
	 */
	static final String[] PERMISSIONS = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	private ArrayList<String> mSelectPath;
	private Activity curAct;
	private static final String TAG = FeeInputActivity.class.getSimpleName();
	
	private static final int SUBPHOTOFILE = 12;
	private static final int SUBPHOTO = 13;
	private static final int SAVE_DISPATCH_ORDERIMAGE_SUCCESS = 18;
	private static final int SUBPHOTONOTMORE = 17;
	private static final int SAVE_DISPATCH_ORDERIMAGE_FILE = 19;
	private static final int SUBPHOTOSUCCESS = 21;
	private String urlPath;
	private BillDetailsBean billDetailBean;
	private List<String> pictureBigUrlList;
	private List<String> pictureSmallUrlList;
	/**
	 * Passed to the photo browser as the TYPE extra and set to 0 just before each launch.
	 */
	private int isDelPhoto;

	/**
	 * What mHandler switches on for the save and delete outcomes.
	 */
	private final int MSG_SAVE_FEE_SUCCESS = 0;
	private final int MSG_SAVE_FEE_FAILED = 1;
	private final int MSG_DEL_FEE_SUCCESS = 2;
	private final int MSG_DEL_FEE_FAILED = 3;

	/**
	 * Posted after an upload succeeds or fails, and also by initData to show an existing fee's
	 * image.
	 */
	private final int MSG_UPLOAD_SUCCESS = 10;
	private final int MSG_UPLOAD_FAILED = 11;

	/**
	 * Fifteen seconds, used with zero retries for the save and delete requests.
	 */
	private final int mTimeoutMs = 15000;
	/**
	 * The fee being edited, or null for a new entry; it decides whether the delete button shows
	 * and whether initData prefills the form.
	 */
	private FeeModel mFeeModel;
	private String dispCode;
	/**
	 * Order code sent as dispCode in requests and as BILLID to the photo browser.
	 */
	private String mDispCode;
	/**
	 * Comma-separated names of fees already on the order, used by saveFee to block adding the same
	 * type twice.
	 */
	private String mHasFeeString;
	/**
	 * Empty for a new fee; initData sets it from the model and it is sent as id, which also turns
	 * off the duplicate check.
	 */
	private String mFeeID = "";
	/**
	 * Server path of the single receipt image, taken from the first entry of an existing fee or
	 * from the upload response.
	 */
	private String mFeeUrl = "";
	/**
	 * While true, tapping the add cell in the photo wall does not open the picker.
	 */
	private boolean onlyRead = false;
	/**
	 * Type names in the same order as Cache.gFeeTypeList, so a wheel index maps straight to a list
	 * entry.
	 */
	protected String[] mFeeTypeDatas;
	
	private String imagerUrl="";
	private String photoInfo="";

	/** 费用类型选择轮 */
	private WheelView mViewFeeType;
	private Button btn_feesave, btn_feedelete;
	private TextView tv_feetype, tv_takephoto, tv_uploadphoto;
	ImageView iv_showfeewheel;
	private EditText et_feecost;
	private LinearLayout ll_feewheel;
    private GridView mPhotoWall;
    private FeeWallAdapter mAdapter;
    private int mImageThumbSize, mImageThumbSpacing;
    private List<BillDetailsBean.BillDetail> billDetails = new ArrayList<BillDetailsBean.BillDetail>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feeinput);
		curAct = this;
		mChecker = new PermissionsChecker(this);
		mDispCode = getIntent().getStringExtra("dispCode");

		// The fee to edit arrives as a Serializable extra and is cast to FeeModel.
		Serializable ser = getIntent().getSerializableExtra("feeObj");

		if (ser != null && !"".equals(ser)) {
			mFeeModel = (FeeModel) ser;
		}

		mHasFeeString = getIntent().getStringExtra("hasFeeString");

		// Cache.gFeeTypeList must already be loaded here, since its size is read without a null
		// check.
		List<FeeTypeModel> feeTypeList = Cache.gFeeTypeList;
		int feeListSize = feeTypeList.size();
		mFeeTypeDatas = new String[feeListSize];
		for (int i = 0; i < feeListSize; i++) {
			mFeeTypeDatas[i] = (feeTypeList.get(i).getFeeName());
		}
		// The names array must be filled before initViews builds the wheel adapter, and initViews
		// must run before initData writes into the views.
		initViews();
		initData();
		
		// Without camera permission only a dialog is shown, and the screen keeps loading.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
    		SysUtils.showMissingPermissionDialog(this, "拍照");
		}
		// A message posted by initData goes through the main looper, so it is handled only after
		// onCreate returns.
		initPhotoWall();
	}
	
	/**
	 * 初始化photoWall
	 */
	private void initPhotoWall(){
		// Editing a fee with a thumbnail list seeds both URL strings from the model; otherwise
		// both start empty.
		if((null!=mFeeModel)&&(null!=mFeeModel.getSmallImageUrl())){
			imagerSmallUrl = mFeeModel.getSmallImageUrl();
			imagerBigUrl = mFeeModel.getImageUrl();
		}else{
			imagerSmallUrl = "";
			imagerBigUrl = "";
		}
		
		if((imagerSmallUrl!=null)&&(!("".equals(imagerSmallUrl)))){
			// Assumes the full-size list has at least as many entries as the thumbnail list, since
			// both are indexed by the same i below.
			imagerSmallUrls = imagerSmallUrl.split(",");
			imagerBigUrls= imagerBigUrl.split(",");
		}else {
			imagerSmallUrls = new String[0];
			imagerBigUrls  = new String[0];
		}
		
		StringBuffer SmallUrlBuffers = new StringBuffer();
		StringBuffer BigUrlBuffers  = new StringBuffer();
		Log.e("photowall", imagerSmallUrl+"    "+imagerBigUrl);
		// Each relative path gets the fixed file-server prefix and a comma between items, e.g.
		// "a.jpg,b.jpg" becomes prefix+"a.jpg," followed by prefix+"b.jpg".
		if ((null != imagerSmallUrls)&&(imagerSmallUrls.length != 0)) {
			for (int i = 0; i < imagerSmallUrls.length; i++) {
				if (i==imagerSmallUrls.length-1) {
					SmallUrlBuffers.append("http://app.file.example/ul").append(imagerSmallUrls[i]);
					BigUrlBuffers.append("http://app.file.example/ul").append(imagerBigUrls[i]);
				} else {
					SmallUrlBuffers.append("http://app.file.example/ul").append(imagerSmallUrls[i]).append(",");
					BigUrlBuffers.append("http://app.file.example/ul").append(imagerBigUrls[i]).append(",");
				}
			}
		} 
		imagerSmallUrl = SmallUrlBuffers.toString();
		imagerBigUrl    = BigUrlBuffers.toString();
        // With no images both buffers stay empty, and "".split(",") yields a one-element array
        // holding an empty string rather than an empty array.
        if(imagerSmallUrl!=null){
        	imagerSmallUrls = imagerSmallUrl.split(",");
        	imagerBigUrls = imagerBigUrl.split(",");
        }
        // Thumbnail size and spacing feed the column calculation in onResume's layout listener.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size_64);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mPhotoWall = (GridView) findViewById(R.id.photo_wall);
	}
	/**
	 * 通过费用名称获取费用ID
	 */
	private String getFeeTypeID(String feeName) {
		// Linear search by display name; the first match wins, and a null or unknown name gives an
		// empty string that is still sent as feeTypeID.
		if (feeName == null)
			return "";

		Log.e(TAG, "feeTypeList:" + Cache.gFeeTypeList.toString());

		for (FeeTypeModel fType : Cache.gFeeTypeList) {
			if (fType.getFeeName().equals(feeName)) {
				return fType.getFeeId();
			}
		}

		return "";
	}

	/** 隐藏软键盘 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the cost field's window token, so it works whichever view currently has focus.
		imm.hideSoftInputFromWindow(et_feecost.getApplicationWindowToken(), 0);
	}

	private void hideFeeTypeWheel() {
		ll_feewheel.setVisibility(View.GONE);
	}

	/** 显示费用类型滚动选择轮 */
	private void showFeeTypeWheel() {
		// The wheel opens only when there are types to pick; otherwise a toast explains the list
		// is empty.
		if (Cache.gFeeTypeList.size() > 0) {
			ll_feewheel.setVisibility(View.VISIBLE);
		} else {
			CommonUtils.show(this, "费目列表为空，请检查");
		}
	}

	/** 初始化组件 */
	private void initViews() {

		// Set up before iv_lefttop and tv_title are used below.
		initActionBar();
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);

		tv_title.setText("记一笔");

		tv_feetype = (TextView) findViewById(R.id.tv_feetype);
		tv_feetype.setOnClickListener(this);

		et_feecost = (EditText) findViewById(R.id.et_feecost);
		et_feecost.setOnClickListener(this);

		tv_takephoto = (TextView) findViewById(R.id.tv_takephoto);
		tv_takephoto.setOnClickListener(this);

		tv_uploadphoto = (TextView) findViewById(R.id.tv_uploadphoto);
		tv_uploadphoto.setOnClickListener(this);

		btn_feesave = (Button) findViewById(R.id.btn_feesave);
		btn_feesave.setOnClickListener(this);
		btn_feedelete = (Button) findViewById(R.id.btn_feedelete);
		btn_feedelete.setOnClickListener(this);

		// The delete button shows only when an existing fee was passed in.
		if (mFeeModel != null) {
			btn_feedelete.setVisibility(View.VISIBLE);
		}
		ll_feewheel = (LinearLayout) findViewById(R.id.ll_feewheel);
		ll_feewheel.setVisibility(View.GONE);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           	 // mViewFeeType is assigned further down, which works because it is read only when OK
           	 // is tapped.
           	 int pCurrent = mViewFeeType.getCurrentItem();
           	 String feeType = mFeeTypeDatas[pCurrent];
           	 tv_feetype.setText(feeType);
           	 ll_feewheel.setVisibility(View.GONE);
            }
        });
		
		
		mViewFeeType = (WheelView) findViewById(R.id.id_feetype);
        mViewFeeType.addChangingListener(this);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this,mFeeTypeDatas);
        mViewFeeType.setViewAdapter(adapter);
        // Shows five rows of the wheel at a time.
        mViewFeeType.setVisibleItems(5);

		iv_showfeewheel = (ImageView) findViewById(R.id.iv_showfeewheel);
		iv_showfeewheel.setOnClickListener(this);
	}

	private void initData() {
		if (mFeeModel == null) {
			return;
		}

		mFeeID = mFeeModel.getId();
		String picUrls = mFeeModel.getImageUrl();
		if (!StringUtils.isEmpty(picUrls)) {
			// Only the first comma-separated image is kept, since the screen handles one receipt
			// per fee.
			String[] array = picUrls.split(",");// 只取其中第一个图片
			mFeeUrl = array[0];
		}
		tv_feetype.setText(mFeeModel.getFeeName());
		// Strips thousands separators so the field holds a plain number, e.g. "1,200.00" becomes
		// "1200.00".
		String cost = mFeeModel.getMoney().replace(",", "");
		et_feecost.setText(cost);
		// Only the arrow icon is disabled; tapping tv_feetype still opens the wheel.
		iv_showfeewheel.setEnabled(false);
		if(null!=mFeeUrl&&(!("".equals(mFeeUrl)))){
			// Reuses the upload-success path to show the existing image and mark the label as
			// uploaded.
			mHandler.obtainMessage(MSG_UPLOAD_SUCCESS).sendToTarget();
		}
		
	}

	private void saveFee() {

		// Checked first so no progress dialog appears when offline.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.show(this, "当前网络不可用，请检查");
			return;
		}

		String curFeeName = tv_feetype.getText().toString();
		if (StringUtils.isEmpty(curFeeName)) {
			CommonUtils.show(this, "请选择一种费用类型");
			return;
		}

		// Only new fees (empty mFeeID) are checked; a name is rejected when it exactly equals one
		// of the comma-separated entries, e.g. "Parking" against "Toll,Parking".
		if (StringUtils.isEmpty(mFeeID) && !StringUtils.isEmpty(mHasFeeString)) {
			String[] array = mHasFeeString.split(",");
			if (array != null) {
				for (String feeName : array) {
					if (curFeeName.equals(feeName)) {
						CommonUtils.show(this, "重复添加费用");
						return;
					}
				}
			}
		}

		// Shown here and dismissed in each callback or in the catch block.
		mProgressBar.show();
		Log.e(TAG, "feeName:" + curFeeName);
		String feeID = getFeeTypeID(curFeeName);
		Log.e(TAG, "feeTypeID:" + feeID);

		// Sent as the raw text of the field.
		String cost = et_feecost.getText().toString();
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "SaveFee");
			JSONObject data = new JSONObject();
			data.put("dispCode", mDispCode);

			data.put("id", mFeeID);
			data.put("imageUrl", mFeeUrl);
			data.put("feeTypeID", feeID);
			data.put("cost", cost);
			// Type 1 is the save operation; delFee sends the same command with type 2.
			data.put("type", 1);

			json.put("data", data);
			Log.e(TAG, "req params:" + json.toString());
			JsonObjectRequest request = NetworkUtils.newJsonRequest(json.toString(), 
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							mProgressBar.dismiss();
							// The body is parsed with fastjson into CommResponse; only ret 0
							// counts as success.
							CommResponse resp = JSON.parseObject(response.toString(), CommResponse.class);
							if (resp.getRet() == 0) {
								mHandler.obtainMessage(MSG_SAVE_FEE_SUCCESS).sendToTarget();
							} else {
								mHandler.obtainMessage(MSG_SAVE_FEE_FAILED).sendToTarget();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							mProgressBar.dismiss();
							mHandler.obtainMessage(MSG_SAVE_FEE_FAILED).sendToTarget();
						}
					});
			
			// Tagged so onDestroy can cancel it.
			request.setTag(TAG);
			//15s超时，不重试
			request.setRetryPolicy(new DefaultRetryPolicy(mTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			App.gRequestQueue.add(request);

		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
			mHandler.obtainMessage(MSG_SAVE_FEE_FAILED).sendToTarget();
		}
	}

	private void delFee() {
		//判断网络是否可用
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.show(this, "当前网络不可用，请检查");
			return;
		}
		
		// Sends the current image, type, amount and mFeeID so the server can identify the fee.
		String picUrl = mFeeUrl;
		mProgressBar.show();
		try {
			String feeID = getFeeTypeID(tv_feetype.getText().toString());
			String cost = et_feecost.getText().toString();
			JSONObject json = new JSONObject();
			json.put("cmd", "SaveFee");
			JSONObject data = new JSONObject();
			data.put("dispCode", mDispCode);

			data.put("id", mFeeID);
			data.put("imageUrl", picUrl);
			data.put("feeTypeID", feeID);
			data.put("cost", cost);
			// Type 2 marks this SaveFee command as a delete.
			data.put("type", 2);

			json.put("data", data);
			JsonObjectRequest request = NetworkUtils.newJsonRequest(json.toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							mProgressBar.dismiss();
							CommResponse resp = JSON.parseObject(response.toString(), CommResponse.class);
							if (resp.getRet() == 0) {
								mHandler.obtainMessage(MSG_DEL_FEE_SUCCESS).sendToTarget();
							} else {
								mHandler.obtainMessage(MSG_DEL_FEE_FAILED).sendToTarget();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							mProgressBar.dismiss();
							mHandler.obtainMessage(MSG_DEL_FEE_FAILED).sendToTarget();
						}
					});
			
			request.setTag(TAG);
			request.setRetryPolicy(new DefaultRetryPolicy(mTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			App.gRequestQueue.add(request);

		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
			mHandler.obtainMessage(MSG_DEL_FEE_FAILED).sendToTarget();
		}
	}

	/**
	 * Created during construction on the main thread, so network callbacks route UI updates
	 * through it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SAVE_FEE_SUCCESS:
				// Result code 1 tells the caller that the fee list changed, both after a save and
				// after a delete.
				setResult(1);
				finish();
				break;
			case MSG_SAVE_FEE_FAILED:
				CommonUtils.show(FeeInputActivity.this, "保存失败");
				break;
			case MSG_DEL_FEE_SUCCESS:
				setResult(1);
				finish();
				break;
			case MSG_DEL_FEE_FAILED:
				CommonUtils.show(FeeInputActivity.this, "删除失败");
				break;
				
			// Replaces billDetails with the items carried in msg.obj and rebuilds the wall URLs
			// from the first item's picture lists; at least one item is required because of
			// get(0).
			case 100:
				billDetailBean = (BillDetailsBean) msg.obj;
				if (null != billDetailBean) {
					if (null != billDetailBean.data) {
						if (null != billDetailBean.data.item) {
							if (billDetails.size() > 0) {
								billDetails.clear();
							}
							for (int i = 0; i < billDetailBean.data.item.size(); i++) {
								BillDetailsBean.BillDetail billDetail = billDetailBean.data.item.get(i);
								billDetails.add(billDetail);
							}
							
							if (mProgressBar.isShowing()) {
								mProgressBar.dismiss();
							}
							
							BillDetailsBean.BillDetail billDetail = billDetails.get(0);
							pictureBigUrlList = billDetail.PictureUrl; // 大图
							pictureSmallUrlList = billDetail.PictureSmallUrl; // 小图
							
							StringBuffer SmallUrlBuffers = new StringBuffer();
							StringBuffer BigUrlBuffers  = new StringBuffer();
							if ((null != pictureSmallUrlList)&&(pictureSmallUrlList.size() != 0)) {
								for (int i = 0; i < pictureSmallUrlList.size(); i++) {
									if (i==pictureSmallUrlList.size()-1) {
										// Same prefix-and-comma joining as initPhotoWall, indexed
										// on the thumbnail list.
										SmallUrlBuffers.append("http://app.file.example/ul").append(pictureSmallUrlList.get(i));
										BigUrlBuffers.append("http://app.file.example/ul").append(pictureBigUrlList.get(i));
									} else {
										SmallUrlBuffers.append("http://app.file.example/ul").append(pictureSmallUrlList.get(i)).append(",");
										BigUrlBuffers.append("http://app.file.example/ul").append(pictureBigUrlList.get(i)).append(",");
									}
								}
							}
							
							imagerSmallUrl = SmallUrlBuffers.toString();
							imagerBigUrl = BigUrlBuffers.toString();
					        
					        if(imagerSmallUrl!=null){
					        	imagerSmallUrls = imagerSmallUrl.split(",");
					        	imagerBigUrls = imagerBigUrl.split(",");
					        }else {
					        	imagerSmallUrls = null;
					        	imagerBigUrls  = null;
							}
					        
					       // Needs mAdapter, which exists only after onResume ran with storage
					       // permissions granted.
					       mAdapter.setUrls(imagerSmallUrls, imagerBigUrls);
						   mAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Both photo submit outcomes show a toast and close the progress dialog if it is still
			// open.
			case SUBPHOTOFILE:
				CommonUtils.show(curAct, "图片上传失败，请重试!");
				if (mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}

				break;
			case SUBPHOTOSUCCESS:
				CommonUtils.show(curAct, "图片上传成功！");
				if (mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				break;
				
			case MSG_UPLOAD_SUCCESS:
				tv_uploadphoto.setText("已上传");
				tv_uploadphoto.setTextColor(Color.rgb(255, 99, 99));
				
				// The wall is reset to exactly one image, with the full URL used for both
				// thumbnail and full size.
				imagerSmallUrls =  new String[1];
				imagerSmallUrls[0] =CommonUtils.getFullImageUrl(mFeeUrl);
				imagerBigUrls =  new String[1];
				imagerBigUrls[0] =CommonUtils.getFullImageUrl(mFeeUrl);
				// Kept in step so the photo browser opens the same image.
				imagerBigUrl= CommonUtils.getFullImageUrl(mFeeUrl);
				// Without storage permissions there is no adapter, so only the label changes.
				if (!mChecker.lacksPermissions(PERMISSIONS)) {
					mAdapter.setUrls(imagerSmallUrls, imagerBigUrls);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_UPLOAD_FAILED:
				CommonUtils.show(FeeInputActivity.this, "上传图片失败");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors onResume's check, because mAdapter exists only when the permissions were
		// present.
		if (mChecker.lacksPermissions(PERMISSIONS)) {
		} else {
			mAdapter.cancelAllTasks();
		}
		// Cancels pending requests tagged with TAG so their callbacks do not touch a finished
		// screen.
		App.gRequestQueue.cancelAll(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same permission guard as onDestroy before using the adapter.
		if (mChecker.lacksPermissions(PERMISSIONS)) {
		}else {
			mAdapter.fluchCache();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 缺少权限时, 进入权限配置页面
		if (mChecker.lacksPermissions(PERMISSIONS)) {
			// Request code 111; onActivityResult finishes this screen when that page returns
			// result 1.
			PermissionSettingActivity.startActivityForResult(this,111, "存储", PERMISSIONS);
		}else {
			//装载显示凭证的adapter
	        mAdapter = new FeeWallAdapter(FeeInputActivity.this,0, imagerSmallUrls,imagerBigUrls,mPhotoWall);
	        mPhotoWall.setAdapter(mAdapter);
	        mPhotoWall.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	                    @Override
	                    public void onGlobalLayout() {
	                        // Columns are the whole number of thumbnail-plus-spacing widths that
	                        // fit, e.g. width 720 with 64+8 gives 10 columns, each 720/10-8 = 64
	                        // pixels tall.
	                        final int numColumns = (int) Math.floor(mPhotoWall
	                                        .getWidth()
	                                / (mImageThumbSize + mImageThumbSpacing));
	                        // The width is 0 before the first layout, giving 0 columns; the
	                        // listener stays attached until a real width arrives.
	                        if (numColumns > 0) {
	                            final int columnWidth = (mPhotoWall.getWidth() / numColumns)
	                                    - mImageThumbSpacing;
	                            mAdapter.setItemHeight(columnWidth);
	                            mPhotoWall.getViewTreeObserver()
	                                    .removeGlobalOnLayoutListener(this);
	                        }
	                    }
	                });
	        
	        // 点已上传的图片跳转到“图片浏览Activity”，点添加项则选择图片
	        mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                TextView view_photo_url = (TextView) view.findViewById(R.id.tv_photo_url);
	                TextView tv_photo_url_big = (TextView) view.findViewById(R.id.tv_photo_url_big);
	                // The add cell, or a cell with no URL, opens the single-photo picker.
	                if ("add".equals(view_photo_url.getText().toString()) || StringUtils.isEmpty(view_photo_url.getText().toString())) {
	                	if (!onlyRead) {		                	
	                		PhotoPickerIntent intent = new PhotoPickerIntent(FeeInputActivity.this);
		                    intent.setPhotoCount(1);
		                    intent.setShowCamera(true);
		                    intent.setShowGif(true);
		                    startActivityForResult(intent, REQUEST_IMAGE);
						}
	                } else {

						// A cell without a full-size URL cannot be browsed, so only a toast
						// appears.
						if (tv_photo_url_big == null|| "".equals(tv_photo_url_big.getText().toString())) {
							CommonUtils.show(curAct, "图片无链接");
						} else {
							isDelPhoto = 0;
							Intent intent = new Intent(curAct,PhotoBrowserActivity.class);
							intent.putExtra("IMAGEURL", imagerBigUrl);
							intent.putExtra("delImageurl",tv_photo_url_big.getText().toString());
							intent.putExtra("BigUrlPostion", position - 1);
							intent.putExtra("TYPE", isDelPhoto);
							intent.putExtra("BILLID", mDispCode);
							// NOINTERNET doubles as the request code for the photo browser.
							startActivityForResult(intent, NOINTERNET);
						}
					}
	            }
	        });
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		case R.id.tv_feetype:
		// Both the type label and the arrow hide the keyboard and then open the wheel.
		case R.id.iv_showfeewheel:	
			hideSoftInput();
			showFeeTypeWheel();
			break;
		case R.id.et_feecost:
			hideFeeTypeWheel();
			break;
		// Both photo labels open the same picker limited to one photo, with the camera option
		// shown.
		case R.id.tv_takephoto:
		case R.id.tv_uploadphoto:
			hideFeeTypeWheel();
			hideSoftInput();
			
			PhotoPickerIntent intent = new PhotoPickerIntent(FeeInputActivity.this);
            intent.setPhotoCount(1);
            intent.setShowCamera(true);
            intent.setShowGif(true);
            startActivityForResult(intent, REQUEST_IMAGE);
			break;
		case R.id.btn_feedelete:
			delFee();
			break;
		case R.id.btn_feesave:
			saveFee();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The permission settings page returning 1 ends this screen.
		if (requestCode == 111 && resultCode == 1) {
			finish();
		}
		
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                // When data is null, mSelectPath keeps whatever it held before.
                mSelectPath = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            StringBuilder sb = new StringBuilder();
            // The picker allows one photo, so joining the paths yields that single path.
            for (String p : mSelectPath) {
                sb.append(p);
            }
            String imgPathStr = sb.toString();
            File imgFile = new File(imgPathStr);
            // A path that no longer points to a file ends the flow without a message.
            if (!imgFile.exists()) {
                return;
            }
            // The photo is compressed and Base64-encoded before upload, so the request body stays
            // small.
            Bitmap bitmap = UploadPhotoUtil.getImage(imgPathStr);  //压缩图片
            String image2String = UploadPhotoUtil.bitmapToBase64(bitmap);  //压缩完的bitmap转成base64
            // release bitmap
            if (bitmap != null && !bitmap.isRecycled()) {
                // Recycled once the string is built, since only the encoded text is needed
                // afterward.
                bitmap.recycle();
            }
            uploadImage(image2String);
        }
		
	}

	private void uploadImage(String bigString){
		mProgressBar.show();
		try {
			JSONObject json = new JSONObject();
			// The encoded image is nested as data.data under the UploadPicBase64 command.
			json.put("cmd", "UploadPicBase64");

			JSONObject object = new JSONObject();
			object.put("data", bigString);


			json.put("data", object);
			
			JsonObjectRequest request = NetworkUtils.newJsonRequest(json.toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							mProgressBar.dismiss();

							try {
								// On ret 0 the returned data string becomes mFeeUrl; any other ret
								// only dismisses the progress dialog.
								int responseCode = response.getInt("ret");
								if (responseCode == 0) {
									String data = response.getString("data");
									mFeeUrl = data;
									mHandler.obtainMessage(MSG_UPLOAD_SUCCESS).sendToTarget();
								} 
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.obtainMessage(MSG_UPLOAD_FAILED).sendToTarget();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						    error.printStackTrace();
						    mProgressBar.dismiss();
							mHandler.obtainMessage(MSG_UPLOAD_FAILED).sendToTarget();
						}
					});
			
			// No tag or retry policy is set here, so Volley's request defaults apply.
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
		}
	}

	/**
	 * Nothing happens on scroll; the wheel selection is read only when OK is tapped.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
	}

}
