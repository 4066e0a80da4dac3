/*
 * Runs the login screen: it restores up to four remembered accounts from shared preferences,
 * validates the entered phone number and password, and posts a JSON "Login" command through a
 * Volley queue. The Volley callbacks never touch the screen directly; they post message codes to a
 * Handler that shows errors or, on success, stores credentials in UserMgr, rewrites the
 * remembered-account history and opens MainActivity. The remembered list, the consent and
 * remember-password flags and the chosen role radio button are shared state read by the click
 * listeners and by the Handler. onCreate must finish wiring the views before any listener fires.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.LoginBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.InstallIdUtils;
import com.prilatec.tcb.utils.LogUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each remembered entry is either "user" or "user,password", kept oldest first in usernameList and
 * mirrored to preference keys username0 to username3.
 */
public class LoginActivity extends BaseActivity {

    private EditText userNameEditText;//用户名
    private EditText passwordEditText;//密码
    private Button loginButton;//登录
    private TextView findPasswordTextView;//忘记密码
    private ImageView showNum;//查看历史记录按钮
    private ListView userNumListView;//历史记录
    private TextView cbrPassword;
    private TextView tv_allow;//是否允许
    private ImageView iv_allow;//允许

    /**
     * In-memory copy of the remembered accounts, oldest at index 0 and newest last, capped at four
     * by the success branch of the handler.
     */
    private ArrayList<String> usernameList;
    private PopupWindow showPopupWindow;

    /**
     * Starts true, so a successful login stores the password unless the user first taps the
     * remember control to turn it off.
     */
    private boolean isrembPassword = true;

    /**
     * Time and count of recent logo taps, used to detect a burst of quick taps.
     */
    private long mClickTime = 0;
    private long mClickCount = 0;
    private Activity act;

    /**
     * Consent flag toggled by iv_allow; login is refused while it is false, and it starts false on
     * every launch.
     */
    private boolean ballow = false;

    /**
     * Message codes posted to handler; the Volley listeners send these instead of updating views
     * themselves.
     */
    private static final int NOTPHONENUM = 1;
    private static final int NOTLOGIN = 2;
    private static final int SUCCESSLOGIN = 3;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;

    private SharedPreferences userSetting;//登录成功的账号密码记录

    /**
     * Entry built on success for the history list, either the bare username or
     * "username,password".
     */
    private String rembInfo;

    private RequestQueue mRequestQueue;

    private RadioButton rb_driver, rb_fleet;
    private CompoundButton.OnCheckedChangeListener rbListener;
    private ImageView iv_logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs before any view setup so leftover offline data from a previous session is handled
        // each time the login screen opens.
        DBManager.CleanOfflineCache();//处理上一次离线数据缓存
        // Queue owned by this activity and stopped in onDestroy, so a pending login request does
        // not outlive the screen.
        mRequestQueue = Volley.newRequestQueue(this);
        act = this;
        usernameList = new ArrayList<String>();
        userNameEditText = (EditText) findViewById(R.id.et_username);
        passwordEditText = (EditText) findViewById(R.id.et_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        findPasswordTextView = (TextView) findViewById(R.id.tv_findPassword);
        showNum = (ImageView) findViewById(R.id.iv_showNum);
        // Inflated without a parent because it is never placed in the layout; it becomes the
        // content of the dropdown PopupWindow.
        userNumListView = (ListView) getLayoutInflater().inflate(R.layout.popupwindow_listview, null);
        cbrPassword = (TextView) findViewById(R.id.cb_rPassword);

        tv_allow = findViewById(R.id.tv_allow);
        iv_allow = findViewById(R.id.iv_allow);
        iv_allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the consent flag and swaps the checkbox image to match, so the
                // image always reflects ballow.
                ballow = !ballow;
                if (ballow) {
                    iv_allow.setImageDrawable(getDrawable(R.drawable.login_remb_password_yes));
                } else {
                    iv_allow.setImageDrawable(getDrawable(R.drawable.login_remb_password_no));
                }
            }
        });

        // The 34-character sentence is split by index: 0-7 is the plain prefix, 7-15, 16-22 and
        // 23-34 are the three bracketed titles, and 15-16 and 22-23 are the separators; each link
        // range includes its brackets.
        SpannableStringBuilder style = new SpannableStringBuilder("我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》");
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 15, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 22, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_btn_blue_color)), 23, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the first title opens WebActivity with that document's url and title extras.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "https://docs.example/agreements/UserServiceAgreement.html");
                intent.putExtra("title", "用户服务协议");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link blue and removes the default underline that ClickableSpan would
                // otherwise draw.
                ds.setColor(getResources().getColor(R.color.common_btn_blue_color));
                ds.setUnderlineText(false);//去下划线
            }
        }

                , 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Second link, covering indices 16 to 22, opens the privacy document in WebActivity.
        style.setSpan(new ClickableSpan() {
                          @Override
                          public void onClick(View widget) {
                              Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                              intent.putExtra("url", "https://docs.example/agreements/PrivacyPolicy.html");
                              intent.putExtra("title", "隐私政策");
                              startActivity(intent);
                          }

                          @Override
                          public void updateDrawState(TextPaint ds) {
                              ds.setColor(getResources().getColor(R.color.common_btn_blue_color));
                              ds.setUnderlineText(false);//去下划线
                          }
                      }

                , 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Third link spans 23 to 34, the same range as the blue color span above, and opens the
        // information-sharing list.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "https://docs.example/agreements/InformationSharingChecklist.html");
                intent.putExtra("title", "第三方信息共享清单");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.common_btn_blue_color));
                ds.setUnderlineText(false);//去下划线
            }
        }

                , 23, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_allow.setText(style);
        tv_allow.setHighlightColor(Color.TRANSPARENT);//取消长按文字显示底色 Color.TRANSPARENT代表透明
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpans, so
        // the titles would not open anything.
        tv_allow.setMovementMethod(LinkMovementMethod.getInstance());//使部分文字可点击 解决部分文字不能点击问题
        //点击注册文字事件处理
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                startActivity(intent);
            }
        });

        //点击记住密码出现事件处理
        cbrPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read only when a login succeeds, so toggling it changes what the
                // next saved history entry contains.
                isrembPassword = !isrembPassword;
                if (isrembPassword) {//记住密码是图片处理
                    Drawable drawable = getResources().getDrawable(R.drawable.login_remb_password_yes);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // bounds are set to the drawable's own minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    cbrPassword.setCompoundDrawables(drawable, null, null, null);
                } else {//没有记住密码图片处理
                    Drawable drawable = getResources().getDrawable(R.drawable.login_remb_password_no);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    cbrPassword.setCompoundDrawables(drawable, null, null, null);
                }
            }
        });

        userNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the username field also clears the password, so a stored password is
                // not left beside a blank or different account.
                if (!"".equals(s.toString()) && s.toString() != null) {
                } else {
                    passwordEditText.setText("");
                }
            }
        });

        userSetting = getSharedPreferences("username", MODE_PRIVATE);//SP存储使用

        // Reads the fixed keys username0 to username3 in order, skipping missing ones, which keeps
        // the list oldest first.
        for (int i = 0; i < 4; ++i) {
            String user = userSetting.getString("username" + i, null);
            if (user != null) {
                usernameList.add(user);
            }
        }

        if (usernameList.size() > 0) {
            // Prefills the most recent entry; split with limit 2 keeps any commas in the password,
            // and a one-element result means no password was stored.
            userNameEditText.setText((usernameList.get(usernameList.size() - 1)).split(",")[0]);
            if ((usernameList.get(usernameList.size() - 1)).split(",", 2).length != 1)
                passwordEditText.setText((usernameList.get(usernameList.size() - 1)).split(",", 2)[1]);
        }

        showNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no saved accounts the dropdown is not opened at all.
                if (usernameList.size() == 0) {
                    return;
                }
                //1,showNum设置监听，设置点击动作，弹出popupwindow
                userNumListView.setAdapter(adapter);
                // The popup is as wide as the username field plus the arrow icon, minus 10 pixels;
                // passing true makes it focusable so an outside tap dismisses it.
                showPopupWindow = new PopupWindow(userNumListView, userNameEditText.getWidth() + showNum.getWidth() - 10, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                ColorDrawable drawable = new ColorDrawable(Color.WHITE);
                showPopupWindow.setBackgroundDrawable(drawable);
                showPopupWindow.setOutsideTouchable(true);
                showPopupWindow.setTouchable(true);

                showPopupWindow.showAsDropDown(userNameEditText);
            }
        });

        //2,popupwindow元素选择监听
        userNumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are shown newest first, so position is mapped back: with three entries,
                // position 0 reads index 2, the newest.
                userNameEditText.setText(usernameList.get(usernameList.size() - 1 - position).split(",")[0]);
                if ((usernameList.get(usernameList.size() - 1 - position)).split(",", 2).length != 1)
                    passwordEditText.setText(usernameList.get(usernameList.size() - 1 - position).split(",", 2)[1]);
                else
                    passwordEditText.setText("");
                showPopupWindow.dismiss();
            }
        });

        //找回密码
        findPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ModifyPwdActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: consent, phone number format, network, then non-empty
                // password; the first failure shows a message and stops before the progress bar
                // appears.
                if (!ballow) {
                    CommonUtils.show(act, "请先勾选我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》");
                    return;
                }
                if (!CommonUtils.isCellphone(userNameEditText.getText().toString().trim())) {
                    handler.sendEmptyMessage(NOTPHONENUM);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(act)) {
                    CommonUtils.show(act, "请检查网络是否连接！");
                    return;
                }

                if ("".equals(passwordEditText.getText().toString().trim())) {
                    CommonUtils.show(act, "密码不能为空！");
                    return;
                }
                mProgressBar.show();
                String sUser = userNameEditText.getText().toString().trim();
                String sPwd = passwordEditText.getText().toString().trim();

                // Driver selected sends role "1"; any other state, including fleet, sends "2".
                String sRole = "";
                if (rb_driver.isChecked()) {
                    sRole = "1";
                } else {
                    sRole = "2";
                }

                // Copied into a final local so the anonymous response listener can read the role
                // chosen at click time.
                final String chosenRole = sRole;

                // The install id goes in the request payload along with the user, password and
                // role.
                String deviceId = InstallIdUtils.getId(LoginActivity.this);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cmd", "Login");
                    JSONObject dataobj = new JSONObject();
                    dataobj.put("user", sUser);
                    dataobj.put("pwd", sPwd);
                    dataobj.put("role", sRole);
                    dataobj.put("deviceId", deviceId);
                    jsonObject.put("data", dataobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body is {"cmd":"Login","data":{...}}; the response is parsed with fastjson
                // into LoginBean and every outcome is reported through handler messages.
                JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LoginBean bean = JSON.parseObject(response.toString(), LoginBean.class);
                            // ret 0 means success; any other value takes the failure branch, which
                            // attaches the server's msg or a default text.
                            if (bean.getRet() == 0) {
                                //登入成功
                                UserMgr.getInstance().setToken(bean.getData().getToken());

                                int role = bean.getData().getRole();
                                UserMgr.getInstance().setUserRole(role);
                                // A server role of 1 always sets system role 1, while role 2 takes
                                // the role the user picked, so a role-2 account can act as either.
                                if (1 == role) {
                                    UserMgr.getInstance().setSysRole(1);
                                }
                                if (2 == role) {
                                    UserMgr.getInstance().setSysRole(Integer.parseInt(chosenRole));
                                }
                                handler.sendEmptyMessage(SUCCESSLOGIN);
                            } else {
                                //登入失败
                                Message msg = handler.obtainMessage();
                                msg.what = NOTLOGIN;
                                msg.obj = StringUtils.isEmpty(bean.getMsg()) ? "用户名或密码错误，请重试！" : bean.getMsg();
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure or missing field in the response ends the same way
                            // as a rejected login, clearing the password and hiding the progress
                            // bar.
                            handler.sendEmptyMessage(NOTLOGIN);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        handler.sendEmptyMessage(NOINTERNET);
                    }
                });
                // Ten-second timeout with zero retries, so a slow server produces a single
                // NOINTERNET message rather than a repeated login post.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
                mRequestQueue.add(jsonRequest);
            }
        });

        // Shared by both role radio buttons: the checked one turns blue, the unchecked one grey.
        rbListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setTextColor(getResources().getColor(R.color.common_btn_blue_color));
                } else {
                    buttonView.setTextColor(getResources().getColor(R.color.grey1));
                }
            }
        };

        rb_driver = (RadioButton) findViewById(R.id.rb_driver);
        rb_driver.setOnCheckedChangeListener(rbListener);

        rb_fleet = (RadioButton) findViewById(R.id.rb_fleet);
        rb_fleet.setOnCheckedChangeListener(rbListener);

        iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //400毫秒内连续点击超过7次时提示
                if ((System.currentTimeMillis() - mClickTime) > 400) {
                    mClickTime = System.currentTimeMillis();
                    mClickCount = 1;
                } else {
                    mClickTime = System.currentTimeMillis();
                    mClickCount++;
                    if (mClickCount > 7) {
                        Toast.makeText(LoginActivity.this, "您已切换到测试服务", Toast.LENGTH_SHORT).show();
                        mClickCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread, where the Volley callbacks and the login click send their codes; it
     * does all the dismissing of the progress bar and the navigation.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case NOTPHONENUM:
                    // 不是手机号
                    CommonUtils.show(act, "请输入正确手机号");
                    break;
                case NOTLOGIN:
                    CommonUtils.show(act, "用户名或密码错误，请重试!");
                    passwordEditText.setText("");
                    mProgressBar.dismiss();
                    break;
                case SUCCESSLOGIN:

                    // Credentials are read back from the fields at this point, not from the
                    // request, so they are the values still on screen.
                    UserMgr mgr = UserMgr.getInstance();
                    mgr.setUserName(userNameEditText.getText().toString().trim());
                    mgr.setPassword(passwordEditText.getText().toString().trim());
                    mProgressBar.dismiss();
                    rembInfo = userNameEditText.getText().toString().trim();

                    if (isrembPassword) {
                        rembInfo = (userNameEditText.getText().toString()).trim() + "," + passwordEditText.getText().toString().trim();
                    }
                    //先登录成功 再处理下面的数据
                    //缓存账号密码数据
                    //1，去重
                    int index = -1;
                    // Finds the entry whose user part matches the current username; if found it is
                    // removed, so the account is moved to the end as the newest rather than
                    // duplicated.
                    for (int i = 0; i < usernameList.size(); ++i) {
                        if ((usernameList.get(i).split(","))[0].equals(userNameEditText.getText().toString().trim())) {
                            index = i;
                        }
                    }

                    if (index != -1) {
                        usernameList.remove(index);
                    }
                    //2，新加，超过4条时去掉最早的一条
                    if (usernameList.size() < 4) {
                        usernameList.add(usernameList.size(), rembInfo);
                    } else {
                        ArrayList<String> na = new ArrayList<String>();
                        for (int i = 0; i < usernameList.size() - 1; ++i)
                            na.add(usernameList.get(i + 1));
                        usernameList.clear();
                        for (int i = 0; i < na.size(); ++i)
                            usernameList.add(na.get(i));
                        usernameList.add(rembInfo);
                        na.clear();
                    }
                    //3，缓存
                    for (int i = 0; i < usernameList.size(); ++i)
                        userSetting.edit().putString("username" + i, usernameList.get(i)).commit();

                    // Marks the app as logged in before the login times are recorded and
                    // MainActivity is started.
                    App.isLoging = true;

                    //上一次有效登录时间
                    LogUtils.addLog(0x02, App.getInstance().getLastOnlineTime());
                    //记录本次登录时间
                    App.getInstance().putLoginTime();

                    // Finishing this activity removes the login screen from the back stack once
                    // MainActivity is shown.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    LoginActivity.this.finish();
                    break;
                case NOINTERNET:
                    CommonUtils.show(act, "连接服务器失败，请重试！");
                    mProgressBar.dismiss();
                    break;
                case NOGETDATA:
                    CommonUtils.show(act, "解析数据失败，服务器异常！");
                    mProgressBar.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    //popupwindow的列表适配器
    MyAdapter adapter = new MyAdapter();

    /**
     * Feeds the dropdown ListView; it builds a new TextView per row and shows only the user part
     * of each entry.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return usernameList.size();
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
            TextView tv = new TextView(act);
            // Reverse index so the newest account is the first row, matching the mapping in the
            // item click listener.
            tv.setText((usernameList.get(usernameList.size() - 1 - position)).split(",")[0]);
            tv.setTextSize(20);
            return tv;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so a response arriving after the screen closes is not dispatched to its
        // listeners.
        mRequestQueue.stop();
    }

    /**
     * Removes the history entry whose user part matches the typed username, from the in-memory
     * list only; the preferences are not rewritten here. Both paths return false.
     */
    boolean contains() {
        int index = -1;
        for (int i = 0; i < usernameList.size(); ++i) {
            if ((usernameList.get(i).split(","))[0]
                    .equals(userNameEditText.getText().toString().trim())) {
                index = i;
            }
        }

        if (index != -1) {
            usernameList.remove(index);
            return false;
        }
        return false;
    }

    /**
     * Empties both input fields.
     */
    public void setZero() {
        userNameEditText.setText("");
        passwordEditText.setText("");

    }
}
