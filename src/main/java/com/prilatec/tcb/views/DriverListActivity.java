/*
 * Lists the user's drivers and lets them be added, edited or deleted. postGetDriverList sends one
 * GetDriverList request for up to 1000 rows, and its Volley callbacks post the result to the
 * main-thread Handler, which refills driverList and installs a fresh MyBaseAdapter over it. The
 * list is requested in onCreate, in every onResume, after a pull-to-refresh and after each delete
 * reply. A long press asks for confirmation and sends DeleteDriverInfo for the stored driverId,
 * while row buttons open AddDriverActivity for editing or PhotoBrowserActivity for the larger
 * photo.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.DriverListBean;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的司机的列表界面
 * 
 */
public class DriverListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	private TextView title;
	private ImageView back;
	private XListView driverListView;
	private MyBaseAdapter adapter;
	private Button addDriver;
	private Activity act;
	private DriverListBean driverListBean;
	private ViewHolder vh;
	/**
	 * Only ever 1 in this code, so every successful reply replaces the whole list.
	 */
	private int currPage = 1;
	/**
	 * Text shown as the header's last-refresh time; it starts as a placeholder phrase and onLoad
	 * moves it forward.
	 */
	private String lastTime = "很久之前";
	private static final String TAG = DriverListActivity.class.getSimpleName();
	/**
	 * Backs MyBaseAdapter and is changed only in the handler, on the main thread.
	 */
	private List<DriverListBean.DriverInfo> driverList = new ArrayList<DriverListBean.DriverInfo>();

	private ImageLoader imageLoader;
	/**
	 * Holds the id of the last long-pressed row so the delete dialog callback can read it; a
	 * second long press before confirming overwrites it.
	 */
	private String driverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydriver);

		act = this;
		initController();
		// Requesting before initView is safe because the reply reaches the Handler only after
		// onCreate returns; onResume then runs and requests page 1 again.
		mProgressBar.show();
		postGetDriverList(currPage);
		initView();
		title.setText("我的司机");
		back.setOnClickListener(this);
		addDriver.setOnClickListener(this);
		driverListView.setOnItemLongClickListener(this);

		// Load-more is off because one request already asks for up to 1000 rows; only
		// pull-to-refresh is enabled.
		driverListView.setPullLoadEnable(false);
		driverListView.setPullRefreshEnable(true);
		driverListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Waits 2 s, re-requests the list and closes the header at once, without waiting
				// for the reply.
				hander.postDelayed(new Runnable() {

					@Override
					public void run() {
						postGetDriverList(currPage);
						onLoad(driverListView);
					}
				}, 2000);
			}

			@Override
			public void onPreRefresh() {
			}

			@Override
			public void onLoadMore() {
				hander.postDelayed(new Runnable() {

					@Override
					public void run() {
					}
				}, 2000);
			}
		});
	}

	private void initController() {
		imageLoader = new ImageLoader(App.gRequestQueue, new BitmapCache());
	}

	private void initView() {
		title = (TextView) findViewById(R.id.tv_titletext);
		back = (ImageView) findViewById(R.id.iv_lefttop);
		driverListView = (XListView) findViewById(R.id.lv_mydriver);
		addDriver = (Button) findViewById(R.id.btn_addriver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_addriver:
			Intent intent = new Intent(this, AddDriverActivity.class);
			// TYPE 1 here for adding; the row's edit button sends TYPE 0 together with a driverId.
			intent.putExtra("TYPE", 1);
			startActivity(intent);
			break;
		case R.id.iv_lefttop:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 请求司机列表
	 */
	public void postGetDriverList(int pageIndex) {
		try {
			final int pageSize = 1000;
			JSONObject json = new JSONObject();
			json.put("cmd", "GetDriverList");
			JSONObject data = new JSONObject();
			data.put("pageIndex", pageIndex);
			data.put("pageSize", pageSize);
			json.put("data", data);
			// The surrounding try only covers building and queueing; exceptions inside the
			// callbacks happen later on the main thread and are not caught by it.
			JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							driverListBean = JSON.parseObject(response.toString(), DriverListBean.class);
							// A ret of 0 sends the bean as SUCCESS; any other ret sends the
							// server's msg text, which the handler shows as a toast.
							if (driverListBean.ret == 0) {
								Message msg = hander.obtainMessage();
								msg.obj = driverListBean;
								msg.what = SUCCESS;
								hander.sendMessage(msg);
							} else {
								Message msg = hander.obtainMessage();
								msg.obj = driverListBean.msg;
								msg.what = NOTGETDATA;
								hander.sendMessage(msg);
							}
						}
					}, new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hander.sendEmptyMessage(GETDRIVERFAIL);
						}
					});
			// 10 s timeout with one retry; Volley grows the timeout by the multiplier 1.0, so the
			// retry waits 20 s, giving up to about 30 s before GETDRIVERFAIL.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			jsonObjectRequest.setTag(TAG);
			App.gRequestQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final int SUCCESS = 0X0000;
	private static final int NOTGETDATA = 0X0001;
	private static final int GETDRIVERFAIL = 0X0002;
	private static final int DeleteSUCCESS = 0X0003;
	private static final int NOINTERNET = 0X0004;

	private Handler hander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its code, resets the header time and dismisses the progress
			// bar.
			driverListView.setRefreshTime(lastTime);
			mProgressBar.dismiss();
			switch (msg.what) {
			case SUCCESS:
				driverListBean = (DriverListBean) msg.obj;
				// With currPage fixed at 1 the old rows are cleared first; a reply of 4 rows after
				// a list of 5 leaves exactly 4.
				if (currPage == 1 && driverList.size() > 0) {
					driverList.clear();
				}
				for (int i = 0; i < driverListBean.data.list.size(); i++) {
					driverList.add(driverListBean.data.list.get(i));
				}
				// A new adapter is installed on each success instead of reusing the old one.
				adapter = new MyBaseAdapter();
				driverListView.setDividerHeight(0);
				driverListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case NOTGETDATA:
				CommonUtils.show(act, (String) msg.obj);
				break;
			case GETDRIVERFAIL:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			case DeleteSUCCESS:
				// 删除成功，告诉用户
				CommonUtils.show(act, (String) msg.obj);
				break;
			case NOINTERNET:
				driverList.clear();
				adapter = new MyBaseAdapter();
				driverListView.setDividerHeight(0);
				driverListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			default:
				CommonUtils.show(act, "连接服务器失败，请重试！");
				break;
			}
		}
	};

	/**
	 * 删除司机的提示框
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are offset by one from driverList, so position 1 maps to driverList[0].
		driverId = driverList.get(position - 1).ID;
		new MaterialDialog.Builder(act).title("警告").content("确定删除此司机吗？").positiveText("确定").negativeText("取消")
				.positiveColorRes(R.color.blue).negativeColorRes(R.color.blue)
				.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The button is identified by the DialogAction enum constant's name.
						if ("POSITIVE".equals(which.name())) {
							mProgressBar.show();
							try {
								JSONObject json = new JSONObject();
								json.put("cmd", "DeleteDriverInfo");
								JSONObject data = new JSONObject();
								data.put("id", driverId);
								json.put("data", data);
								JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
										new Response.Listener<JSONObject>() {

											@Override
											public void onResponse(JSONObject response) {
												// The server's msg is shown whatever ret holds, and
												// the list is then requested again;
												// notifyDataSetChanged runs before that new list
												// arrives.
												CommResponse commResponse = JSON.parseObject(response.toString(),
														CommResponse.class);
												Message msg = hander.obtainMessage();
												msg.obj = commResponse.getMsg();
												msg.what = DeleteSUCCESS;
												hander.sendMessage(msg);
												postGetDriverList(currPage);
												adapter.notifyDataSetChanged();
											}
										}, new com.android.volley.Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												mProgressBar.dismiss();
												hander.sendEmptyMessage(GETDRIVERFAIL);
											}
										});
								// 10 s timeout and one retry; with multiplier 1.0f the retry waits
								// 20 s.
								jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
								jsonObjectRequest.setTag(TAG);
								App.gRequestQueue.add(jsonObjectRequest);
							} catch (Exception e) {
								mProgressBar.dismiss();
								e.printStackTrace();
							}
						} else if ("NEGATIVE".equals(which.name())) {
							dialog.dismiss();
						}
					}
				}).show();
		// Returning false reports the long press as not consumed.
		return false;
	}

	/**
	 * 适配器
	 */
	class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return driverList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read driverList directly in getView, so these return constants.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// When convertView is recycled, this new holder is discarded and the one stored in the
			// view's tag is used instead.
			vh = new ViewHolder();
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_personinfro_driverlist, null);
				vh.carNO = (TextView) convertView.findViewById(R.id.tv_carno);
				vh.personInfo = (TextView) convertView.findViewById(R.id.tv_driverinfo);
				vh.change = (TextView) convertView.findViewById(R.id.tv_change);
				vh.driverPhoto = (ImageView) convertView.findViewById(R.id.iv_driver_photo);
				vh.seaId = (TextView) convertView.findViewById(R.id.tv_seaid);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// DriverImageUrl is a comma-separated pair; for "s.jpg,l.jpg" the row loads s.jpg as
			// the thumbnail.
			if (driverList.get(position).DriverImageUrl != null
					&& !"".equals(driverList.get(position).DriverImageUrl)) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(vh.driverPhoto,
						R.drawable.ic_driving_license, R.drawable.ic_driving_license);
				imageLoader.get(driverList.get(position).DriverImageUrl.split(",")[0], listener);
			} else {
				// A recycled row must not keep the previous driver's photo.
				vh.driverPhoto.setImageResource(R.drawable.ic_driving_license);
			}

			// The listener is set on every bind so it captures this row's position, not that of
			// the view's earlier row.
			vh.driverPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only an exactly two-part value opens the browser with the second part (l.jpg
					// in the example above); a toast is shown first when that part is empty.
					if (driverList.get(position).DriverImageUrl != null
							&& driverList.get(position).DriverImageUrl.split(",").length == 2) {
						if (driverList.get(position).DriverImageUrl.split(",")[1] == null
								|| "".equals(driverList.get(position).DriverImageUrl.split(",")[1])) {
							CommonUtils.show(act, "暂无图片！");
						}
						Intent intent = new Intent(act, PhotoBrowserActivity.class);
						intent.putExtra("IMAGEURL", driverList.get(position).DriverImageUrl.split(",")[1]);
						startActivity(intent);
					}
				}
			});
			vh.personInfo.setText(driverList.get(position).DriverName + "  "
					+ driverList.get(position).DriverPhone);
			vh.carNO.setText(driverList.get(position).CarNo);
			vh.seaId.setText(driverList.get(position).ClearanceCard);
			// Captured per bind so the edit button sends this row's id.
			final String driverId = driverList.get(position).ID;
			vh.change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DriverListActivity.this, AddDriverActivity.class);
					intent.putExtra("driverId", driverId);
					intent.putExtra("TYPE", 0);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	private class ViewHolder {
		private TextView change;
		private TextView carNO;
		private TextView personInfo;
		private ImageView driverPhoto;
		private TextView seaId;
	}

	/**
	 * Stops both header and footer animations, shows the previous lastTime, then records now; the
	 * header therefore shows when the previous refresh ended, or the placeholder phrase on the
	 * first refresh.
	 */
	private void onLoad(XListView xlistview) {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime(lastTime);
		lastTime = new Date().toLocaleString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on return from AddDriverActivity, so an added or edited driver shows up on
		// return.
		postGetDriverList(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests tagged with TAG and a pending refresh, so their callbacks do not
		// reach the destroyed views.
		hander.removeCallbacksAndMessages(null);
		App.gRequestQueue.cancelAll(TAG);
	}

	/**
	 * Same memory cache as in the profile screen: 1024 × 1024 bytes of pixel data, evicting the
	 * least recently used bitmaps first.
	 */
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			int maxSize = 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				// 大小
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Row bytes times height, e.g. 400 × 100 = 40,000 for a 100×100 ARGB_8888
					// bitmap.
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
