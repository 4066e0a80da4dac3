/*
 * Collects the verification code that completes adding a bank account. The public static account
 * fields must be set before this screen is used, because the confirm button reads them all.
 * Tapping the countdown button sends a SendBankVerifyCode request for phoneNo. Confirm sends
 * SaveBankAccount with the account fields plus the typed code. Both Volley requests are tagged
 * with TAG on App.gRequestQueue, and their outcomes reach MyHandler as message codes that become
 * either a prompt or a success dialog.
 */
package com.prilatec.common.widget.bank.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.prilatec.common.widget.bank.validationexecutor.VerificationValidation;
import com.prilatec.common.widget.bank.widget.TimeButton;
import com.prilatec.common.widget.bank.widget.TimeButton1;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared by every instance of the screen. verificationCode is overwritten on each confirm tap.
	 * The other fields are only read here.
	 */
	public static String accountNum, bankCode, accountName, accountType,
			accountAddress, accountProvince, accountCity, phoneNo,
			verificationCode;
	/**
	 * Doubles as the Volley request tag, so onDestroy can cancel this screen's pending requests in
	 * one call.
	 */
	private static final String TAG = "TCB VerificationCodeActivity";
	private Context mContext;
	/**
	 * The what codes posted to MyHandler. Only NOTLOGIN carries data, with the server's message in
	 * obj; the save and send-code flows both use it for a nonzero ret.
	 */
	private static final int NOTLOGIN = 2;
	private static final int SUCCESSLOGIN = 3;
	private static final int NOINTERNET = 4;
	private static final int NOGETDATA = 5;
	private static final int SUCCESSLCODE = 6;
	private TextView tv_titletext;
	private Button btn_confirm;
	private ImageView iv_lefttop;
	private EditText et_dxhtm;
	private TimeButton tbt_cxfs;
	private EditTextValidator editTextValidator;
	private MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_code);
		// Must run before initVars, which attaches listeners and a validator to the views found
		// here; the other order would hit null fields.
		initViews(savedInstanceState);
		initVars();
	}

	private void initViews(Bundle savedInstanceState) {
		tbt_cxfs = (TimeButton) findViewById(R.id.tbt_cxfs);
		// Hands the activity's saved state to the button; onDestroy forwards the matching
		// lifecycle call.
		tbt_cxfs.onCreate(savedInstanceState);
		tbt_cxfs.setTextAfter("秒后重发").setTextBefore("发送验证码").setLenght(60 * 1000);
		tbt_cxfs.setOnClickListener(this);
		tv_titletext = (TextView) findViewById(R.id.tv_title);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
		et_dxhtm = (EditText) findViewById(R.id.et_dxhtm);
	}

	private void initVars() {
		mContext = this;
		btn_confirm.setOnClickListener(this);
		iv_lefttop.setOnClickListener(this);
		tv_titletext.setText("校验码");
		// Limits typed keys to the characters a phone dialer accepts, not digits alone.
		et_dxhtm.setKeyListener(DialerKeyListener.getInstance());
		// Binds VerificationValidation to the code field together with btn_confirm, so an empty
		// code is met with a prompt.
		editTextValidator = new EditTextValidator(this).setButton(btn_confirm)
				.add(new ValidationModel(et_dxhtm, new VerificationValidation()))
				.execute();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling every TAG request before super.onDestroy keeps late Volley responses from
		// posting to this screen's handler after it is gone.
		tbt_cxfs.onDestroy();
		App.gRequestQueue.cancelAll(TAG);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tbt_cxfs:
				// With org.json, putting a null value removes the key, so a null phoneNo sends a
				// data object with no "mobile" entry.
				sendVerifyCode(phoneNo);
				break;
			case R.id.btn_confirm:
				// Trimmed, so surrounding spaces never reach the server.
				verificationCode = et_dxhtm.getText().toString().trim();
				saveBankAccount(accountName, accountNum, bankCode, accountType,
						accountAddress, accountProvince, accountCity, phoneNo,
						verificationCode);
				break;
			case R.id.iv_lefttop:
				onBackPressed();
				break;
		}
	}

	private void saveBankAccount(String accountName, String accountNum, String bankCode, String accountType, String accountAddress,
								 String accountProvince, String accountCity, String phoneNo,
								 String verificationCode) {
		// Builds {"cmd":"SaveBankAccount","data":{...}}; the parameters shadow the static fields
		// of the same names. Any null argument is left out of data.
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("cmd", "SaveBankAccount");
			JSONObject data = new JSONObject();
			data.put("accountName", accountName);
			data.put("accountNum", accountNum);
			data.put("bankCode", bankCode);
			data.put("accountType", accountType);
			data.put("accountAddress", accountAddress);
			data.put("accountProvince", accountProvince);
			data.put("accountCity", accountCity);
			data.put("phoneNo", phoneNo);
			data.put("verificationCode", verificationCode);
			jsonObject.put("data", data);
		} catch (JSONException e)
		{
			// The request below is still built and sent with whatever was put before the
			// exception.
			e.printStackTrace();
		}

        JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A ret of 0 counts as success. Any exception, such as an unparsable body,
                    // becomes NOGETDATA instead.
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                    if (commResponse.getRet() == 0) //正常
                    {
                        Message message = new Message();
                        message.what = SUCCESSLOGIN;
                        mHandler.sendMessage(message);
                    } else //其它
                    {
                        Message msg = mHandler.obtainMessage();
                        // The server's own message is carried to the handler for display.
                        msg.obj = commResponse.getMsg();
                        msg.what = NOTLOGIN;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NOGETDATA);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Every Volley failure, whether timeout, no connection or an HTTP error status,
                // maps to the same network prompt.
                mHandler.sendEmptyMessage(NOINTERNET);
            }
        });
        // Without the tag, cancelAll(TAG) in onDestroy would not reach this request.
        request.setTag(TAG);
        App.gRequestQueue.add(request);
	}

	private void sendVerifyCode(String phoneNo) {
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "SendBankVerifyCode");
			JSONObject data = new JSONObject();
			data.put("mobile", phoneNo);
			jsonObject.put("data", data);
            JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                        if (commResponse.getRet() == 0) //正常
                        {

                            // Static TimeButton1 state is updated from here: success sets isAgain,
                            // and failure clears both map and isAgain.
                            TimeButton1.isAgain = true;
                            Message message = new Message();
                            message.what = SUCCESSLCODE;
                            mHandler.sendMessage(message);
                        } else //其它
                        {
                            TimeButton1.map = null;
                            TimeButton1.isAgain = false;

                            Message msg = mHandler.obtainMessage();
                            msg.obj = commResponse.getMsg();
                            msg.what = NOTLOGIN;
                            mHandler.sendMessage(msg);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(NOGETDATA);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same outcome as the save request's error path, but without printing the
                    // error.
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            });
            request.setTag(TAG);
            App.gRequestQueue.add(request);
		} catch (Exception e)
		{
			// This outer catch spans building and queueing, so if it fires no request is sent and
			// the user sees nothing.
			e.printStackTrace();
		}
	}

	/**
	 * Turns the message codes into UI feedback. As an inner class it reaches mContext and the
	 * activity directly.
	 */
	public class MyHandler extends Handler
	{
		WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NOTLOGIN:
				{
					// obj is cast straight to String; it is whatever getMsg returned.
					CommonUtils.show(mContext, (String) msg.obj);
					break;
				}
				// onAny runs for every dialog action, so the callback checks the enum name and
				// acts only on POSITIVE, the one button defined.
				case SUCCESSLOGIN: {
					//添加成功
					new MaterialDialog.Builder(mContext).title("")
							.content("银行卡添加成功").positiveText("确定")
							.positiveColorRes(R.color.blue)
							.onAny(new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									if ("POSITIVE".equals(which.name())) {
										dialog.dismiss();
										Intent intent = new Intent(
												VerificationCodeActivity.this,
												AddBankCardActivity.class);
										// With CLEAR_TOP, an AddBankCardActivity already in the
										// task is brought forward and the activities above it,
										// this one included, are finished; otherwise a new
										// instance starts.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							}).show();
					break;
				}
				case NOGETDATA:
				{
					CommonUtils.show(mContext, "解析数据失败，服务器异常");
					break;
				}
				case NOINTERNET:
				{
					CommonUtils.show(mContext, "网络不给力，请稍后再试！");
					break;
				}
				case SUCCESSLCODE: {
					CommonUtils.show(mContext, "校验码已发送到手机");
					break;
				}
				// Codes not listed here fall through to the base Handler.
				default:
					super.handleMessage(msg);
			}
		}
	}

}
