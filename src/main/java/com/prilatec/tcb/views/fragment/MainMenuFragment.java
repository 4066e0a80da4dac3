/*
 * Drives the app's main menu: a set of entry tiles plus a top-right message button, red badges on
 * four of them, an auto-scrolling advertisement pager, and two server lookups that decide which
 * order or bill screen to open. Badge state lives in four static flags mirrored under matching
 * keys in the "badgeBiewData" SharedPreferences. MyReceiver sets a flag when a broadcast names a
 * screen, click handlers and result handlers clear it, and onResume reloads all four flags. Volley
 * callbacks never touch views directly: they post result codes to hander or mHandler, which
 * dismiss loadDialog and start the next activity. The receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.prilatec.tcb.views.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.android.pushservice.PushManager;
import com.prilatec.common.push.elPushUtils;
import com.prilatec.common.widget.viewbadger.BadgeView;
import com.prilatec.tcb.R;
import com.prilatec.tcb.adapter.ViewPaperAdapter;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseFragment;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.BillListsBean;
import com.prilatec.tcb.bean.GetOrderBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.views.AcceptOrderActivity;
import com.prilatec.tcb.views.BillDetailsActivity;
import com.prilatec.tcb.views.BillListsActivity;
import com.prilatec.tcb.views.FeeConfirmListActivity;
import com.prilatec.tcb.views.FuelCardsActivity;
import com.prilatec.tcb.views.GetOrderActivity;
import com.prilatec.tcb.views.MsgActivity;
import com.pnikosis.materialishprogress.CustomProgressDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 主菜单
 */

public class MainMenuFragment extends BaseFragment {
    /**
     * Result codes for hander: the bill list request succeeded, or it failed or returned a
     * non-zero "ret".
     */
    private static final int GETDATASUCCESS = 0;
    private static final int GETDATAFILE = 1;
    /**
     * Both requests carry this tag, so onDestroy can cancel every pending request from this
     * fragment with one call.
     */
    private static final String TAG = MainMenuFragment.class.getSimpleName();
    private CustomProgressDialog loadDialog;//网络请求时加载loading


    private List<View> mViewPicture;
    private ViewGroup group;
    private ViewPaperAdapter mAdapter;
    private ViewPager mViewPager;

    private RelativeLayout rl_qd, rl_jdxdd, rl_wddd, rl_yqhy, rl_fknjf, rl_jyk,rl_righttop;

    private ImageView[] mImageViews = null;
    private ImageView imageView = null;

    //消息处理model，用于动态更新viewpager
    private AtomicInteger what = new AtomicInteger(0);
    /**
     * Written by the touch listener on the UI thread and read by MyThread, so volatile keeps the
     * pause and resume visible across threads.
     */
    private volatile boolean isContinue = true;
    /** The auto-scroll thread of the current view; onDestroyView ends it. */
    private MyThread scrollThread;
    /**
     * Created with the fragment, so setCurrentItem runs on the thread that owns the pager.
     * msg.what carries the page index here, not a result code.
     */
    private final Handler viewHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            mViewPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * One listener instance serves every tile; onClick tells them apart by view id.
     */
    private MyClickListener mClickListener = new MyClickListener();

    /**
     * Sent as the "role" field of GetPrepareOrderList, so it also decides the offline cache key.
     */
    private int roletype=1;//角色身份类型，默认1

    /**
     * Receives codes 2 to 5 from HttpGetOrders. Its stored activity reference is never read by
     * handleMessage, which calls the fragment's getActivity() instead.
     */
    private MyHandler mHandler = new MyHandler(getActivity());
    /**
     * Handoff slot: HttpGetOrders fills it from the cache or the response just before posting code
     * 3, and MyHandler case 3 reads it.
     */
    private GetOrderBean gob;
    private List<GetOrderBean.Data.Order> orderList;

    /**
     * Static, so the flags outlive a single fragment instance. Each one mirrors the prefs key of
     * the same name and says whether that entry's badge should show.
     */
    public static boolean isBadgeQd = false;
    public static boolean isBadgeJdxdd = false;
    public static boolean isBadgeWddd = false;
    public static boolean isBadgeNotice = false;

    //Tab消息提示
    private BadgeView badgeQd,badgeJdxdd,badgeWddd,badgeSms;
    /**
     * Reassigned on each click from the application context; the receiver and both handlers write
     * through badgeEditor and commit immediately.
     */
    private SharedPreferences badgeBiewData;
    private SharedPreferences.Editor badgeEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_mainmenu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: initVars sets listeners on the rl_* fields that initViews looks up, and
        // the pager setup starts the scroll thread last. The prefs are opened here, and onResume
        // runs after onViewCreated, so they exist when onResume reads them.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initVars();
        intiAdvertisingBar(view);

        // Push: 以apikey的方式登录
        String apiKey = elPushUtils.getMetaValue(getContext(), "api_key");
        //启动百度推送模块
        PushManager.startWork(App.getInstance().getApplicationContext(), 0, apiKey);

        badgeBiewData = getContext().getSharedPreferences("badgeBiewData", Context.MODE_PRIVATE);
        badgeEditor=badgeBiewData.edit();//存入数据
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing key reads as false, so on a fresh install every badge is hidden. This
        // overrides the unconditional show of badgeSms in initViews.
        isBadgeQd=badgeBiewData.getBoolean("isBadgeQd",false);
        isBadgeNotice=badgeBiewData.getBoolean("isBadgeNotice",false);
        isBadgeJdxdd=badgeBiewData.getBoolean("isBadgeJdxdd",false);
        isBadgeWddd=badgeBiewData.getBoolean("isBadgeWddd",false);

        if (isBadgeNotice){
            badgeSms.show();
        }else{
            badgeSms.hide();
        }
        if (isBadgeQd){
            badgeQd.show();
        }else {
            badgeQd.hide();
        }
        if (isBadgeJdxdd){
            badgeJdxdd.show();
        }else {
            badgeJdxdd.hide();
        }
        if (isBadgeWddd){
            badgeWddd.show();
        }else {
            badgeWddd.hide();
        }
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    public void initViews(View view) {
        // These ids must exist in fragment_mainmenu; findViewById returns null otherwise.
        rl_qd = (RelativeLayout) view.findViewById(R.id.rl_qd);
        rl_jdxdd = (RelativeLayout) view.findViewById(R.id.rl_jdxdd);
        rl_wddd = (RelativeLayout) view.findViewById(R.id.rl_wddd);
        rl_yqhy = (RelativeLayout) view.findViewById(R.id.rl_yqhy);
        rl_fknjf = (RelativeLayout) view.findViewById(R.id.rl_fknjf);
        rl_jyk = (RelativeLayout) view.findViewById(R.id.rl_jyk);
        rl_righttop=(RelativeLayout)view.findViewById(R.id.rl_righttop);

        // Each BadgeView is tied to its tile and stays hidden until show() is called. The empty
        // text gives a plain dot rather than a count.
        badgeSms = new BadgeView(getActivity(), rl_righttop);
        badgeSms.setText("");// 设置提示字符串
        badgeSms.setBadgeBackgroundColor(Color.parseColor("#F4282B"));
        // Only the message badge is shown at creation; onResume then shows or hides it from the
        // stored flag.
        badgeSms.show();

        badgeQd = new BadgeView(getActivity(), rl_qd);
        badgeQd.setText("");// 设置提示字符串
        badgeQd.setBadgeBackgroundColor(Color.parseColor("#F4282B"));

        badgeJdxdd = new BadgeView(getActivity(), rl_jdxdd);
        badgeJdxdd.setText("");// 设置提示字符串
        badgeJdxdd.setBadgeBackgroundColor(Color.parseColor("#F4282B"));

        badgeWddd = new BadgeView(getActivity(), rl_wddd);
        badgeWddd.setText("");// 设置提示字符串
        badgeWddd.setBadgeBackgroundColor(Color.parseColor("#F4282B"));
    }

    public void initVars() {
        // The same dialog is shown by both request methods and dismissed by whichever handler
        // receives the result.
        loadDialog = new CustomProgressDialog(getActivity());
        //得到当前用户角色身份类型
        roletype = UserMgr.getInstance().getSysRole();

        rl_qd.setOnClickListener(mClickListener);
        rl_jdxdd.setOnClickListener(mClickListener);
        rl_wddd.setOnClickListener(mClickListener);
        rl_yqhy.setOnClickListener(mClickListener);
        rl_fknjf.setOnClickListener(mClickListener);
        rl_jyk.setOnClickListener(mClickListener);
        rl_righttop.setOnClickListener(mClickListener);
    }

    public void intiAdvertisingBar(View view) {
        // Builds the pages, one indicator dot per page, the adapter and the scroll thread. Only
        // the default page exists, so exactly one dot is created.
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        group = (ViewGroup) view.findViewById(R.id.viewGroup);
        mViewPicture = new ArrayList<View>();

        //默认广告条
        ImageView mImageViewDefault = new ImageView(getActivity());
        mImageViewDefault.setBackgroundResource(R.drawable.advertising_default_1);
        mViewPicture.add(mImageViewDefault);

        // The dot array is sized to the page list; whatOption and onPageSelected both index it, so
        // it must stay the same length as mViewPicture.
        mImageViews = new ImageView[mViewPicture.size()];
        for (int i = 0; i < mViewPicture.size(); i++) {
            imageView = new ImageView(getActivity());
            // Plain ViewGroup.LayoutParams take pixels, so each dot is 20 by 20 px.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imageView.setPadding(5, 5, 5, 5);
            mImageViews[i] = imageView;
            //生成该图片被选中时的状态
            if (i == 0) {
                mImageViews[i].setBackgroundResource(R.drawable.ic_viewpager_select);
            } else {
                mImageViews[i].setBackgroundResource(R.drawable.ic_viewpager_noselect);
            }
            //将imageview加入到ViewGroup
            group.addView(mImageViews[i]);
        }

        //监听viewpager
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
        mAdapter = new ViewPaperAdapter(mViewPicture);
        mViewPager.setAdapter(mAdapter);
        //触摸停止滚动
        mViewPager.setOnTouchListener(new GuideOnTouchListener());
        //启动自动滚动viewpager的线程
        scrollThread = new MyThread();
        scrollThread.start();
    }

    //改变变量使viewpager自动滚动
    private void whatOption() {
        // Moves to the next index, then winds back to 0 when it passes the last dot. The sleep that
        // follows sets the 5000 ms auto-scroll interval.
        what.incrementAndGet();
        // length - 1 is the last valid index. With the single default page, 0 becomes 1, exceeds 0
        // and resets, so page 0 is re-posted every cycle; with three pages it would run 0, 1, 2,
        // 0.
        if (what.get() > mImageViews.length - 1) {
            what.set(0);
        }
        // Runs on MyThread, not the UI thread. An interrupt is kept, so MyThread's loop ends.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    //页面改变时更新指示条
    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            //数据变更并提醒数据更新
            what.getAndSet(arg0);

            // Leaves only the selected dot highlighted; for example, with three dots and page 1
            // selected, dot 1 gets the select drawable and dots 0 and 2 get noselect.
            for (int i = 0; i < mImageViews.length; i++) {
                mImageViews[arg0].setBackgroundResource(R.drawable.ic_viewpager_select);
                if (arg0 != i) {
                    mImageViews[i].setBackgroundResource(R.drawable.ic_viewpager_noselect);
                }
            }

        }
    }

    //监听滚动条触摸事件，触摸停止滚动（一旦触摸停止，再次滚动根据变量isContinue以及thread自动触发）
    private final class GuideOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            // DOWN and MOVE pause the auto-scroll. UP and any other action, such as CANCEL, resume
            // it.
            switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isContinue = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    isContinue = false;
                    break;
                case MotionEvent.ACTION_UP:
                    isContinue = true;
                    break;
                default:
                    isContinue = true;
                    break;
            }
            // Returning false leaves the event unconsumed, so the ViewPager still handles the
            // swipe itself.
            return false;
        }
    }

    //用于自动滚动的thread
    public class MyThread extends Thread {
        @Override
        public void run() {
            //循环到onDestroyView中断本线程
            while (!isInterrupted()) {
                // Each pass posts the current index first and then lets whatOption advance and
                // sleep, so page 0 is posted as soon as the thread starts.
                if (isContinue) {
                    viewHandler.sendEmptyMessage(what.get());
                    whatOption();
                }
            }
        }
    }


    /**
     * 获取在途任务列表
     */
    public void postGetProgressTaskList() {
        // hander dismisses this dialog on both the success and failure codes.
        loadDialog.show();

        try {

            final JSONObject jobj = new JSONObject();

            try {
                // Body is {"cmd":"GetProgressTaskList","data":{"pageIndex":"1","pageSize":"2"}}.
                // Two entries are enough for the handler to tell exactly one bill from several.
                jobj.put("cmd", "GetProgressTaskList");

                JSONObject dataobj = new JSONObject();
                dataobj.put("pageIndex", "1");
                dataobj.put("pageSize", "2");

                jobj.put("data", dataobj);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // NetworkUtils.newJsonRequest builds the Volley request from the body string. Its
            // listeners only relay results to hander.
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(jobj.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Starting at 1 means a missing or non-integer "ret" counts as a
                            // failure.
                            int ret = 1;

                            try {
                                ret = response.getInt("ret");
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }

                            if (ret == 0) {

                                // fastjson re-parses the whole response text into the bean, which
                                // hander then reads through msg.obj.
                                BillListsBean mybill = JSON.parseObject(response.toString(), BillListsBean.class);
                                Message msg = hander.obtainMessage();
                                msg.obj=mybill;
                                msg.what = GETDATASUCCESS;
                                hander.sendMessage(msg);
                            } else {
                                hander.sendEmptyMessage(GETDATAFILE);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hander.sendEmptyMessage(GETDATAFILE);
                }
            });

            // 10-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also
            // waits 10 seconds.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
            App.gRequestQueue.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread that created the fragment. It dismisses the dialog first, so every
     * outcome ends the loading state.
     */
    private Handler hander = new Handler() {

        public void handleMessage(android.os.Message msg) {

            if (loadDialog.isShowing()) {
                loadDialog.dismiss();
            }

            switch (msg.what) {
                case GETDATASUCCESS:
                    final BillListsBean mybill = (BillListsBean) msg.obj;

                    // A null or empty list opens the list screen. Exactly one entry opens its
                    // details using the DispCode of that entry's first item, and two entries open
                    // the list screen. The badge is cleared in all three success cases.
                    if (mybill.data.list != null && mybill.data.list.size() != 0) {

                        if (mybill.data.list.size() == 1) {
                            //跳转到账单详情页

                            //构造一个Intent传递了一个字符串String类型的数据
                            Intent myintent=new Intent(getActivity(),BillDetailsActivity.class);
                            myintent.putExtra("BILLID",mybill.data.list.get(0).item.get(0).DispCode);
                            startActivity(myintent);
                        } else {
                            startActivity(new Intent(getActivity(), BillListsActivity.class));
                        }
                    }
                    else{
                        startActivity(new Intent(getActivity(), BillListsActivity.class));
                    }

                    //清空提示信息
                    badgeJdxdd.hide();

                    // Persisting false keeps the badge hidden when onResume reloads the flags
                    // later.
                    badgeEditor.putBoolean("isBadgeJdxdd",false);    //存入boolean类型数据
                    badgeEditor.commit();//提交修改
                    isBadgeJdxdd=false;

                    break;
                case GETDATAFILE:
                    CommonUtils.show(getActivity(), "连接服务器失败，请重试！");
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends this view's auto-scroll; onViewCreated starts a new thread for the next view.
        scrollThread.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by TAG drops responses from both request methods, so their listeners do not
        // post to handlers after the fragment is gone.
        App.gRequestQueue.cancelAll(TAG);
    }

    private class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reopened on every click so badgeEditor is always a fresh editor before a case
            // commits through it.
            badgeBiewData = App.getInstance().getApplicationContext().getApplicationContext()
                    .getSharedPreferences("badgeBiewData", Context.MODE_PRIVATE);
            badgeEditor=badgeBiewData.edit();//存入数据

            switch (v.getId()) {
                case R.id.rl_qd:
                    //请求接单信息
                    HttpGetOrders();

                    break;
                case R.id.rl_jdxdd:
                    // The jdxdd badge is cleared by hander only on a successful response, not at
                    // click time.
                    postGetProgressTaskList();

                    break;
                case R.id.rl_wddd:
                    Intent intent_fee = new Intent(getActivity(), FeeConfirmListActivity.class);
                    getActivity().startActivity(intent_fee);
                    //清空提示信息
                    badgeWddd.hide();
                    badgeEditor.putBoolean("isBadgeWddd",false);    //存入boolean类型数据
                    badgeEditor.commit();//提交修改
                    isBadgeWddd=false;
                    break;
                case R.id.rl_jyk:
                    Intent intent_fuelCard= new Intent(getActivity(),FuelCardsActivity.class);
                    getActivity().startActivity(intent_fuelCard);
                    break;
                case R.id.rl_yqhy:
                    CommonUtils.show(getActivity(), "功能暂未开放，敬请期待");
                    break;
                case R.id.rl_fknjf:
                    CommonUtils.show(getActivity(), "功能暂未开放，敬请期待");
                    break;
                case R.id.rl_righttop:
                    Intent intent_msg = new Intent(getActivity(), MsgActivity.class);
                    getActivity().startActivity(intent_msg);
                    //清空提示信息
                    badgeSms.hide();
                    badgeEditor.putBoolean("isBadgeNotice",false);    //存入boolean类型数据
                    badgeEditor.commit();//提交修改
                    isBadgeNotice=false;
                    break;
            }
        }
    }

    //接收广播，显示对应入口的提示标记
    public class MyReceiver extends BroadcastReceiver {
        /**
         * Prints a line to stdout each time onStart creates a new receiver.
         */
        public MyReceiver(){System.out.println("内部广播类开始实例化");}

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The "message" extra names the screen whose badge should light. Only the four names
            // below are acted on; any other value is ignored.
            String text = bundle.getString("message");

            if (text.equals("AcceptOrderActivity")){
                //AcceptOrderActivity
                badgeQd.show();
                // Each branch shows the badge and persists its flag as true, so the badge survives
                // until the matching screen is opened.
                badgeEditor.putBoolean("isBadgeQd",true);    //存入boolean类型数据
                badgeEditor.commit();//提交修改
                isBadgeQd=true;
            }
            else if (text.equals("BillListsActivity")){
                //BillListsActivity
                badgeJdxdd.show();
                badgeEditor.putBoolean("isBadgeJdxdd",true);    //存入boolean类型数据
                badgeEditor.commit();//提交修改
                isBadgeJdxdd=true;
            }
            else if (text.equals("FeeConfirmListActivity")){
                //FeeConfirmListActivity
                badgeWddd.show();
                badgeEditor.putBoolean("isBadgeWddd",true);    //存入boolean类型数据
                badgeEditor.commit();//提交修改
                isBadgeWddd=true;
            }
            else if (text.equals("MsgActivity")){
                //MsgActivity
                badgeSms.show();
                badgeEditor.putBoolean("isBadgeNotice",true);    //存入boolean类型数据
                badgeEditor.commit();//提交修改
                isBadgeNotice=true;
            }
        }
    }
    MyReceiver broadcastreciver;
    @Override
    public void onStart() {
        // A new receiver is created and registered on the application context on every start and
        // removed in onStop. Broadcasts sent between onStop and the next onStart are not handled
        // here.
        broadcastreciver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        // The sender must broadcast this exact action string for the badges to update.
        filter.addAction("com.prilatec.tcb.fragment.MainMenuFragment.MyReceiver");
        App.getInstance().getApplicationContext().registerReceiver(broadcastreciver, filter);
        super.onStart();
    }
    @Override
    public void onStop() {
        App.getInstance().getApplicationContext().unregisterReceiver(broadcastreciver);
        super.onStop();
    }
    /**
     * 获取派车单列表
     */
    public void HttpGetOrders(){
        loadDialog.show();
        // Body is {"cmd":"GetPrepareOrderList","data":{"role":roletype}}. Online, a non-"0" ret
        // posts 2 with the server's msg, and "0" caches, parses and posts 3. Offline, a cache hit
        // posts 3, a miss posts 4, and an exception posts 5.
        JSONObject dataobj = null;
        final JSONObject jobj = new JSONObject();

        try {

            jobj.put("cmd", "GetPrepareOrderList");

            dataobj = new JSONObject();
            dataobj.put("role", roletype);
            jobj.put("data",dataobj);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        // Works as the offline cache key. The same role gives the same body and hash, so each
        // successful online response replaces the entry that offline mode reads back.
        final  String md5Str=SysUtils.string2MD5(jobj.toString());//获取jobj的字符串md5摘要

        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            try {
                List<OfflineCaching> list= DBManager.getOCList(md5Str);

                // Only the first cached row is used.
                if(list.size()>0){
                    gob=JSON.parseObject(list.get(0).getJson(), GetOrderBean.class);
                    Message msg = new Message();
                    msg.what=3;
                    mHandler.sendMessage(msg);
                }else{
                    mHandler.sendEmptyMessage(4);
                }

            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(5);
            }

        }else {

            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(jobj.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Read through toString, so a numeric 0 and a string "0" both
                                // count as success.
                                String ret = response.get("ret").toString();
                                String msgStr=(String) response.get("msg");
                                String json=response.toString();

                                if (!"0".equals(ret)) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 2;
                                    msg.obj = msgStr;
                                    mHandler.sendMessage(msg);
                                } else if ("0".equals(ret)) {
                                    // The cache is written before parsing, so the raw JSON is
                                    // saved even if conversion to GetOrderBean later fails.
                                    DBManager.saveOrupdateOfflineCache(md5Str, json);//存储json对象，用于离线
                                    gob = JSON.parseObject(json, GetOrderBean.class);
                                    Message msg = new Message();
                                    msg.what=3;
                                    mHandler.sendMessage(msg);
                                }
                            } catch (org.json.JSONException e) {
                                // Thrown when "ret" or "msg" is missing from the response.
                                mHandler.sendEmptyMessage(5);//数据解析异常，服务器异常
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHandler.sendEmptyMessage(4);//网络异常
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);

        }

    }
    //Handler处理消息
    public class MyHandler extends Handler {
        /**
         * Held weakly, so the handler does not keep the activity alive.
         */
        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismisses the dialog before every code, including unknown ones passed on to super.
            loadDialog.dismiss();
            switch (msg.what) {

                case 2:
                    String msgStr=(String) msg.obj;
                    CommonUtils.show(getActivity(), msgStr);
                    break;

                case 3:
                    orderList=gob.data.list;
                    int count =Integer.valueOf(gob.data.grabOrderCount);

                    // Accept directly only when there is exactly one order and the grab count is
                    // below 1. For example, one order with count 0 opens AcceptOrderActivity with
                    // that order's first item, while one order with count 2 or a null list opens
                    // GetOrderActivity.
                    if (orderList!=null&&1==orderList.size()&&count<1){
                        Intent intent = new Intent(getActivity(), AcceptOrderActivity.class);
                        intent.putExtra("dispCode",orderList.get(0).item.get(0).DispCode);
                        intent.putExtra("TruckTelephone",orderList.get(0).item.get(0).DispatcherMobile);
                        getActivity().startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), GetOrderActivity.class);
                        getActivity().startActivity(intent);

                        //清空提示信息
                        badgeQd.hide();
                        badgeEditor.putBoolean("isBadgeQd",false);    //存入boolean类型数据
                        badgeEditor.commit();//提交修改
                        isBadgeQd=false;
                    }
                    break;

                case 4:
                    CommonUtils.show(getActivity(), "网络不给力，请稍后再试！");
                    break;

                case 5:
                    CommonUtils.show(getActivity(), "解析数据失败，服务器异常");
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
