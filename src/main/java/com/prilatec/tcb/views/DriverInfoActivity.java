/*
 * Shows the signed-in user's profile. onCreate builds the image loader, binds the views, then
 * getMyInfo fetches the profile from the network or, with no connection, from an offline cache
 * keyed by the MD5 of the request JSON. Both paths end by sending a message to the main-thread
 * Handler, which fills the text fields and starts the photo load from the DriverInfosBean it
 * receives, or shows a toast on failure. A successful network reply is written to the offline
 * cache before display, so a later offline visit can show it, and requests tagged TAG are
 * cancelled when the activity is destroyed.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.DriverInfosBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机信息的界面
 * 
 */

public class DriverInfoActivity extends BaseActivity implements View.OnClickListener {
	private Activity act;

	// 司机信息实体类
	private DriverInfosBean driverInfosBean;
	/**
	 * Message codes for hander; NOTGETDATA and NOINTERNET get their own toasts, and any other code
	 * falls to the default toast.
	 */
	private static final int SUCCESS = 0x0000;
	private static final int NOTGETDATA = 0X0001;
	private static final int GETCARINFO = 0X0002;
	private static final int NOINTERNET = 0X0004;
	private static final int NOGETDATA = 0X0005;

	// 司机照片
	private ImageView driverPhoto;

	// 车牌号
	private TextView carNo;
	private TextView driverInfo;
	// 海关编号
	private TextView sea;
	// 马力
	private TextView mali;
	// 是否GPS
	private TextView driverBen;
	// 许可证
	private TextView beian;
	// 是否有许可证
	private TextView isGPS;
	// 变更信息
	private TextView changeInfo;
	/**
	 * Serves both as the log tag and as the Volley request tag that onDestroy cancels by.
	 */
	private static final String TAG = DriverInfoActivity.class.getSimpleName();

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_personinfro_driver);

		act = this;
		// imageLoader and the views are ready before getMyInfo runs, because the handler uses both
		// once the result message is delivered.
		initController();
		initView();
		getMyInfo();
	}

	private void initController() {
		// Loads through the app-wide request queue and keeps decoded bitmaps in this activity's
		// BitmapCache, so a repeated HeadUrl is served from memory.
		imageLoader = new ImageLoader(App.gRequestQueue, new BitmapCache());
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		initActionBar();
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);
		tv_title.setText("我的资料");
		changeInfo = (TextView) findViewById(R.id.tv_changeinfo);
		driverInfo = (TextView) findViewById(R.id.tv_driver_info);
		sea = (TextView) findViewById(R.id.tv_sea);
		carNo = (TextView) findViewById(R.id.tv_carNo);
		mali = (TextView) findViewById(R.id.tv_mali);
		driverBen = (TextView) findViewById(R.id.tv_driverben);
		beian = (TextView) findViewById(R.id.tv_beian);
		isGPS = (TextView) findViewById(R.id.tv_isGPS);
		driverPhoto = (ImageView) findViewById(R.id.iv_driver_photo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理获取结果并显示
	 */
	private Handler hander = new Handler() {
		// Runs on the main thread, because the Handler is created with the activity's looper; the
		// progress bar is hidden first, for every message code.
		@Override
		public void handleMessage(Message msg) {
			mProgressBar.hide();
			switch (msg.what) {
			case SUCCESS:
				// SUCCESS carries a DriverInfosBean in msg.obj whose data is read without a null
				// check.
				driverInfosBean = (DriverInfosBean) msg.obj;
				mali.setText(driverInfosBean.data.Horsepower);
				// The driverBen field shows 有 when GPSId is non-null and non-empty and 无
				// otherwise; the isGPS field below does the same from DriverBookNo.
				if (driverInfosBean.data.GPSId != null && !"".equals(driverInfosBean.data.GPSId)) {
					driverBen.setText("有");
				} else {
					driverBen.setText("无");
				}
				if (driverInfosBean.data.DriverBookNo != null && !"".equals(driverInfosBean.data.DriverBookNo)) {
					isGPS.setText("有");
				} else {
					isGPS.setText("无");
				}
				beian.setText(driverInfosBean.data.Record);
				driverInfo.setText(driverInfosBean.data.UserName);
				sea.setText(driverInfosBean.data.TruckNo);
				// The same drawable is the placeholder and the error image, so it shows while
				// loading and when the load fails.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(driverPhoto,
						R.drawable.ic_driving_license, R.drawable.ic_driving_license);
				imageLoader.get(CommonUtils.getFullImageUrl(driverInfosBean.data.HeadUrl), listener);
				mProgressBar.hide();
				break;
			case NOTGETDATA:
				CommonUtils.show(act, "获取数据失败，请重试");
				break;
			case NOINTERNET:
				CommonUtils.show(act, "网络异常");
				break;
			default:
				CommonUtils.show(act, "网络不给力，请稍后再试！");
				break;
			}
		}
	};

	/**
	 * 获取我的信息的接口
	 */
	public void getMyInfo() {
		// Hidden again by the handler on every message it receives.
		mProgressBar.show();
		// 通过MD5的判断
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", "GetUserProfile");
			obj.put("data", new JSONObject());
		} catch (Exception e) {
			// The method continues after a failure here and still sends whatever obj holds.
			e.printStackTrace();
			mProgressBar.hide();
		}

		// Offline cache key: the same request JSON always yields the same MD5, so the entry saved
		// by an online success is the one found offline.
		final String md5Str = SysUtils.string2MD5(obj.toString());

		if (!NetworkUtils.isNetworkAvailable(act)) {
			try {
				List<OfflineCaching> offLineCachinglist = DBManager.getOCList(md5Str);
				// Only the first cached entry is used; no entry, a parse error or a database error
				// all end in NOTGETDATA.
				if (offLineCachinglist.size() > 0) {
					driverInfosBean = JSON.parseObject(offLineCachinglist.get(0).getJson(),
							DriverInfosBean.class);
					Message msg = hander.obtainMessage();
					msg.obj = driverInfosBean;
					msg.what = SUCCESS;
					hander.sendMessage(msg);
				} else {
					hander.sendEmptyMessage(NOTGETDATA);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				hander.sendEmptyMessage(NOTGETDATA);
			}
		} else {
			JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(obj.toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.e(TAG, response.toString());
							// Starts at 1, so a missing or non-integer "ret" counts as failure;
							// only 0 is success.
							int status = 1;
							try {
								status = response.getInt("ret");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (status == 0) {
								// 保存离线缓存
								DBManager.saveOrupdateOfflineCache(md5Str, response.toString());
								driverInfosBean = JSON.parseObject(response.toString(), DriverInfosBean.class);
								Message msg = hander.obtainMessage();
								msg.obj = driverInfosBean;
								msg.what = SUCCESS;
								hander.sendMessage(msg);
							} else {
								hander.sendEmptyMessage(NOTGETDATA);
							}
						}
					}, new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mProgressBar.hide();
							hander.sendEmptyMessage(NOTGETDATA);
						}
					});
			// 10 s timeout with 0 retries: one attempt, and the error listener fires if it fails.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
					0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			jsonObjectRequest.setTag(TAG);
			App.gRequestQueue.add(jsonObjectRequest);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.gRequestQueue.cancelAll(TAG);
	}

	/**
	 * Memory cache for ImageLoader, bounded to 1024 × 1024 bytes of pixel data rather than a count
	 * of bitmaps.
	 */
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			int maxSize = 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Bytes per row times rows; a 100×100 ARGB_8888 bitmap has 400-byte rows, so
					// it weighs 40,000 and about 26 fit in the budget.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}

			};
		}

		@Override
		public Bitmap getBitmap(String key) {
			return mCache.get(key);
		}

		@Override
		public void putBitmap(String key, Bitmap bitmap) {
			mCache.put(key, bitmap);
		}
	}
}
