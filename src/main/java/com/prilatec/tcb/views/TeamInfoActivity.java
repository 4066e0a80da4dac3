/*
 * Shows one team's details and lets the user apply to join it. On create, the team id, a title and
 * a TYPE flag come from the intent; the flag decides whether the application form is shown, and
 * then a details query is sent. Both the query and the application post a JSON command through the
 * shared Volley queue. Every outcome, including offline cache hits, becomes a Message for one
 * Handler, which dismisses the progress dialog and updates the screen. Requests carry TAG so that
 * onDestroy can cancel those still pending.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.TeamDetail;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车队详情界面
 * 
 */
public class TeamInfoActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = BillDetailsActivity.class.getSimpleName();
	/**
	 * Message codes for the handler. Network and server failures of both requests arrive as
	 * NOINTERNET, which only closes the progress dialog.
	 */
	private static final int SUCCESS = 0;
	private static final int NOTGETDATA = 1;
	private static final int NOINTERNET = 4;
	private static final int SUBSUCCESS = 5;
	private static final int SUBFIAL = 6;
	
	// 视图由 TeamInfoActivity$$ViewBinder 绑定
	EditText tvDrivername;
	EditText tvCarid;
	EditText tvReason;
	
	LinearLayout llApply;
	Button btnSub;
	
	TextView tvName;
	TextView tvCompany;
	TextView tvPhone;
	TextView tvConatant;
	
	
	private Activity act;
	private int type;
	private String mTeamId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_detail);
		act = this;
		// Binding must follow setContentView, since views are looked up in the inflated layout. It
		// must also come before llApply and btnSub are used below.
		ButterKnife.bind(this);
		initActionBar();
		tv_title.setText(getIntent().getStringExtra("TITLE"));
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(this);
		
		// A missing TYPE extra reads as 0, which hides the application form so the screen only
		// shows details.
		type = getIntent().getIntExtra("TYPE", 0);
		mTeamId = getIntent().getStringExtra("ID");
		if(type == 0)
		{
			llApply.setVisibility(View.GONE);
		}
		else
		{
			llApply.setVisibility(View.VISIBLE);
		}
		
		btnSub.setOnClickListener(this);
		
		postGetJoinTruckTeam();
	}
	
	//查询加入车队详情
	public void postGetJoinTruckTeam()
	{
		mProgressBar.show();

		JSONObject jsonobj = new JSONObject();
		try
		{
			JSONObject jo = new JSONObject();
			jsonobj.put("cmd", "GetJoinTruckTeam");
			jo.put("companyCode", mTeamId);
			jsonobj.put("data", jo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The MD5 of the exact request text is the cache key, so the same command and company code
		// reuse the entry written after a successful online query.
		final String md5Str = SysUtils.string2MD5(jsonobj.toString());

		if (!NetworkUtils.isNetworkAvailable(act))
		{
			try
			{
				List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
				// Only the first matching cache row is used. Being offline with no cached entry,
				// or a failed read or parse, is reported as NOINTERNET.
				if (ocList.size() > 0)
				{
					String json = ocList.get(0).getJson();
					TeamDetail detail = JSON.parseObject(json, TeamDetail.class);
					Message msg = hander.obtainMessage();
					msg.what = SUCCESS;
					msg.obj = detail;
					hander.sendMessage(msg);
				}
				else
				{
					hander.sendEmptyMessage(NOINTERNET);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				hander.sendEmptyMessage(NOINTERNET);
			}
		}
		else
		{
			JsonObjectRequest mJsonRequest = NetworkUtils.newJsonRequest(jsonobj.toString(), new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject result)
				{
					Log.e(TAG, result.toString());
					// ret starts at 1, so a reply whose ret is missing or not an integer counts as
					// a failure and goes to NOINTERNET.
					int ret = 1;
					try
					{
						ret = result.getInt("ret");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (ret == 0)
					{
						// Only replies with ret 0 are cached, so the offline branch replays the
						// last successful response for this query.
						DBManager.saveOrupdateOfflineCache(md5Str, result.toString());
						TeamDetail detail = JSON.parseObject(result.toString(), TeamDetail.class);
						Message msg = hander.obtainMessage();
						msg.what = SUCCESS;
						msg.obj = detail;
						hander.sendMessage(msg);
					}
					else
					{
						hander.sendEmptyMessage(NOINTERNET);
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					hander.sendEmptyMessage(NOINTERNET);
				}
			});

			// Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
			// multiplier.
			mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mJsonRequest.setTag(TAG);
			App.gRequestQueue.add(mJsonRequest);
		}
	}
	
	//申请加入车队
	public void postSubInfo(String name, String num, String reason)
	{
		mProgressBar.show();

		JSONObject jsonobj = new JSONObject();
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("companycode", mTeamId);
			jo.put("username", name);
			jo.put("truckno", num);
			jo.put("remark", reason);
			jsonobj.put("cmd", "ApplyTruckTeam");
			jsonobj.put("data", jo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Unlike the details query, the application has no offline branch and is always queued. A
		// transport error is reported as NOINTERNET rather than SUBFIAL, so no toast is shown for
		// it.
		JsonObjectRequest mJsonRequest = NetworkUtils.newJsonRequest(jsonobj.toString(), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject result)
			{
				Log.e(TAG, result.toString());
				int ret = 1;
				try
				{
					ret = result.getInt("ret");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				if (ret == 0)
				{
					hander.sendEmptyMessage(SUBSUCCESS);
				}
				else
				{
					hander.sendEmptyMessage(SUBFIAL);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				hander.sendEmptyMessage(NOINTERNET);
			}
		});

		mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mJsonRequest.setTag(TAG);
		App.gRequestQueue.add(mJsonRequest);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_sub:
				// Driver name and plate number are trimmed before the emptiness check, so
				// whitespace alone is rejected. The reason may be empty.
				String name = tvDrivername.getText().toString().trim();
				if (StringUtils.isEmpty(name))
				{
					CommonUtils.show(act, "司机姓名不能为空！");
					return;
				}
				
				String cid = tvCarid.getText().toString().trim();
				if (StringUtils.isEmpty(cid))
				{
					CommonUtils.show(act, "车牌号不能为空！");
					return;
				}
				
				String reason = tvReason.getText().toString().trim();
				
				postSubInfo(name, cid, reason);
				
				break;

			case R.id.iv_lefttop:
				onBackPressed();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Created without a Looper, the handler uses the looper of the thread that builds the
	 * activity, which is the main thread. Messages posted from the Volley callbacks therefore
	 * update views on the main thread.
	 */
	private Handler hander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every result first closes the progress dialog that either request opened.
			if (mProgressBar.isShowing())
			{
				mProgressBar.dismiss();
			}
			switch (msg.what)
			{
				case SUCCESS :
					TeamDetail td = (TeamDetail) msg.obj;
					tvName.setText(td.data.ShortName);
					tvCompany.setText(td.data.CompanyName);
					tvConatant.setText(td.data.Contact);
					tvPhone.setText(td.data.Phone);
					
					break;
				case NOTGETDATA :
					break;
				case NOINTERNET :
					break;
				case SUBSUCCESS :
					CommonUtils.show(act, "申请提交成功！");
					break;
				case SUBFIAL :
					CommonUtils.show(act, "申请提交失败，请重试！");
					break;
				default :
					CommonUtils.show(act, "服务器异常，请重试！");
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling by tag stops pending callbacks that would otherwise post to this handler
		// after the screen is gone.
		App.gRequestQueue.cancelAll(TAG);
	}
}
