/*
 * Shows the signed-in user's profile screen: the user name, points, rows that open other screens
 * or web pages, and a logout row. onCreateView inflates the layout into v; onViewCreated then
 * calls initView to look up the rows, fills in text from UserMgr and registers this fragment as
 * the shared click listener, so initView must never run before the layout exists. The role shown
 * comes from UserMgr's sysRole (1 driver, 2 fleet) combined with the version flag. A popup list
 * lets the user switch role, which writes sysRole back and toggles which rows are visible. Logout
 * goes through a confirmation dialog that stops background work and ends the process.
 */
package com.prilatec.tcb.views.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prilatec.common.widget.bank.activity.AddBankCardActivity;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseFragment;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.service.GZAlarmReceiver;
import com.prilatec.tcb.service.GZLocationService;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.views.AboutActivity;
import com.prilatec.tcb.views.AddedTeamActivity;
import com.prilatec.tcb.views.CarListActivity;
import com.prilatec.tcb.views.DriverInfoActivity;
import com.prilatec.tcb.views.DriverListActivity;
import com.prilatec.tcb.views.WebActivity;

/**
 * 个人信息fragment,展示个人信息等信息
 *
 */
public class PersonalInfoFragment extends BaseFragment implements
        View.OnClickListener {

    private TextView phoneNumTextView;
    private TextView jifenTextView;
    private LinearLayout personinfoLayout;
    private LinearLayout payNumLayout;
    private LinearLayout jifenLayout;
    private LinearLayout driverInfoLayout;
    private LinearLayout mydriverLayout;
    private LinearLayout myteamLayout;
    private LinearLayout inviteFriendLayout;
    private LinearLayout suggestLayout;
    private LinearLayout settingLayout;
    private LinearLayout ll_stop;
    private LinearLayout ll_addteam;
    private LinearLayout ll_user;
    private LinearLayout ll_privacypolicy;
    private LinearLayout ll_share;
    private LinearLayout aboutLayout;
    private ImageView titleSelector;
    private TextView title;

    /**
     * Root view kept from onCreateView so initView can search it for child views.
     */
    private View v;
    private ListView selector;
    /**
     * Popup entries by position: 0 is the fleet label and 1 the driver label. The item click
     * handler maps position 1 to sysRole 1 and position 0 to sysRole 2.
     */
    private String[] strings = {"我是车队", "我是司机"};
    private int id = 0;
    /**
     * Replaced by a new PopupWindow on each arrow tap and dismissed when an item is picked.
     */
    private PopupWindow pop;
    /**
     * Gates the role switcher. While false, the arrow is hidden and the driver layout is forced
     * whatever sysRole holds.
     */
    private boolean version = false;

    @Override
    public void onClick(View v) {
        // Each row id opens its own screen, except the arrow, which shows the role popup, and the
        // stop row, which asks to log out. Ids with no case fall to default and do nothing.
        switch (v.getId()) {
            case R.id.ll_driver_infro:
                Intent intent = new Intent(getActivity(), DriverInfoActivity.class);
                startActivity(intent);
                break;

            case R.id.ll_paynum:
                Intent intentBankCard = new Intent(getActivity(), AddBankCardActivity.class);
                startActivity(intentBankCard);
                break;

            case R.id.ll_about:
                Intent intentAbout = new Intent(getActivity(), AboutActivity.class);
                startActivity(intentAbout);
                break;

            case R.id.iv_titleselector:
                // A fresh adapter is set on each tap. Its count of 2 must match the length of
                // strings, or getView would index past the array.
                selector.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return 2;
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
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        // A new TextView is built for every row and convertView is ignored, which
                        // is workable only because the list holds two rows.
                        TextView textView = new TextView(getActivity());
                        textView.setText(strings[position]);
                        textView.setTextSize(18);
                        textView.setMaxHeight(100);
                        textView.setTextColor(Color.BLACK);
                        int padding = 20;
                        textView.setPadding(padding, padding, padding, padding);
                        return textView;
                    }

                });
                // The width spans the title plus the arrow so the list lines up under both, e.g.
                // 200 + 48 = 248 px. The height is WRAP_CONTENT, and true makes the popup
                // focusable.
                pop = new PopupWindow(selector, title.getWidth() + titleSelector.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Plain white background. Together with setOutsideTouchable, a tap outside the
                // popup closes it.
                ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(255, 255, 255));
                pop.setBackgroundDrawable(colorDrawable);
                pop.setOutsideTouchable(true);
                pop.setTouchable(true);
                // Anchored directly below the title text.
                pop.showAsDropDown(title);
                break;

            case R.id.ll_myteam:
                Intent intentCarList = new Intent(getActivity(), CarListActivity.class);
                startActivity(intentCarList);
                break;

            case R.id.ll_mydriver:
                Intent intentDriverList = new Intent(getActivity(), DriverListActivity.class);
                startActivity(intentDriverList);
                break;

            case R.id.ll_stop:
                exit();
                break;

            case R.id.ll_user:
                // WebActivity reads the page from the "url" extra and its heading from "title",
                // here the user service agreement.
                Intent intentUser = new Intent(getActivity(), WebActivity.class);
                intentUser.putExtra("url", "https://files.example/cargogofile/CargoGOUserServiceAgreement.html");
                intentUser.putExtra("title", "用户服务协议");
                startActivity(intentUser);
                break;

            case R.id.ll_privacypolicy:
                // Same extras as above, for the privacy policy page.
                Intent intentPrivacy = new Intent(getActivity(), WebActivity.class);
                intentPrivacy.putExtra("url", "https://files.example/cargogofile/CargoGoPrivacyPolicy.html");
                intentPrivacy.putExtra("title", "隐私政策");
                startActivity(intentPrivacy);
                break;

            case R.id.ll_share:
                // Same extras as above, for the third-party information sharing list.
                Intent intentShare = new Intent(getActivity(), WebActivity.class);
                intentShare.putExtra("url", "https://files.example/cargogofile/CargoGoInformationSharingChecklist.html");
                intentShare.putExtra("title", "第三方信息共享清单");
                startActivity(intentShare);
                break;
            case R.id.ll_addteam:
                Intent intentAddedTeam = new Intent(getActivity(), AddedTeamActivity.class);
                startActivity(intentAddedTeam);
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_personalinfo, container, false);
        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView must come first: every later line uses fields it assigns.
        super.onViewCreated(view, savedInstanceState);
        initView();
        personinfoLayout.setOnClickListener(this);
        payNumLayout.setOnClickListener(this);
        // The single ListView shown by every popup. Its item listener is set once below, so
        // rebuilding the popup keeps it.
        selector = new ListView(getActivity());
        phoneNumTextView.setText(UserMgr.getInstance().getUserName());
        // Shown as the label "积分：" (points) followed by the score.
        jifenTextView.setText("积分：" + UserMgr.getInstance().getUserScore());
        // INVISIBLE rather than GONE keeps the arrow's space, so the title does not shift. With
        // version false this always runs.
        if (UserMgr.getInstance().getSysRole() == 1 || !version) {
            titleSelector.setVisibility(View.INVISIBLE);
        }
        /**
         * 1是司机，2是车队
         */
        if (UserMgr.getInstance().getSysRole() == 1 || !version) {
            // Driver mode: show the driver info row and hide the fleet-only rows. In the fleet
            // branch only the title changes, and visibility stays as the layout defines it.
            title.setText("我是司机");
            driverInfoLayout.setVisibility(View.VISIBLE);
            mydriverLayout.setVisibility(View.GONE);
            myteamLayout.setVisibility(View.GONE);
        } else {
            title.setText("我是车队");
        }
        driverInfoLayout.setOnClickListener(this);
        mydriverLayout.setOnClickListener(this);
        myteamLayout.setOnClickListener(this);
        titleSelector.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        ll_addteam.setOnClickListener(this);
        // A pick updates the title, closes the popup, swaps the visible rows and stores the role.
        // For example, position 1 sets the driver label and sysRole 1; position 0 shows the fleet
        // rows and sets sysRole 2.
        selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                title.setText(strings[position]);
                pop.dismiss();
                if (position == 1) {
                    driverInfoLayout.setVisibility(View.VISIBLE);
                    mydriverLayout.setVisibility(View.GONE);
                    myteamLayout.setVisibility(View.GONE);
                    UserMgr.getInstance().setSysRole(1);
                } else {
                    driverInfoLayout.setVisibility(View.GONE);
                    mydriverLayout.setVisibility(View.VISIBLE);
                    myteamLayout.setVisibility(View.VISIBLE);
                    UserMgr.getInstance().setSysRole(2);
                }
            }
        });
    }

    /**
     * Looks up every row from v, so it depends on onCreateView having run. It also registers the
     * three web page rows as click targets.
     */
    public void initView() {
        title = v.findViewById(R.id.tv_title);
        phoneNumTextView = v.findViewById(R.id.tv_personinfo_phone);
        jifenTextView = v.findViewById(R.id.tv_personinfo_jifen);

        personinfoLayout = v.findViewById(R.id.ll_perosninfo);
        jifenLayout = v.findViewById(R.id.ll_jifen);
        myteamLayout = v.findViewById(R.id.ll_myteam);
        driverInfoLayout = v.findViewById(R.id.ll_driver_infro);
        mydriverLayout = v.findViewById(R.id.ll_mydriver);
        inviteFriendLayout = v.findViewById(R.id.ll_invitefriend);
        suggestLayout = v.findViewById(R.id.ll_suggest);
        settingLayout = v.findViewById(R.id.ll_setting);
        aboutLayout = v.findViewById(R.id.ll_about);
        ll_stop = v.findViewById(R.id.ll_stop);
        payNumLayout = v.findViewById(R.id.ll_paynum);
        ll_addteam = v.findViewById(R.id.ll_addteam);
        titleSelector = v.findViewById(R.id.iv_titleselector);
        ll_user = v.findViewById(R.id.ll_user);
        ll_privacypolicy = v.findViewById(R.id.ll_privacypolicy);
        ll_share = v.findViewById(R.id.ll_share);
        ll_user.setOnClickListener(this);
        ll_privacypolicy.setOnClickListener(this);
        ll_share.setOnClickListener(this);
    }

    /**
     * Builds a two-button confirmation dialog. One callback handles both buttons through onAny.
     */
    public void exit() {
        new MaterialDialog.Builder(getActivity()).title("提示").content("您确认退出吗？")
                .positiveText("退出").negativeText("取消").positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.blue)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Matches the DialogAction enum constant by name. Any other action, such
                        // as NEUTRAL, is ignored and the dialog stays open.
                        if ("POSITIVE".equals(which.name())) {
                            dialog.dismiss();
                            // Teardown order: cancel the alarm, stop location upload, clear the
                            // login flag, record the logout time, then close the activity.
                            GZAlarmReceiver.cancelAlarmManager(getContext());
                            // 关闭GPS上传
                            GZLocationService.stopService();
                            App.isLoging = false;
                            App.getInstance().putLogoutTime();
                            getActivity().finish();
                            // Ends this app's own process after the activity finishes, so no
                            // in-memory state survives the logout.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else if ("NEGATIVE".equals(which.name())) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }


    /**
     * Only checks connectivity and shows the message "当前网络不可用" (network unavailable) when offline.
     * It makes no request.
     */
    public void getData() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.show(getActivity(), "当前网络不可用");
        }
    }
}
