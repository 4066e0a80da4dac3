/*
 * Loads the fee list for one dispatch code from the server, shows each fee as a list row with its
 * image and payment status, and offers adding, editing, confirming or returning fees. What is
 * offered depends on the TYPE extra and the fee state in the response. Work flows through
 * mHandler: onCreate posts a load message, loadFeeList sends a Volley request, and parseFeeList
 * fills mFeeList and the shared Cache.gFeeTypeList. A success message then rebuilds the adapter
 * and runs updateStatusUI. Confirm and return go through processFee, whose success posts the load
 * message again; all requests carry TAG so onDestroy can cancel them.
 */
package com.prilatec.tcb.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import de.greenrobot.event.EventBus;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.FeeModel;
import com.prilatec.tcb.bean.FeeTypeModel;
import com.prilatec.tcb.cache.Cache;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.V;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeListActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = FeeListActivity.class.getSimpleName();
	/**
	 * Gates logging of the raw fee response and of the fee sum returned to the caller.
	 */
	private static boolean DEBUG = true;

	private Button btn_addfee;
	private Button btn_confirmfee, btn_returnfee;
	private Button btn_confirmpay;
	private TextView tv_feesum;
	private TextView tv_feenum;
	private TextView tv_feetype;
	private LinearLayout ll_fee;
	private LinearLayout ll_operator;

	/**
	 * Message codes for mHandler; the network callbacks post these rather than updating the views
	 * themselves.
	 */
	private final int MSG_LOAD_ACCOUNT_DETAIL = 0;
	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAILED = 2;
	private final int MSG_PROCESS_SUCCESS = 3;
	private final int MSG_PROCESS_FAILED = 4;
	private final int MSG_NET_ERROR = 5;

	private ListView mListView;
	private EfficientAdapter mAdapter;
	private ImageLoader mImageLoader; 

	private String mDispCode = "";
	private String mCheckNo = "";
	/**
	 * Set from the TYPE extra: 0 bookkeeping, 1 statement detail, 2 fee details. It picks the
	 * request command, whether rows can be edited and whether the totals panel is shown.
	 */
	private int mBizType;
	/**
	 * 0 means editable, 1 shows the confirm/return bar and 2 locks the fees. A response without
	 * feeState keeps the previous value.
	 */
	private int mFeeState = 0;

	/**
	 * These three totals are read only when mBizType is 1 and only displayed in that case.
	 */
	private String Cost; // 本次应收
	private String WriteOffTotalCost; // 已收合计
	private String TotalCost; // 应收合计

	/**
	 * Rebuilt by every parse; the adapter reads this list directly rather than keeping a copy.
	 */
	private List<FeeModel> mFeeList = new ArrayList<FeeModel>();
	private String mOtherFeeName;

	/**
	 * Timeout per request; the retry policies below allow zero retries, so each request is a
	 * single attempt.
	 */
	private final int mTimeoutMs = 15000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feelist);
		mDispCode = getIntent().getStringExtra("DispCode");
		
		initActionBar();
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);

		// A missing TYPE extra defaults to 0; only type 1 also reads a CheckNo for the statement
		// request.
		mBizType = getIntent().getIntExtra("TYPE", 0);
		if (mBizType == 1) {
			mCheckNo = getIntent().getStringExtra("CheckNo");
		}

		// Types 1 and 2 get a header link that opens the task details read-only.
		if (mBizType != 0) {
			tv_righttop.setText("任务详情");
			tv_righttop.setVisibility(View.VISIBLE);
			tv_righttop.setOnClickListener(this);
		}

		btn_addfee = V.f(this, R.id.btn_addfee);
		btn_addfee.setOnClickListener(this);

		tv_feesum = V.f(this, R.id.tv_feesum);
		tv_feenum = V.f(this, R.id.tv_feenum);
		tv_feetype = V.f(this, R.id.tv_feetype);

		ll_fee = V.f(this, R.id.ll_fee);
		ll_operator = V.f(this, R.id.ll_operator);

		btn_confirmfee = V.f(this, R.id.btn_confirmfee);
		btn_confirmfee.setOnClickListener(this);
		btn_returnfee = V.f(this, R.id.btn_returnfee);
		btn_returnfee.setOnClickListener(this);

		btn_confirmpay = V.f(this, R.id.btn_confirmpay);
		btn_confirmpay.setOnClickListener(this);

		mListView = V.f(this, R.id.lv_fee);

		// Thumbnails go through the app-wide request queue and a per-activity BitmapCache.
		mImageLoader = new ImageLoader(App.gRequestQueue, new BitmapCache());
	
		// A type outside 0 to 2 leaves the title unset and the add button at its layout default.
		switch (mBizType) {
		case 0:
			tv_title.setText("记账");
			btn_addfee.setVisibility(View.VISIBLE);
			break;
		case 1:
			tv_title.setText("账单详情");
			btn_addfee.setVisibility(View.GONE);
			break;
		case 2:
			tv_title.setText("费用明细");
			btn_addfee.setVisibility(View.VISIBLE);
			break;
		}

		// The first load goes through the handler so its network check runs before any request is
		// built.
		mHandler.obtainMessage(MSG_LOAD_ACCOUNT_DETAIL).sendToTarget();
	}

	/**
	 * 解析费用清单
	 */
	private int parseFeeList(JSONObject response) {

		// Returns 0 on success, 2 for a null response, 1 when data is null, or the server's
		// nonzero ret. Callers only test for 0. A JSONException thrown partway is caught and still
		// yields 0, with the lists filled up to that point.
		if (response == null) {
			return 2;
		}

		// Both lists are cleared before ret is checked, so a failed response leaves the fee list
		// and the shared type list empty.
		mFeeList.clear();
		Cache.gFeeTypeList.clear();

		try {
			int ret = response.getInt("ret");

			if (ret == 0) {
				JSONObject data = response.getJSONObject("data");
				if (data == null) {
					return 1;
				}
				// 费用项目
				if (!data.isNull("feeList")) {
					JSONArray arrItems = data.getJSONArray("feeList");
					if (arrItems != null) {
						int length = arrItems.length();
						JSONObject item;
						FeeModel itemModel;
						for (int i = 0; i < length; i++) {
							item = arrItems.getJSONObject(i);
							itemModel = new FeeModel();

							// Entries that FeeModel.parse rejects are skipped rather than failing
							// the whole list.
							if (itemModel.parse(item)) {
								mFeeList.add(itemModel);
							}
						}
					}
				}

				// getString throws when a key is absent; the catch below then ends parsing with
				// the remaining fields unread.
				if (mBizType == 1) {
					Cost = data.getString("cost");
					TotalCost = data.getString("totalCost");
					WriteOffTotalCost = data.getString("writeOffTotalCost");
				}
				// 费用状态
				if (data.has("feeState")) {
					mFeeState = data.getInt("feeState");
				}

				if (data.has("otherFeeName")) {
					mOtherFeeName = data.getString("otherFeeName");
				}

				// Fee types are loaded only while fees are editable, and any type named 运费 is left
				// out of the shared list.
				if (mFeeState == 0 && data.has("feeTypeList")) {
					JSONArray arrItems = data.getJSONArray("feeTypeList");
					if (arrItems != null) {
						int length = arrItems.length();

						JSONObject item;
						FeeTypeModel itemModel;
						for (int i = 0; i < length; i++) {
							item = arrItems.getJSONObject(i);
							itemModel = new FeeTypeModel();

							if (itemModel.parse(item) && !"运费".equals(itemModel.getFeeName())) {
								Cache.gFeeTypeList.add(itemModel);
							}
						}
					}
				}
			} else { // 失败
				return ret;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// 获取费用列表
	private void loadFeeList() {

		// The progress bar shown here is dismissed in the success listener, the error listener and
		// the catch block.
		mProgressBar.show();

		try {
			JSONObject mainObj = new JSONObject();
			JSONObject data = new JSONObject();
			// Types 0 and 2 query by dispatch code alone; type 1 uses the statement command and
			// also sends checkNo.
			if (mBizType == 0 || mBizType == 2) {
				mainObj.put("cmd", "GetAcountDetail");
			} else {
				mainObj.put("cmd", "GetStatementAcountDetail");
				data.put("checkNo", mCheckNo);
			}
			data.put("dispCode", mDispCode);
			mainObj.put("data", data);

			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(mainObj.toString(), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					mProgressBar.dismiss();

					if (DEBUG)
						Log.e(TAG, "FeeList:" + response.toString());
					// parse success
					if (parseFeeList(response) == 0) {
						mHandler.obtainMessage(MSG_LOAD_SUCCESS).sendToTarget();
					} else {
						String errmsg = "";
						if (response.has("msg")) {
							try {
								errmsg = response.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mHandler.obtainMessage(MSG_LOAD_FAILED, errmsg).sendToTarget();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();

					mProgressBar.dismiss();
					mHandler.obtainMessage(MSG_NET_ERROR).sendToTarget();
				}
			});
			
			// Zero retries make the backoff multiplier irrelevant; one 15-second attempt, then the
			// error listener.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(mTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// The tag lets onDestroy cancel this request.
			jsonRequest.setTag(TAG);
			App.gRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			mProgressBar.dismiss();
			e.printStackTrace();
		}

	}

	// 退回费用
	private void returnFee() {
		// State 0 sends the fees back to the editable state.
		processFee(0);
	}

	// 确认费用
	private void confirmFee() {
		// State 2 confirms the fees, after which updateStatusUI locks the add button.
		processFee(2);
	}

	// 退回、确认费用
	private void processFee(int feeState) {

		// Sends the new state for mDispCode. Success triggers a full reload, so the buttons follow
		// the feeState the server then reports.
		mProgressBar.show();

		try {
			JSONObject root = new JSONObject();
			root.put("cmd", "ConductAboutDispatch");

			JSONObject data = new JSONObject();

			data.put("dispCode", mDispCode);
			data.put("state", feeState);// 0：退回 2：确认

			root.put("data", data);

			JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(root.toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mProgressBar.dismiss();

					// fastjson maps the reply onto CommResponse; only ret decides success, and msg
					// is shown on failure.
					CommResponse resp = JSON.parseObject(response.toString(), CommResponse.class);
					if (resp.getRet() == 0) {
						mHandler.obtainMessage(MSG_PROCESS_SUCCESS).sendToTarget();
					} else {
						mHandler.obtainMessage(MSG_PROCESS_FAILED, resp.getMsg()).sendToTarget();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					mProgressBar.dismiss();
					mHandler.obtainMessage(MSG_NET_ERROR).sendToTarget();
				}
			});

			jsonRequest.setTag(TAG);
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(mTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			App.gRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			e.printStackTrace();
			mProgressBar.dismiss();
		}
	}

	/**
	 * Sums the fee amounts after stripping grouping commas, e.g. "1,234.50" and "65.50" give
	 * 1300.0. The first amount that fails to parse stops the loop, and the sum of the earlier
	 * items is returned.
	 */
	private double getFeeSum() {
		double sum = 0;
		try {
			int count = mFeeList.size();
			for (int i = 0; i < count; i++) {
				sum += Double.parseDouble(mFeeList.get(i).getMoney().replace(",", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sum;
	}

	// 根据状态更新用户界面
	private void updateStatusUI() {
		// Any state other than 0, 1 or 2 leaves the buttons as they were.
		switch (mFeeState) {
		case 0:
			btn_addfee.setEnabled(true);
			ll_operator.setVisibility(View.GONE);
			btn_confirmpay.setVisibility(View.GONE);
			break;
		case 1:
			btn_addfee.setEnabled(false);
			ll_operator.setVisibility(View.VISIBLE);
			btn_confirmpay.setVisibility(View.GONE);
			break;
		case 2:
			btn_addfee.setEnabled(false);
			ll_operator.setVisibility(View.GONE);
			btn_confirmpay.setVisibility(View.GONE);
			break;

		default:
			break;
		}

		// Uses the default locale with at least two fraction digits, e.g. 1300.0 shows as
		// "1,300.00" where the locale groups with commas.
		NumberFormat nf = java.text.NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		String result = nf.format(getFeeSum());
		tv_feesum.setText("总计:￥" + result); 

		if (mBizType == 1) {
			ll_fee.setVisibility(View.VISIBLE);

			tv_feetype.setText("应收合计:\n已收合计:\n本次应收");
			// The three amounts are joined with newlines to line up with the three labels above.
			tv_feenum.setText("￥" + TotalCost + "\n￥" + WriteOffTotalCost + "\n￥" + Cost);
		} else {
			ll_fee.setVisibility(View.GONE);
			
			// For bookkeeping the formatted sum is set as the result on every update, so the
			// caller gets the latest total when this screen finishes.
			if (mBizType == 0) {
				Intent intent = new Intent();
				intent.putExtra("FeeSum", result);
				setResult(0, intent);
				if (DEBUG) Log.e(TAG, "updateStatusUI:" + result);
			}
		}
	}

	/**
	 * Joins the listed fee names with commas and appends mOtherFeeName, e.g. fees A and B plus
	 * other name C give "A,B,C". This is passed to FeeInputActivity when adding a fee.
	 */
	private String hasFeeString() {
		StringBuilder sb = new StringBuilder();
		int size = mFeeList.size();
		for (int i = 0; i < size; i++) {
			sb.append(mFeeList.get(i).getFeeName());
			if (i != size - 1) {
				sb.append(",");
			}
		}
		if (!StringUtils.isEmpty(mOtherFeeName)) {
			sb.append(",");
			sb.append(mOtherFeeName);
		}
		return sb.toString();
	}

	/**
	 * The header link only has a listener for types 1 and 2; add is refused once mFeeState is not
	 * 0.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lefttop: // 返回
			onBackPressed();
			break;
		case R.id.tv_righttop: // 任务详情
			Intent i = new Intent(this, BillDetailsActivity.class);
			i.putExtra("onlyRead", true);
			i.putExtra("BILLID", mDispCode);
			startActivity(i);
			break;
		case R.id.btn_addfee: // 添加费用
			if (mFeeState == 0) {
				i = new Intent(this, FeeInputActivity.class);
				i.putExtra("feeObj", "");
				i.putExtra("dispCode", mDispCode);
				i.putExtra("hasFeeString", hasFeeString());
				// Request code 1 for both add and edit; a new fee passes an empty feeObj where row
				// edits pass the FeeModel.
				startActivityForResult(i, 1);
			} else {
				CommonUtils.show(this, "费用已锁定");
			}
			break;
		case R.id.btn_confirmfee: // 确认费用
			// onAny receives both buttons, so the action is chosen by comparing the DialogAction
			// name; the network is checked only after the user agrees.
			new MaterialDialog.Builder(this).title("提示").content("确认费用后将不能修改，确认提交吗？").positiveText("确定").negativeText("取消").positiveColorRes(R.color.blue).negativeColorRes(R.color.blue)
					.onAny(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							if ("POSITIVE".equals(which.name())) {
								if (NetworkUtils.isNetworkAvailable(FeeListActivity.this)) {
									confirmFee();
								} else {
									CommonUtils.show(FeeListActivity.this, getResources().getString(R.string.string_network_invalid));
								}
								dialog.dismiss();
							} else if ("NEGATIVE".equals(which.name())) {
								dialog.dismiss();
							}
						}
					}).show();

			break;
		case R.id.btn_returnfee: // 退回费用
			new MaterialDialog.Builder(this).title("提示").content("确定要退返费用吗？").positiveText("确定").negativeText("取消").positiveColorRes(R.color.blue).negativeColorRes(R.color.blue)
					.onAny(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							if ("POSITIVE".equals(which.name())) {
								if (NetworkUtils.isNetworkAvailable(FeeListActivity.this)) {
									returnFee();
								} else {
									CommonUtils.show(FeeListActivity.this, getResources().getString(R.string.string_network_invalid));
								}
								dialog.dismiss();
							} else if ("NEGATIVE".equals(which.name())) {
								dialog.dismiss();
							}
						}
					}).show();

			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged TAG so none of their listeners is called after the activity
		// is gone.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only resultCode 1 counts and the request code is not checked. It reloads the list and
		// posts the string event EVT_FEE_CHANGED on the default EventBus.
		if (resultCode == 1) {
			mHandler.obtainMessage(MSG_LOAD_ACCOUNT_DETAIL).sendToTarget();

			EventBus.getDefault().post("EVT_FEE_CHANGED");
		}
	}

	// 列表业务
	private class EfficientAdapter extends BaseAdapter {
		/**
		 * Renders mFeeList rows; a new adapter is created after each successful load instead of
		 * notifying an old one.
		 */
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFeeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows have their image and image listener reset first so an earlier row's photo
		 * or click target does not show through.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_accounting, null);
				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.tv_feetype = (TextView) convertView.findViewById(R.id.tv_feetype);
				holder.tv_feecost = (TextView) convertView.findViewById(R.id.tv_feecost);
				holder.tv_feestatus = (TextView) convertView.findViewById(R.id.tv_feestatus);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
				holder.iv_photo.setImageResource(R.drawable.ic_fee_photo);
				holder.iv_photo.setOnClickListener(null);
				holder.iv_photo.setClickable(false);
			}

			final FeeModel fm = mFeeList.get(position);
			if (fm != null) {
				holder.tv_feetype.setText(fm.getFeeName());
				holder.tv_feecost.setText(fm.getMoney());

				// When getIntCost and getIntPayCost differ and something is paid, e.g. 100 and 40,
				// the row shows 部分收款 with the HTML amount and the paid money. Equal nonzero values
				// show 已收款, and zero paid hides the status.
				if (fm.getIntCost() != fm.getIntPayCost()) { // 金额不一致时显示部分收款
					if (fm.getIntPayCost() == 0) {
						holder.tv_feestatus.setVisibility(View.GONE);
					} else {
						holder.tv_feestatus.setVisibility(View.VISIBLE);
						holder.tv_feestatus.setText("部分收款");
						String s = "<font color='black'><big>{1}</big></font><small><font color='gray'>(已收</font><font color='black'>{2}</font><font color='gray'>)</font></small>".replace("{1}", fm.getMoney())
								.replace("{2}", fm.getWriteOffMoney());
						holder.tv_feecost.setText(Html.fromHtml(s));
					}
				} else { // 显示已收款
					if (fm.getIntPayCost() == 0) {
						holder.tv_feestatus.setVisibility(View.GONE);
					} else {
						holder.tv_feestatus.setVisibility(View.VISIBLE);
						holder.tv_feestatus.setText("已收款");
					}
				}

				// 加载图片
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iv_photo, R.drawable.ic_fee_photo, R.drawable.ic_fee_photo);
				// The thumbnail is requested only for a non-empty small URL, with ic_fee_photo as
				// both default and error image. Tapping opens the full image only when a full URL
				// also exists.
				if (!StringUtils.isEmpty(fm.getSmallImageUrl())) {
					mImageLoader.get(CommonUtils.getFullImageUrl(fm.getSmallImageUrl()), listener);
					Log.e("LoadIMG_URL", CommonUtils.getFullImageUrl(fm.getSmallImageUrl()));

					if (!StringUtils.isEmpty(fm.getImageUrl())) {
						holder.iv_photo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(FeeListActivity.this, PhotoBrowserActivity.class);
								i.putExtra("IMAGEURL", CommonUtils.getFullImageUrl(fm.getImageUrl()));
								startActivity(i);
							}
						});
					}
				}
			}

			// Rows become clickable only for types 0 and 2 in state 0. Read-only fees, fees with
			// any paid amount, and the three named fee types answer with a toast instead of
			// opening the editor.
			if (mFeeState == 0 && (mBizType == 0 || mBizType == 2)) { // 仅在可编辑状态下允许修改费用
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean checkfee = false;
						if (!"物流责任险".equals(fm.getFeeName()) && !"预付费".equals(fm.getFeeName()) && !"扣除管理费".equals(fm.getFeeName())) {
							checkfee = true;
						}
						if (fm.isReadOnly() || (fm.getIntPayCost() > 0) || !checkfee) { // 只读、已收款或指定类型的费用不可编辑
							CommonUtils.show(FeeListActivity.this, "此费用不可编辑");
						} else {
							Intent i = new Intent(FeeListActivity.this, FeeInputActivity.class);
							i.putExtra("feeObj", fm);
							i.putExtra("dispCode", mDispCode);
							startActivityForResult(i, 1);
						}
					}
				});
			}
			return convertView;
		}
	}

	// 缓存业务
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;
		public BitmapCache() {
			// Capacity is counted in bytes through sizeOf, e.g. a 100x100 ARGB_8888 bitmap is 400
			// × 100 = 40000 bytes, so about 26 such thumbnails fit in 1 MiB before
			// least-recently-used ones are evicted.
			int maxSize = 1024 * 1024;// 最大1M
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getRowBytes() * value.getHeight();
				}
			};
		}
		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}

	/**
	 * Stored as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView iv_photo;
		TextView tv_feetype;
		TextView tv_feecost;
		TextView tv_feestatus;
	}

	/**
	 * Built during activity construction, so it runs on that thread's looper. It is the single
	 * place where loads start and results reach the views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_ACCOUNT_DETAIL: // 加载费用列表
				// When offline only a toast is shown; no request is made and the progress bar
				// never appears.
				if(NetworkUtils.isNetworkAvailable(FeeListActivity.this)){
					loadFeeList();
				}else{
					CommonUtils.show(FeeListActivity.this, getResources().getString(R.string.string_network_invalid));
				}
				break;
			case MSG_LOAD_SUCCESS:
				Log.e("MSG_LOAD_SUCCESS", "MSG_LOAD_SUCCESS");

				mAdapter = new EfficientAdapter(FeeListActivity.this);
				mListView.setAdapter(mAdapter);
				updateStatusUI();
				break;
			case MSG_LOAD_FAILED: // 失败返回信息
				String error = (msg.obj != null) ? msg.obj.toString() : "";
				CommonUtils.show(FeeListActivity.this, error);
				break;
			case MSG_PROCESS_SUCCESS : // 操作成功
				// A confirm or return reloads the list to pick up the new state; for type 2 the
				// result code 10 is set for the caller.
				mHandler.obtainMessage(MSG_LOAD_ACCOUNT_DETAIL).sendToTarget();
				if(mBizType ==2){
					setResult(10);
				}
				break;
			case MSG_PROCESS_FAILED:
				error = (msg.obj != null) ? msg.obj.toString() : "";
				CommonUtils.show(FeeListActivity.this, error);
				break;
			case MSG_NET_ERROR:
				CommonUtils.show(FeeListActivity.this, "网络不给力，请稍后再试");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
