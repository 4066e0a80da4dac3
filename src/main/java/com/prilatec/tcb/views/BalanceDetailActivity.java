/*
 * Shows the line items of one reconciliation statement and lets the user confirm it, reverse it or
 * acknowledge receipt of payment. The static fields state, stateId and balanceDate are read in
 * onCreate, so they need values before the activity starts. The list is loaded page by page
 * through a JSON command on Volley's shared queue, or from an offline cache keyed by the MD5 of
 * the request body when there is no network. Every request callback ends by posting a message code
 * to MyHandler. MyHandler dismisses the progress bar, shows errors, rebinds the list and totals,
 * or closes the screen after a successful action.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import org.ocpsoft.prettytime.PrettyTime;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BalanceDetailBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BalanceDetailActivity.class.getSimpleName();
    /**
     * Message codes posted to MyHandler. NOTLOGIN is sent for any nonzero ret from the server and
     * carries the server's msg text in obj, not only for login failures.
     */
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESSL_PAY = 6;
    private static final int SUCCESSL_RETURNPAY = 7;
    private static final int SUCCESSL_GETMONEY = 8;
    /**
     * A value of -1 means no saved scroll target. Any other value makes the next successful load
     * select row preJumpPosition - 1, after which it is reset to -1.
     */
    private int preJumpPosition = -1;
    private MyHandler mHandler = new MyHandler(this);
    /**
     * This one list is shared by the request callbacks that fill it and by every adapter built
     * over it. A refresh clears and refills it, while load-more appends to it.
     */
    private List<BalanceDetailBean.Data.StatementDetail> balanceDetailList = Collections.synchronizedList(new ArrayList<BalanceDetailBean.Data.StatementDetail>());

    private EfficientAdapter efficientAdapter;
	/**
	 * Statement totals copied from the latest parsed response. MyHandler shows them with a "¥"
	 * prefix.
	 */
	public static String TotalCost;
	public static String balanceDate;
    private BalanceDetailBean balanceDetailBean;
	private String allMoney;
	/**
	 * state picks which action buttons initViews shows. stateId is sent as checkNo with every
	 * request and passed on to FeeListActivity.
	 */
	public static String state;
	public static String stateId;
    /**
     * One-based page number. It is advanced by load-more and stepped back when that load fails.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_ck;
    private TextView tv_je;
	private Button btn_qbqr;
	private Button btn_qbtf;
	private Button btn_qbsk;
	private Context mContext;

	private MyClickListener mClickListener = new MyClickListener();
	private XListView lv_balance;
	private Date lastDate;
	private TextView tv_writeoff_totalcost_je;
	public static String WriteOffTotalCost;
	private TextView tv_cost_je;
	public static String Cost;
	public static String TotalMoney;


	/**
	 * Handles the three action buttons and the tv_ck link. Confirm and reverse send their request
	 * at once, while receive first asks the user in a dialog.
	 */
	private class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_qbqr:
				HttpPay(stateId);
				break;
			case R.id.btn_qbsk:
				new MaterialDialog.Builder(mContext)
					.title("")
					.content("点击确认收款即证明您已经收到该费用,是否确认")
					.positiveText("确认")
					.negativeText("取消")
					.positiveColorRes(R.color.blue)
					.negativeColorRes(R.color.blue)
					.onAny(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// The dialog action is matched by its enum constant name. Only the
							// positive button sends the receive request; the negative button just
							// closes the dialog.
							if ("POSITIVE".equals(which.name())) {
								HttpGetMoney(stateId);
								dialog.dismiss();
							} else if ("NEGATIVE".equals(which.name())) {
								dialog.dismiss();
							}
						}
					})
					.show();
				break;
			case R.id.btn_qbtf:
				HttpReturnpay(stateId);
				break;
			case R.id.tv_ck:
				// Opens JoinFeeActivity with no extras.
				startActivity(new Intent(BalanceDetailActivity.this, JoinFeeActivity.class));
				break;
			default:
				break;
			}
		}

	}


    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balancedetail);
        // The order matters. initVars attaches listeners to the views found here, and it sets
        // mContext, which the first request needs for its network check, so the request has to
        // come last.
        initViews();
		initVars();
        HttpGetStatementDetailList(pageIndex, pageSize, false);
    }

	private void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_lefttop);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_ck = (TextView) findViewById(R.id.tv_ck);
        tv_je = (TextView) findViewById(R.id.tv_je);
		tv_writeoff_totalcost_je = (TextView) findViewById(R.id.tv_writeoff_totalcost_je);
		tv_cost_je = (TextView) findViewById(R.id.tv_cost_je);
		btn_qbqr = (Button) findViewById(R.id.btn_qbqr);
		btn_qbtf = (Button) findViewById(R.id.btn_qbtf);
		btn_qbsk = (Button) findViewById(R.id.btn_qbsk);
		// Button states: pending shows confirm and reverse; paid shows only receive; unpaid hides
		// all three; completed shows receive relabelled and grayed. Any other state leaves the
		// layout's default visibility.
		if ("待对账".equals(state)) {
			btn_qbsk.setVisibility(View.GONE);
			btn_qbtf.setVisibility(View.VISIBLE);
			btn_qbqr.setVisibility(View.VISIBLE);
		} else if ("已付款".equals(state)) {
			btn_qbsk.setVisibility(View.VISIBLE);
			btn_qbtf.setVisibility(View.GONE);
			btn_qbqr.setVisibility(View.GONE);
		} else if ("未付款".equals(state)) {
			btn_qbsk.setVisibility(View.GONE);
			btn_qbtf.setVisibility(View.GONE);
			btn_qbqr.setVisibility(View.GONE);
		} else if ("已完成".equals(state)) {
			btn_qbsk.setVisibility(View.GONE);
			btn_qbsk.setVisibility(View.VISIBLE);
			btn_qbsk.setText("已收款");
			btn_qbsk.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_solid));
			btn_qbtf.setVisibility(View.GONE);
			btn_qbqr.setVisibility(View.GONE);
		}
    }

    // 初始化各变量
	private void initVars() {
		// mContext is used by the dialog builder, the adapter's inflater, toasts and the network
		// check, so it must be set before any of them run.
		mContext = this;
        iv_back.setOnClickListener(this);
        tv_title.setText(balanceDate);
		btn_qbqr.setOnClickListener(mClickListener);
		btn_qbtf.setOnClickListener(mClickListener);
		btn_qbsk.setOnClickListener(mClickListener);
		// Relies on the label set in initViews for the completed state to make the receive button
		// unclickable.
		if ("已收款".equals(btn_qbsk.getText())) {
			btn_qbsk.setClickable(false);
		}
        tv_ck.setOnClickListener(mClickListener);


        lv_balance = (XListView) findViewById(R.id.lv_balance);
        // 2.设置能上拉加载
        lv_balance.setPullLoadEnable(true);
        // 3.设置监听器
        lv_balance.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh waits 2 seconds on the main thread, then reloads page 1 with
                // isMore false, so the list is replaced rather than extended.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex = 1;
                        HttpGetStatementDetailList(pageIndex, pageSize, false);
                        // Spinners stop as soon as the request is queued, not when its response
                        // arrives.
                        onLoad();
                    }
                }, 2000);
            }

            @Override
            public void onLoadMore() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The page number is advanced before the request is sent. If the request
                        // fails, it steps back, so the next load-more asks for the same page.
                        pageIndex++;
                        HttpGetStatementDetailList(pageIndex, pageSize, true);
                        onLoad();
                    }
                }, 2000);
            }

            @Override
            public void onPreRefresh() {
                // Before the first load finishes lastDate is null, so the header shows the current
                // time; later it shows the time of the last onLoad.
                if (lastDate == null) {
                    lastDate = new Date();
                }

                PrettyTime p = new PrettyTime();
                String prettyRefreshTime = p.format(lastDate);
                lv_balance.setRefreshTime(prettyRefreshTime);
            }
        });
	}

    // 查看对账详情列表接口
    private void HttpGetStatementDetailList(int pageIndex, int pageSize, final boolean isMore) {

        // Shown for every list request. MyHandler dismisses it when any message arrives.
        mProgressBar.show();

        JSONObject json = new JSONObject();

        try {
            // Body shape: cmd names the server command, and data holds pageIndex and pageSize as
            // strings plus checkNo from stateId.
            json.put("cmd", "GetReconciliationDetailList");
            final JSONObject params = new JSONObject();
            params.put("pageIndex", String.valueOf(pageIndex));
            params.put("pageSize", String.valueOf(pageSize));
			params.put("checkNo", stateId);
            json.put("data", params);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The MD5 of the whole body is the cache key, so each page of each statement is cached
        // under its own entry.
        final String md5Str = SysUtils.string2MD5(json.toString());
        // 判断网络连接是否可用，不可用时读取离线缓存
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            try {
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                // Only the first cached entry for the key is used.
                if (ocList.size() > 0) {
                    balanceDetailBean = JSON.parseObject(ocList.get(0).getJson(), BalanceDetailBean.class);
                    TotalCost = balanceDetailBean.getData().getTotalCost();
					WriteOffTotalCost = balanceDetailBean.getData().getWriteOffTotalCost();
					Cost = balanceDetailBean.getData().getCost();
                    // Offline data is merged exactly as online data: append for load-more, replace
                    // for refresh.
                    if (isMore) {
                        balanceDetailList.addAll(balanceDetailBean.getData().getList());
                    } else {
                        balanceDetailList.clear();
                        balanceDetailList.addAll(balanceDetailBean.getData().getList());
                    }
                    Message message = new Message();
                    message.what = SUCCESSLOGIN;
                    mHandler.sendMessage(message);
                } else {
                    // No cached copy of this page exists, so a load-more rolls its page number
                    // back before the no-network message is shown.
                    if (isMore) this.pageIndex--;
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading or parsing the cache, including a missing data object,
                // is reported as a parse error.
                if (isMore) this.pageIndex--;
                mHandler.sendEmptyMessage(NOGETDATA);
            }
        } else {
            final JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String ret = response.get("ret").toString();
                                String msg = (String) response.get("msg");
                                final String json = response.toString();
                                // A nonzero ret is a server-side rejection; its msg is shown to
                                // the user as a toast.
                                if (!"0".equals(ret)) {
                                    if (isMore) BalanceDetailActivity.this.pageIndex--;
                                    Message message = mHandler.obtainMessage();
                                    message.what = NOTLOGIN;
                                    message.obj = msg;
                                    mHandler.sendMessage(message);
                                } else if ("0".equals(ret)) {
                                    // When msg reports no data, nothing is cached or parsed, and
                                    // pageIndex is not stepped back. SUCCESSLOGIN is still sent,
                                    // so the handler rebinds the existing list and totals.
                                    if (!msg.contains("无数据")) {
                                        // The raw response is cached before it is parsed, so a
                                        // later offline visit to the same page reads this copy
                                        // back.
                                        DBManager.saveOrupdateOfflineCache(md5Str, json);
                                        balanceDetailBean = JSON.parseObject(json, BalanceDetailBean.class);
                                        TotalCost = balanceDetailBean.getData().getTotalCost();
										WriteOffTotalCost = balanceDetailBean.getData().getWriteOffTotalCost();
										Cost = balanceDetailBean.getData().getCost();

                                        if (isMore) {// 加载更多回调
                                            balanceDetailList.addAll(balanceDetailBean.getData().getList());
                                        } else {
                                            balanceDetailList.clear();
                                            balanceDetailList.addAll(balanceDetailBean.getData().getList());
                                        }
                                    }
                                    Message message = new Message();
                                    message.what = SUCCESSLOGIN;
                                    mHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // Reached when ret or msg is absent from the response; load-more
                                // rolls back its page number.
                                if (isMore) BalanceDetailActivity.this.pageIndex--;
                                mHandler.sendEmptyMessage(NOGETDATA);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, such as a timeout or an HTTP error, is shown as
                            // a network problem.
                            if (isMore) BalanceDetailActivity.this.pageIndex--;
                            mHandler.sendEmptyMessage(NOINTERNET);
                        }
                    });
            // The tag lets onDestroy cancel this request if it is still pending.
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        }
    }

	// 对账付款接口
	private void HttpPay(String checkNo) {

        // Sends ConfirmReconciliation for the given checkNo. No progress bar is shown, and success
        // closes the screen.
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", "ConfirmReconciliation");
            final JSONObject params = new JSONObject();
			params.put("checkNo", checkNo);
            json.put("data", params);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
            final JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String ret = response.get("ret").toString();
                                String msg = (String) response.get("msg");
                                // Same reply handling as the list request: a nonzero ret shows the
                                // server msg, and zero posts the success code.
                                if (!"0".equals(ret)) {
                                    Message message = mHandler.obtainMessage();
                                    message.what = NOTLOGIN;
                                    message.obj = msg;
                                    mHandler.sendMessage(message);
                                } else if ("0".equals(ret)) {// 付款成功
                                    Message message = new Message();
									message.what = SUCCESSL_PAY;
									mHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                mHandler.sendEmptyMessage(NOGETDATA);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mHandler.sendEmptyMessage(NOINTERNET);
                        }
                    });
        jsonObjectRequest.setTag(TAG);
        App.gRequestQueue.add(jsonObjectRequest);
    }

	// 反付款接口
	private void HttpReturnpay(String checkNo) {

		// Sends BackReconciliation for the given checkNo. Its replies are handled the same way as
		// HttpPay, with its own success code.
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", "BackReconciliation");
			final JSONObject params = new JSONObject();
			params.put("checkNo", checkNo);
			json.put("data", params);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							if (!"0".equals(ret)) {
								Message message = mHandler.obtainMessage();
								message.what = NOTLOGIN;
								message.obj = msg;
								mHandler.sendMessage(message);
							} else if ("0".equals(ret)) {// 反付款成功
								Message message = new Message();
								message.what = SUCCESSL_RETURNPAY;
								mHandler.sendMessage(message);
							}
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(NOGETDATA);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		jsonObjectRequest.setTag(TAG);
		App.gRequestQueue.add(jsonObjectRequest);
	}

	// 收款接口
	private void HttpGetMoney(String checkNo) {
		// Sends ConfirmAccount for the given checkNo; it is reached only after the user confirms
		// the dialog.
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", "ConfirmAccount");
			final JSONObject params = new JSONObject();
			params.put("checkNo", checkNo);
			json.put("data", params);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String ret = response.get("ret").toString();
							String msg = (String) response.get("msg");
							if (!"0".equals(ret)) {
								Message message = mHandler.obtainMessage();
								message.what = NOTLOGIN;
								message.obj = msg;
								mHandler.sendMessage(message);
							} else if ("0".equals(ret)) {// 收款成功
								Message message = new Message();
								message.what = SUCCESSL_GETMONEY;
								mHandler.sendMessage(message);
							}
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(NOGETDATA);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(NOINTERNET);
					}
				});
		jsonObjectRequest.setTag(TAG);
		App.gRequestQueue.add(jsonObjectRequest);
	}


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The back arrow returns result code 4 to the caller, the same code onBackPressed sets.
        case R.id.iv_lefttop:
			setResult(4);
            finish();
            break;
        }
    }
    /**
     * Created during field initialisation, so it uses the main thread's looper. handleMessage
     * reads the outer activity's fields directly.
     */
    public class MyHandler extends Handler {

        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress bar, including replies from action requests that
            // never showed it.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
            switch (msg.what) {
            case NOTLOGIN:
                CommonUtils.show(mContext, (String) msg.obj);
                break;
            case SUCCESSLOGIN:// 数据加载成功
                // Load-more stays enabled only when the list size is a nonzero multiple of
                // pageSize. With pageSize 10: 10 or 30 rows keep it on, while 7 or 25 rows turn it
                // off.
                if (balanceDetailBean != null && balanceDetailList != null) {
                    // 如果返回的条数小于请求条数
                    if (balanceDetailList.size() < pageSize) {
                        lv_balance.setPullLoadEnable(false);
                    } else {// 如果返回的条数等于请求条数且有余数
                        if (balanceDetailList.size() % pageSize != 0) {
                            lv_balance.setPullLoadEnable(false);
                        } else {// 刚好够
                            lv_balance.setPullLoadEnable(true);
                        }
                    }
                    // A new adapter is set on each success, which resets the scroll, so a row is
                    // selected again afterwards.
                    efficientAdapter = new EfficientAdapter(balanceDetailList);
                    lv_balance.setAdapter(efficientAdapter);
                    // 设置当前位置
                    if (preJumpPosition != -1) {
                        lv_balance.setSelection(preJumpPosition - 1);
                    } else {
                        // Jumps to the first row of the latest page. For example, pageIndex 3 with
                        // pageSize 10 selects row 20.
                        lv_balance.setSelection((pageIndex - 1) * pageSize);
                    }
                    preJumpPosition = -1;


					// The totals come from the last parsed response; on a no-data reply they keep
					// their earlier values.
					tv_je.setText("¥" + TotalCost);
					tv_writeoff_totalcost_je.setText("¥" + WriteOffTotalCost);
					tv_cost_je.setText("¥" + Cost);

				}
				break;
			case NOINTERNET:// 网络不给力，请稍后再试！
				CommonUtils.show(mContext, "网络不给力，请稍后再试！");
				break;
			case NOGETDATA:// 没有解析到数据
				CommonUtils.show(mContext, "解析数据失败，服务器异常");
				break;
			case SUCCESSL_PAY:// 付款成功
				// Each successful action closes the screen.
				finish();
				break;
			case SUCCESSL_RETURNPAY:// 反付款成功
				finish();
				break;
			case SUCCESSL_GETMONEY:// 收款成功
				finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

    /**
     * Binds rows straight from the list it is given. Here that is the activity's shared list, so
     * later changes show up after the next rebind.
     */
    private class EfficientAdapter extends BaseAdapter {
        // Layout加载器
        private LayoutInflater mInflater;
        private List<BalanceDetailBean.Data.StatementDetail> balanceDetailList;

        public EfficientAdapter(List<BalanceDetailBean.Data.StatementDetail> balanceDetailList) {
            this.balanceDetailList = balanceDetailList;
            mInflater = LayoutInflater.from(mContext);
        }

        // 获取数量
        @Override
        public int getCount() {
            return balanceDetailList.size();
        }

        /**
         * Returns the business id of a row. getItemId, by contrast, only returns the row position.
         */
        public String getId(int position) {
            return balanceDetailList.get(position).getBusiId();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        // 获取唯一标识ID
        @Override
        public long getItemId(int position) {
            return position;
        }

        // 创建每一个item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View Holder模式
            ViewHolder holder = null;

            // Rows are inflated once and then reused through the ViewHolder stored in the view's
            // tag, so the findViewById lookups run only for new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_balance_detail, null);
                holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.tv_containertype = (TextView) convertView.findViewById(R.id.tv_containertype);
                holder.tv_dispatchtype = (TextView) convertView.findViewById(R.id.tv_dispatchtype);
                holder.tv_route = (TextView) convertView.findViewById(R.id.tv_route);
                holder.tv_teamname = (TextView) convertView.findViewById(R.id.tv_teamname);
                holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
                holder.next = (ImageView) convertView.findViewById(R.id.iv_mybill_next);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
			holder.tv_id.setText(balanceDetailList.get(position).getBusiId());
			holder.tv_date.setText(balanceDetailList.get(position).getAppointDate());
			holder.tv_containertype.setText(balanceDetailList.get(position).getContainerNo());
			holder.tv_dispatchtype.setText(balanceDetailList.get(position).getDispatchType());
			holder.tv_route.setText(balanceDetailList.get(position).getAddress());
			holder.tv_teamname.setText(balanceDetailList.get(position).getFromName());
			holder.tv_money.setText(balanceDetailList.get(position).getCost());

			allMoney = balanceDetailList.get(position).getCost();

			// dispCode is read when the row is bound, so each recycled row opens the fee list for
			// the item it currently shows, together with stateId as CheckNo and TYPE 1.
			final String dispCode = balanceDetailList.get(position).getDispCode();

			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BalanceDetailActivity.this, FeeListActivity.class);
					intent.putExtra("DispCode", dispCode);
					intent.putExtra("CheckNo", BalanceDetailActivity.stateId);
					intent.putExtra("TYPE", 1);
					startActivity(intent);//FeeListActivity
				}
			});
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView tv_id;
        TextView tv_date;
        TextView tv_containertype;
        TextView tv_dispatchtype;
        TextView tv_route;
        TextView tv_teamname;
        TextView tv_money;
		ImageView next;
    }

    /**
     * 加载完成之后该行为
     */
    private void onLoad() {
        // Stops both the refresh and load-more spinners, then records the time that onPreRefresh
        // shows next.
        lv_balance.stopRefresh();
        lv_balance.stopLoadMore();
        // 刷新完成之后将刷新时间设置为进来的刷新时间
        lastDate = new Date();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests tagged with TAG and drops delayed runnables and messages, so no
        // callback touches the views after the activity is gone.
        App.gRequestQueue.cancelAll(TAG);
        mHandler.removeCallbacksAndMessages(null);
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
	public void onBackPressed() {
		// Sets result code 4 for the caller before the normal back handling closes the activity.
		setResult(4);
		super.onBackPressed();
	}
}
