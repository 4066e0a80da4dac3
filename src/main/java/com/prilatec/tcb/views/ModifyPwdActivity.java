/*
 * Password reset screen: the user enters a phone number, asks for an SMS code through the
 * TimeButton1 countdown, then submits the code, the phone number and the new password twice. Both
 * requests go to App.gRequestQueue tagged with TAG, so onDestroy can cancel them. The Volley
 * callbacks turn each outcome into a message code for MyHandler, which dismisses the progress bar
 * and shows a toast or the success dialog.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.prilatec.common.widget.bank.validationexecutor.NotnullValidation;
import com.prilatec.common.widget.bank.validationexecutor.VerificationValidation;
import com.prilatec.common.widget.bank.widget.TimeButton1;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Also used as the Volley request tag, so cancelAll(TAG) in onDestroy cancels only this
	 * screen's requests.
	 */
	private static final String TAG = ModifyPwdActivity.class
			.getSimpleName();

	private Button btn_confirm;
	private EditText et_dxhtm, et_phone_num, et_xgmm, et_cfmm;// 短信回填码,手机号，
																// 修改密码，重复密码
	private String  verificationCode, phoneNo, pwd, pwdAgain;// 短信回填码,手机号，

	private Context mContext;
	private TimeButton1 tbt_cxfs;
	private EditTextValidator editTextValidator;
	private EditTextValidator editTextValidator1;
	private MyHandler mHandler = new MyHandler(this);
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// initView must run first because initVars attaches listeners and validators to the views
		// it finds.
		initView(savedInstanceState);
		initVars();
	}

	/**
	 * 初始化view
	 */
	private void initView(Bundle savedInstanceState) {
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		et_dxhtm = (EditText) findViewById(R.id.et_dxhtm);
		et_phone_num = (EditText) findViewById(R.id.et_phone_num);
		et_xgmm = (EditText) findViewById(R.id.et_xgmm);
		et_cfmm = (EditText) findViewById(R.id.et_cfmm);
		tbt_cxfs = (TimeButton1) findViewById(R.id.tbt_cxfs);
		tbt_cxfs.onCreate(savedInstanceState);
		// The countdown length is 60 * 1000 = 60000 ms; the before text labels the idle button and
		// the after text follows the remaining seconds.
		tbt_cxfs.setTextAfter("秒后重发").setTextBefore("发送验证码").setLenght(60 * 1000);
		tbt_cxfs.setOnClickListener(this);
	}

	/**
	 * 初始化控件的点击监听
	 */
	private void initVars() {
		this.mContext = this;
		initActionBar();
		// iv_lefttop and tv_title are inherited and are used only after initActionBar() is called.
		iv_lefttop.setVisibility(View.VISIBLE);
		btn_confirm.setOnClickListener(this);
		iv_lefttop.setOnClickListener(this);
		tv_title.setText("修改密码");
		// Restricts the phone and code fields to digits and dial symbols.
		et_phone_num.setKeyListener(DialerKeyListener.getInstance());
		et_dxhtm.setKeyListener(DialerKeyListener.getInstance());
		// Ties the confirm button to four rules: the verification rule for the code field and
		// not-null rules for the phone and both password fields.
		editTextValidator=new EditTextValidator(this)
				.setButton(btn_confirm)
				.add(new ValidationModel(et_dxhtm, new VerificationValidation()))
				.add(new ValidationModel(et_phone_num, new NotnullValidation()))
				.add(new ValidationModel(et_xgmm, new NotnullValidation()))
				.add(new ValidationModel(et_cfmm, new NotnullValidation()))
						   .execute();


	}

	@Override
	protected void onDestroy() {
		// Stops the countdown and cancels tagged requests before super.onDestroy, so their
		// callbacks do not post to this screen afterwards.
		tbt_cxfs.onDestroy();
		App.gRequestQueue.cancelAll(TAG);
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_confirm:// 提交
			verificationCode = et_dxhtm.getText().toString().trim();// 短信回填码
			phoneNo = et_phone_num.getText().toString().trim();// 手机号
			pwd = et_xgmm.getText().toString().trim();// 修改密码
			pwdAgain = et_cfmm.getText().toString().trim();// 重复密码
			// Both entries are trimmed before comparing; on a mismatch only a toast is shown and
			// nothing is sent.
			if (pwd.equals(pwdAgain)) {
				findPwd(pwd, phoneNo, verificationCode);
			}else{
				CommonUtils.show(mContext, "两次输入密码不一致");
			}
			break;
			case R.id.tbt_cxfs:
				phoneNo = et_phone_num.getText().toString().trim();// 手机号
				// A phone number is required before a code is requested; the button flag is set
				// just before the request goes out.
				if (StringUtils.isEmpty(phoneNo)) {
					CommonUtils.show(mContext, "请输入手机号");
				} else {
					tbt_cxfs.setFlag(true);
					sendVerifyCode(phoneNo);
				}
				break;
		case R.id.iv_lefttop:
			// Last case, so it has no break.
			this.onBackPressed();
		}
	}


	/**
	 * 修改密码
	 */
	private void findPwd(String passWord, String phoneNo, String smsCode) {
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "FindPwd");
			JSONObject dataJson = new JSONObject();
			dataJson.put("pwd", passWord);
			dataJson.put("mobile", phoneNo);
			dataJson.put("verifyCode", smsCode);
			json.put("data", dataJson);

			JsonObjectRequest request = NetworkUtils.newJsonRequest(json
					.toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							CommResponse commResponse = JSON.parseObject(
									response.toString(), CommResponse.class);
							if (commResponse.getRet() == 0) {
								Message message = new Message();
								message.what = SUCCESSLOGIN;
								mHandler.sendMessage(message);
							} else {
								Message message = mHandler.obtainMessage();
								message.what = NOTLOGIN;
								message.obj = commResponse.getMsg();// 设置消息内容为解析到的错误信息
								mHandler.sendMessage(message);
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							mHandler.sendEmptyMessage(NOINTERNET);
						}
					});
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 发送验证码
	 */
	private void sendVerifyCode(String phoneNo) {
		// On ret 0 the countdown is marked as resendable; on other values the static TimeButton1
		// state is reset and the server message is shown; a parse exception posts NOGETDATA.
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "SendVerifyCode");
			JSONObject dataJson = new JSONObject();
			dataJson.put("mobile", phoneNo );
			json.put("data", dataJson);

			JsonObjectRequest request = NetworkUtils.newJsonRequest(json
					.toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								CommResponse commResponse = JSON.parseObject(
										response.toString(), CommResponse.class);
								if (commResponse.getRet() == 0) {
									TimeButton1.isAgain = true;
									Message message = new Message();
									message.what = SUCCESSLCODE;
									mHandler.sendMessage(message);
								}else{
									TimeButton1.map = null;
									TimeButton1.isAgain = false;
									Message message = mHandler.obtainMessage();
									message.what = NOTLOGIN;
									message.obj = commResponse.getMsg();// 设置消息内容为解析到的错误信息
									mHandler.sendMessage(message);
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(NOGETDATA);
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							mHandler.sendEmptyMessage(NOINTERNET);
						}
					});
			request.setTag(TAG);
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 *该界面的信息处理
	 */
	private static final int NOTLOGIN = 2;// 请求失败
	/**
	 * NOTLOGIN is also reused for a failed code send, and only that code carries a String in
	 * msg.obj.
	 */
	private static final int SUCCESSLOGIN = 3;// 修改密码成功
	private static final int NOINTERNET = 4;// 网络异常
	private static final int NOGETDATA = 5;// 解析数据失败

	private static final int SUCCESSLCODE = 6;// 发送校验码

/**
 * Created during construction on the main thread, so its dialogs and toasts run on the UI thread.
 */
public class MyHandler extends Handler {

	WeakReference<Activity> mActivity;

	public MyHandler(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs before the switch, so every code, including ones that fall to default, closes the
		// progress bar.
		mProgressBar.dismiss();
		switch (msg.what) {
			case SUCCESSLOGIN:// 		修改密码成功
				new MaterialDialog.Builder(mContext)
						.title("")
						.content("修改密码成功")
						.positiveText("确定")
						.positiveColorRes(R.color.blue)
						.onAny(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								if ("POSITIVE".equals(which.name())) {
									// CLEAR_TOP finishes the activities stacked above an existing
									// LoginActivity instead of adding a new one on top.
									Intent intent = new Intent(ModifyPwdActivity.this,LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}
						}).show();
				break;
			case NOTLOGIN:
				// Relies on the sender putting a String in msg.obj; only the NOTLOGIN paths do
				// this.
				CommonUtils.show(mContext, (String)msg.obj);
				break;

			case SUCCESSLCODE:
				CommonUtils.show(mContext, "校验码已发送到手机");
				break;

			case NOINTERNET:
				CommonUtils.show(mContext, "网络不给力，请稍后再试！");
				break;

			case NOGETDATA:
				CommonUtils.show(mContext, "解析数据失败，服务器异常");
				break;

			default:
				super.handleMessage(msg);
		}
	}
}
}
