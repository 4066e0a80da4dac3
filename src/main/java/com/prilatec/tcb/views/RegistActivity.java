/*
 * Registration screen where the user enters a phone number, an SMS code and a password, ticks an
 * agreement icon, and submits. Tapping the countdown button posts a `SendVerifyCodeOfRegister`
 * command, and the confirm button posts a `Register` command; both go through Volley using the
 * shared `App.gRequestQueue`. Each response or error is turned into a `Message` whose `what` is
 * one of the int codes below. `MyHandler` receives that message, dismisses the base class progress
 * bar, and shows a toast or the success dialog. On success, the dialog's positive button leads to
 * `LoginActivity`.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.DialerKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RegistActivity.class.getSimpleName();
    private Button btn_confirm;
    private EditText et_dxhtm;
    private EditText et_phone_num;
    private EditText et_xgmm;
    private TimeButton1 tbt_cxfs;
    private String verificationCode;
    private String phoneNo;
    private String pwd;
    private Context mContext;
    private EditTextValidator editTextValidator;
    /**
     * Single sink for both requests' outcomes; the Volley listeners never touch the UI directly
     * but post a message here. It is built during field initialisation, so it binds to the thread
     * constructing the activity.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * These codes are `Message.what` values read by `MyHandler`. `NOTLOGIN` is reused for any
     * server reply with a nonzero ret from either request, with the server's msg string carried in
     * `obj`.
     */
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESSLCODE = 6;
    private EditTextValidator editTextValidator1;
    private ImageView iv_allow;
    /**
     * Agreement tick state. It starts false, so registration is refused until the icon has been
     * tapped an odd number of times.
     */
    private boolean ballow = false;
    private TextView tv_allow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        //隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // `initView` must run first, because `initVars` attaches listeners and validators to the
        // views it looks up.
        initView(savedInstanceState);
        initVars();
    }

    private void initView(Bundle savedInstanceState) {
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        et_dxhtm = (EditText) findViewById(R.id.et_dxhtm);
        et_phone_num = (EditText) findViewById(R.id.et_phone_num);
        et_xgmm = (EditText) findViewById(R.id.et_xgmm);
        tbt_cxfs = (TimeButton1) findViewById(R.id.tbt_cxfs);
        tbt_cxfs.onCreate(savedInstanceState);
        // The button's idle label, the label shown after sending, and a length of 60 * 1000 are
        // configured in one chained call before the click listener is attached.
        tbt_cxfs.setTextAfter("S后重发").setTextBefore("发送验证码").setLenght(60 * 1000);
        tbt_cxfs.setOnClickListener(this);

        iv_allow = (ImageView) findViewById(R.id.iv_allow);
        tv_allow = (TextView) findViewById(R.id.tv_allow);
        iv_allow = (ImageView) findViewById(R.id.iv_allow);
        iv_allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the drawable to match, so icon and flag stay
                // in step.
                ballow = !ballow;
                if (ballow) {
                    iv_allow.setImageDrawable(getDrawable(R.drawable.login_remb_password_yes));
                } else {
                    iv_allow.setImageDrawable(getDrawable(R.drawable.login_remb_password_no));
                }
            }
        });

        // Offsets are UTF-16 indices, end exclusive, into this 34-character string. 0–7 is the
        // lead-in sentence, 7–15 is the first bracketed title, 15–16 is the comma, 16–22 is the
        // second title, 22–23 is the joining word, and 23–34 is the third title. Editing the text
        // means recounting every offset below.
        SpannableStringBuilder builder = new SpannableStringBuilder("我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》");
        ForegroundColorSpan bs1 = new ForegroundColorSpan(getResources().getColor(R.color.black));//设置文字颜色
        // The three black spans cover exactly the gaps between the clickable titles, so only the
        // titles show the blue link colour.
        builder.setSpan(bs1, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan bs2 = new ForegroundColorSpan(getResources().getColor(R.color.black));
        builder.setSpan(bs2, 15, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan bs3 = new ForegroundColorSpan(getResources().getColor(R.color.black));
        builder.setSpan(bs3, 22, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan bs4 = new ForegroundColorSpan(getResources().getColor(R.color.common_btn_blue_color));
        // This blue span duplicates the range of `click3`. The clickable span's `updateDrawState`
        // already sets the same colour there.
        builder.setSpan(bs4, 23, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan click1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Each link opens `WebActivity` with a "url" extra and a "title" extra. Only the
                // target and title differ between the three spans.
                Log.e("testclick:","click1");
                Intent intent = new Intent(RegistActivity.this, WebActivity.class);
                intent.putExtra("url", "https://files.example/docs/UserServiceAgreement.html");
                intent.putExtra("title","用户服务协议");
                startActivity(intent);

            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.common_btn_blue_color));//设置文字颜色
                ds.setUnderlineText(false);//设置下划线,false没有下划线
            }
        };
        // This covers indices 7 through 14, the first bracketed title including its brackets.
        builder.setSpan(click1, 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan click2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Log.e("testclick:","click2");
                Intent intent = new Intent(RegistActivity.this, WebActivity.class);
                intent.putExtra("url", "https://files.example/docs/PrivacyPolicy.html");
                intent.putExtra("title","隐私政策");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.common_btn_blue_color));//设置文字颜色
                ds.setUnderlineText(false);//设置下划线,false没有下划线
            }
        };
        // This covers indices 16 through 21, the second bracketed title.
        builder.setSpan(click2, 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan click3 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Log.e("testclick:","click3");
                Intent intent = new Intent(RegistActivity.this, WebActivity.class);
                intent.putExtra("url", "https://files.example/docs/InformationSharingChecklist.html");
                intent.putExtra("title","第三方信息共享清单");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.common_btn_blue_color));//设置文字颜色
                ds.setUnderlineText(false);//设置下划线,false没有下划线
            }
        };
        // This covers indices 23 through 33, the final bracketed title up to the end of the
        // string.
        builder.setSpan(click3, 23, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);




        tv_allow.setText(builder);


        // The highlight colour is set to transparent, so a tapped link shows no coloured
        // background flash.
        tv_allow.setHighlightColor(android.graphics.Color.TRANSPARENT);
        // Without `LinkMovementMethod` the `TextView` does not dispatch touches to the
        // `ClickableSpan`s, and the links would be dead.
        tv_allow.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件


    }

    private void initVars() {
        mContext = this;
        // `initActionBar` must precede the lines below, which use `tv_righttop`, `tv_title` and
        // `iv_lefttop` from the base activity.
        initActionBar();
        btn_confirm.setOnClickListener(this);
        // The top-right "login" text routes through `onClick` to `onBackPressed`, leaving this
        // screen.
        tv_righttop.setOnClickListener(this);
        tv_title.setText("注册");
        iv_lefttop.setVisibility(View.INVISIBLE);
        tv_righttop.setVisibility(View.VISIBLE);
        tv_righttop.setText("登录");
        tv_righttop.setTextColor(Color.parseColor("#01A1FF"));
        // `DialerKeyListener` limits typing to dialer characters (digits and symbols such as + *
        // #) in both the phone and code fields.
        et_phone_num.setKeyListener(DialerKeyListener.getInstance());
        et_dxhtm.setKeyListener(DialerKeyListener.getInstance());
        // This ties `btn_confirm` to three rules: the code field uses `VerificationValidation`,
        // and the phone and password fields each use `NotnullValidation`.
        editTextValidator = new EditTextValidator(this).setButton(btn_confirm)
                .add(new ValidationModel(et_dxhtm, new VerificationValidation()))
                .add(new ValidationModel(et_phone_num, new NotnullValidation()))
                .add(new ValidationModel(et_xgmm, new NotnullValidation()))
                .execute();
    }

    @Override
    protected void onDestroy() {
        tbt_cxfs.onDestroy();
        // Cancelling everything tagged `TAG` stops Volley from delivering pending responses from
        // this screen's requests after it is destroyed.
        App.gRequestQueue.cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The agreement check comes before reading any field, so an unticked box shows
                // only the agreement prompt.
                if(!ballow){
                    CommonUtils.show(RegistActivity.this,"请先勾选我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》");
                    return;
                }
                verificationCode = et_dxhtm.getText().toString().trim();
                phoneNo = et_phone_num.getText().toString().trim();
                pwd = et_xgmm.getText().toString().trim();
                // The trimmed password must be longer than 5 characters. For example, "12345"
                // (length 5) is rejected with the six-digit hint, while "123456" proceeds to the
                // request.
                if (pwd.length() > 5) {
                    httpRegister(pwd, phoneNo, verificationCode);
                } else {
                    CommonUtils.show(mContext, "设定至少6位密码");
                }
                break;
            case R.id.tv_righttop:
                onBackPressed();
                break;
            case R.id.tbt_cxfs:
                // The phone is re-read on each tap rather than reused from a previous submit. An
                // empty or whitespace-only entry is stopped before any request.
                phoneNo = et_phone_num.getText().toString().trim();
                if (StringUtils.isEmpty(phoneNo)) {
                    CommonUtils.show(mContext, "请输入手机号");
                    return;
                }
                tbt_cxfs.setFlag(true);
                sendVerifyCode(phoneNo);
                break;
        }
    }

    private void httpRegister(String pwd, String phoneNo, String verificationCode) {
        try {
            // The body has the shape
            // {"cmd":"Register","data":{"password":…,"mobile":…,"verifyCode":…}}, serialised to a
            // string for `NetworkUtils`.
            JSONObject postData = new JSONObject();
            postData.put("cmd", "Register");
            JSONObject postDataItem = new JSONObject();
            postDataItem.put("password", pwd);
            postDataItem.put("mobile", phoneNo);
            postDataItem.put("verifyCode", verificationCode);
            postData.put("data", postDataItem);
            JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(postData.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                    // A ret of 0 is treated as success. Any other value passes the server's msg
                    // through `NOTLOGIN` for display.
                    if(commResponse.getRet()==0){
                        Message message = new Message();
                        message.what=SUCCESSLOGIN;
                        mHandler.sendMessage(message);

                    }else {
                        Message message = mHandler.obtainMessage();
                        message.what = NOTLOGIN;
                        message.obj = commResponse.getMsg();
                        mHandler.sendMessage(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley failure, whatever its cause, becomes the same `NOINTERNET`
                    // toast.
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            });
            // The tag lets `onDestroy` cancel this request along with the verification code
            // request.
            jsonRequest.setTag(TAG);
            App.gRequestQueue.add(jsonRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void sendVerifyCode(String phoneNo) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("cmd", "SendVerifyCodeOfRegister");
            JSONObject postDataItem = new JSONObject();
            postDataItem.put("mobile", phoneNo);
            postData.put("data", postDataItem);
            JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(postData.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                        if (commResponse.getRet() == 0) {
                            // On success the static `TimeButton1.isAgain` is set. Because it is
                            // static, it is shared by every `TimeButton1`, not just `tbt_cxfs`.
                            TimeButton1.isAgain = true;
                            Message message = new Message();
                            message.what = SUCCESSLCODE;
                            mHandler.sendMessage(message);
                        }else{
                            // On failure the static `map` and `isAgain` on `TimeButton1` are both
                            // reset before the server's msg is shown.
                            TimeButton1.map = null;
                            TimeButton1.isAgain = false;
                            Message message = mHandler.obtainMessage();
                            message.what = NOTLOGIN;
                            message.obj = commResponse.getMsg();
                            mHandler.sendMessage(message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(NOGETDATA);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHandler.sendEmptyMessage(NOINTERNET);
                }
            });
            jsonRequest.setTag(TAG);
            App.gRequestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This non-static inner class reads `mContext`, `mProgressBar` and `RegistActivity.this`
     * directly. Messages are handled on the `Looper` it was bound to when the activity was built.
     */
    public class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The progress bar is dismissed for every message, including unknown codes, before the
            // switch runs.
            mProgressBar.dismiss();
            switch (msg.what) {
                case NOTLOGIN:
                    // `msg.obj` is the server's msg string from either request, cast to `String`.
                    CommonUtils.show(mContext, (String) msg.obj);
                    break;
                case NOINTERNET:
                    CommonUtils.show(mContext, "网络不给力，请稍后再试！");
                    break;
                case NOGETDATA:
                    CommonUtils.show(mContext, "解析数据失败，服务器异常");
                    break;
                case SUCCESSLCODE:
                    CommonUtils.show(mContext, "校验码已发送到手机");
                    break;
                case SUCCESSLOGIN:
                    // Success shows a one-button dialog instead of a toast. Navigation happens
                    // only when the user presses its button.
                    new MaterialDialog.Builder(mContext)
                            .title("")
                            .content("注册成功")
                            .positiveText("确定")
                            .positiveColorRes(R.color.blue)
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    // `onAny` fires for any dialog action, so this name check
                                    // limits the jump to the positive button.
                                    if ("POSITIVE".equals(action.name())) {
                                        Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
                                        // With `FLAG_ACTIVITY_CLEAR_TOP`, an existing
                                        // `LoginActivity` in the task is brought forward and the
                                        // activities above it, including this one, are finished.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                            }).show();
                    break;
                default:
                    // Codes not listed fall through to the base `Handler`, after the progress bar
                    // has already been dismissed.
                    super.handleMessage(msg);
            }

        }
    }
}
