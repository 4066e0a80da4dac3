/*
 * Tests the statements tab of the home screen and its detail screens against the stub backend.
 * open launches MainActivity, switches to the statements tab and returns the BalanceFragment view.
 * selectTab and page reach the indicator's tabs and the pager's lists, while rows and row skip the
 * list's header slot at the front and its footer slot at the end. describe flattens a row to its
 * texts plus visible buttons, so one assertion pins both content and actions. The tests cover
 * paging, refreshing, offline replay, stale or foreign actions, the detail screen's totals and fee
 * screens, and confirming or collecting from the detail.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.database.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.iwf.photopicker.permissions.PermissionSettingActivity;

public class StatementsTest extends AppTest {
    /**
     * Reassigned by every open, so detail and receiveResult always reach the latest home activity.
     */
    private MainActivity main;

    /** The statements tab of a new home screen, loaded. */
    private View open() {
        main = start(MainActivity.class);
        main.findViewById(R.id.button_state1).performClick();
        // The list is read only after settling, so its first load has been applied.
        settle();
        return main.getSupportFragmentManager().findFragmentByTag("BalanceFragment").getView();
    }

    private static void selectTab(View tab, int i) {
        ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.acount_indicator)).getChildAt(0)).getChildAt(i).performClick();
        settle();
    }

    /** The list of tab i as the pager shows it now. */
    private static XListView page(View tab, int i) {
        return (XListView) pagerPage((ViewGroup) tab.findViewById(R.id.acount_pager), i);
    }

    private static int rows(XListView lv) {
        // The adapter count includes the header and the footer; with 2 statements it reports 4, so
        // this returns 2.
        return lv.getAdapter().getCount() - 2;
    }

    private static View row(XListView lv, int i) {
        // Adapter position 0 is the header, so statement i sits at position i + 1.
        return lv.getAdapter().getView(i + 1, null, lv);
    }

    static String text(View v, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts with single spaces, and an empty TextView still adds its separator; a
        // returned row with no state text therefore shows two spaces in a row.
        for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    /** The row's texts and its visible buttons ("!" marks a disabled one). */
    private static String describe(View r) {
        StringBuilder sb = new StringBuilder(text(r, R.id.tv_acount_info, R.id.tv_id, R.id.tv_acount_order, R.id.tv_acount_state,
                R.id.tv_acount_money, R.id.tv_acount_team, R.id.tv_teamphone)).append(" [");
        for (int id : new int[]{R.id.bt_acount_teamphone, R.id.bt_acount_returnpay, R.id.bt_acount_pay, R.id.bt_get_money}) {
            Button b = r.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) sb.append(b.getText()).append(b.isEnabled() ? " " : "! ");
        }
        // trim drops the space after the last button; a row with no visible buttons ends in "[]".
        return sb.toString().trim() + "]";
    }

    private JSONObject statement(String checkNo) {
        synchronized (backend) {
            return backend.find("statements", "CheckNo", checkNo);
        }
    }

    private BalanceDetailActivity detail(XListView lv, int i) {
        // Item positions count the header, so row i is clicked at position i + 1.
        lv.performItemClick(row(lv, i), i + 1, 0);
        BalanceDetailActivity d = follow(main, BalanceDetailActivity.class);
        settle();
        return d;
    }

    @Test
    public void showsEachTabsStatementsWithTheirLabelsAndCallsTheTeam() {
        loginAs("13800000001", "123456", 1);
        View tab = open();
        XListView lv = page(tab, 0);
        assertEquals(2, rows(lv));
        assertEquals("2026年12月对账单 CK001 共记2个订单 待对账 1300.50 顺达车队 13800000002 [车队电话 退返 确认对账]", describe(row(lv, 0)));
        assertEquals("2026年11月对账单 CK002 共记1个订单 已付款 200.00 顺达车队 13800000002 [车队电话 收款]", describe(row(lv, 1)));

        row(lv, 0).findViewById(R.id.bt_acount_teamphone).performClick();
        // Without CALL_PHONE, the call button opens the permission settings screen instead of
        // dialling.
        assertEquals(PermissionSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(lv, 0).findViewById(R.id.bt_acount_teamphone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        // Once the permission is granted, the same tap starts ACTION_CALL with the team's tel:
        // URI.
        assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());

        selectTab(tab, 1);
        assertEquals(1, rows(page(tab, 1)));
        View done = row(page(tab, 1), 0);
        assertEquals("COSU6120459票结 CK003 共记1个订单 已完成 200.00 顺达车队 13800000002 [车队电话 已收款!]", describe(done));
        // The 已付款 row drawn on the view the 已完成 row used, as scrolling recycles it.
        assertEquals("2026年11月对账单 CK002 共记1个订单 已付款 200.00 顺达车队 13800000002 [车队电话 收款]",
                describe(lv.getAdapter().getView(2, done, lv)));
        selectTab(tab, 2);
        assertEquals(0, rows(page(tab, 2)));
    }

    @Test
    public void loadsMoreRefreshesAndReplaysOffline() {
        // Clears the offline cache so the later offline open can only replay what this test
        // loaded.
        DBManager.getInstance().daoSession.getOfflineCachingDao().deleteAll();
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Nine copies plus CK001 and CK002 give the first tab 11 statements, one more than the
            // first page of 10.
            for (int i = 0; i < 9; i++) {
                JSONObject copy = JSON.parseObject(backend.find("statements", "CheckNo", "CK002").toJSONString());
                copy.put("CheckNo", "CKX" + i);
                backend.all("statements").add(copy);
            }
        }
        View tab = open();
        XListView lv = page(tab, 0);
        assertEquals(10, rows(lv));
        // The footer sits at adapter position 11: 10 rows plus the header at position 0.
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idleFor(2000);
        settle();
        lv = page(tab, 0);
        assertEquals(11, rows(lv));
        assertEquals("CKX8", text(row(lv, 10), R.id.tv_id));
        // With all 11 statements loaded the footer moves to position 12 and its hint hides, since
        // no further page exists.
        assertEquals(View.GONE, lv.getAdapter().getView(12, null, lv).findViewById(R.id.xlistview_footer_hint_textview).getVisibility());

        // CK001's status is changed on the server so the refresh can be seen to reload it.
        statement("CK001").put("statementStatus", "3");
        // The list is scrolled to the top before pulling.
        lv.setSelection(0);
        idleFor(10);
        pullToRefresh(lv);
        idleFor(2000);
        settle();
        lv = page(tab, 0);
        // A refresh drops the list back to the first page of 10 rows.
        assertEquals(10, rows(lv));
        assertEquals("未付款", text(row(lv, 0), R.id.tv_acount_state));

        // The server status changes again, but the offline open still shows 未付款, so the rows come
        // from the cache of the earlier load.
        statement("CK001").put("statementStatus", "11");
        setNetwork(false);
        tab = open();
        lv = page(tab, 0);
        assertEquals(10, rows(lv));
        assertEquals("CK001 未付款", text(row(lv, 0), R.id.tv_id, R.id.tv_acount_state));
        selectTab(tab, 1);
        // The second tab has no cached page, so it reports the network toast instead.
        assertEquals("网络不给力，请稍后再试！", ShadowToast.getTextOfLatestToast());
    }

    /** Adds n copies of statement CK002 to the driver's 月结 tab, which then holds 2 + n rows. */
    private void addStatements(int n) {
        synchronized (backend) {
            for (int i = 0; i < n; i++) {
                JSONObject copy = JSON.parseObject(backend.find("statements", "CheckNo", "CK002").toJSONString());
                copy.put("CheckNo", "CKX" + i);
                backend.all("statements").add(copy);
            }
        }
    }

    @Test
    public void afterAStatementsDetailTheNextLoadMoreAsksForTheNextPage() {
        loginAs("13800000001", "123456", 1);
        // 19 copies plus the two seeded statements make 21: two full pages of 10 and one more row.
        addStatements(19);
        View tab = open();
        loadMore(page(tab, 0));
        assertEquals(20, rows(page(tab, 0)));
        BalanceDetailActivity d = detail(page(tab, 0), 14);
        // Returning from a detail with result code 4 must not reset paging: the next load more
        // fetches the third page, giving 21 rows rather than repeating page 2.
        shadowOf(main).receiveResult(d.getIntent(), 4, null);
        settle();
        assertEquals(20, rows(page(tab, 0)));
        loadMore(page(tab, 0));
        assertEquals(21, rows(page(tab, 0)));
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        loginAs("13800000001", "123456", 1);
        addStatements(19);
        View tab = open();
        Backend.Handler real = backend.api.get("GetReconciliationList");
        backend.api.put("GetReconciliationList", (user, data) -> Backend.fail("系统繁忙"));
        // The failed load keeps 10 rows; the next load more must request page 2 again rather than
        // page 3, which is why 20 rows follow.
        loadMore(page(tab, 0));
        assertEquals(10, rows(page(tab, 0)));
        backend.api.put("GetReconciliationList", real);
        loadMore(page(tab, 0));
        assertEquals(20, rows(page(tab, 0)));
    }

    @Test
    public void aRefreshPulledJustBeforeLeavingSendsNothing() {
        loginAs("13800000001", "123456", 1);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.button_state1).performClick();
        settle();
        pullToRefresh(page(c.get().getSupportFragmentManager().findFragmentByTag("BalanceFragment").getView(), 0));
        c.pause().stop().destroy();
        // The request log is sized only after the activity is destroyed, so a later request from
        // the pulled refresh would change it.
        int sent = backend.log.size();
        idleFor(2000);
        settle();
        assertEquals(sent, backend.log.size());
    }

    @Test
    public void collectsAndReturnsFromTheListAndRefusesAStaleRowOrAnotherUser() {
        loginAs("13800000001", "123456", 1);
        View tab = open();
        // This row view is kept from before the collect; the list draws new views afterwards, but
        // this stale one still holds the old button.
        View collect = row(page(tab, 0), 1);
        collect.findViewById(R.id.bt_get_money).performClick();
        settle();
        assertEquals("2026年11月对账单 CK002 共记1个订单 已完成 200.00 顺达车队 13800000002 [车队电话 已收款!]", describe(row(page(tab, 0), 1)));
        collect.findViewById(R.id.bt_get_money).performClick();
        settle();
        // Collecting again from the stale view is refused because the statement's status has
        // already changed.
        assertEquals("对账单状态已变更，请刷新", ShadowToast.getTextOfLatestToast());

        row(page(tab, 0), 0).findViewById(R.id.bt_acount_returnpay).performClick();
        settle();
        assertEquals("退返成功", ShadowToast.getTextOfLatestToast());
        // After the return, the state text is empty, no buttons remain and the server status is
        // back to 1.
        assertEquals("2026年12月对账单 CK001 共记2个订单  1300.50 顺达车队 13800000002 []", describe(row(page(tab, 0), 0)));
        assertEquals("1", statement("CK001").getString("statementStatus"));

        statement("CK001").put("statementStatus", "2");
        // CK001 is set to status 2, and the test logs in as another user; that user's pay attempt
        // is refused as not found and the status stays 2.
        loginAs("13800000002", "123456", 2);
        tab = open();
        row(page(tab, 0), 0).findViewById(R.id.bt_acount_pay).performClick();
        settle();
        assertEquals("对账单不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("2", statement("CK001").getString("statementStatus"));
    }

    @Test
    public void detailShowsTheDispatchesOpensTheirFeesAndConfirmsTheStatement() {
        loginAs("13800000001", "123456", 1);
        View tab = open();
        BalanceDetailActivity d = detail(page(tab, 0), 0);
        Intent opened = d.getIntent();
        // Title, total, write-off total and net amount: 1300.50 - 30.50 = 1270.00.
        assertEquals("2026年12月对账单 ¥1300.50 ¥30.50 ¥1270.00", text(d.getWindow().getDecorView(), R.id.tv_title, R.id.tv_je,
                R.id.tv_writeoff_totalcost_je, R.id.tv_cost_je));
        XListView lv = d.findViewById(R.id.lv_balance);
        assertEquals(2, rows(lv));
        assertEquals("BK001-1 12-18 09:00  装货 深圳市宝安区福永街道 顺达车队 1180.50", text(row(lv, 0), R.id.tv_id, R.id.tv_date,
                R.id.tv_containertype, R.id.tv_dispatchtype, R.id.tv_route, R.id.tv_teamname, R.id.tv_money));
        assertEquals("BK002-1 TCNU2589634 送货", text(row(lv, 1), R.id.tv_id, R.id.tv_containertype, R.id.tv_dispatchtype));
        // For this unconfirmed statement, collect-all is hidden and return-all is shown.
        assertEquals(View.GONE, d.findViewById(R.id.btn_qbsk).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_qbtf).getVisibility());

        row(lv, 1).performClick();
        FeeListActivity fees = follow(d, FeeListActivity.class);
        settle();
        assertEquals("账单详情 ￥120.00\n￥0.00\n￥120.00", text(fees.getWindow().getDecorView(), R.id.tv_title, R.id.tv_feenum));
        // tv_ck opens the attached-fees screen.
        d.findViewById(R.id.tv_ck).performClick();
        JoinFeeActivity attached = follow(d, JoinFeeActivity.class);
        settle();
        assertEquals("¥900.00", text(attached.getWindow().getDecorView(), R.id.tv_je));

        d.findViewById(R.id.btn_qbqr).performClick();
        settle();
        // Confirming finishes the detail; the home screen then gets RESULT_CANCELED and still
        // redraws the row as 未付款 with only the call button.
        assertTrue(d.isFinishing());
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("2026年12月对账单 CK001 共记2个订单 未付款 1300.50 顺达车队 13800000002 [车队电话]", describe(row(page(tab, 0), 0)));
    }

    @Test
    public void detailLoadsMoreRefreshesAndCollectsAfterTheDialog() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Ten extra DC002 entries give CK002 11 dispatches, of which the first page shows 10.
            for (int i = 0; i < 10; i++) statement("CK002").getJSONArray("item").add("DC002");
        }
        View tab = open();
        BalanceDetailActivity d = detail(page(tab, 0), 1);
        XListView lv = d.findViewById(R.id.lv_balance);
        assertEquals(10, rows(lv));
        loadMore(lv);
        assertEquals(11, rows(lv));
        // The totals cover all 11 dispatches: 1400.00 - 80.00 = 1320.00.
        assertEquals("¥1400.00 ¥80.00 ¥1320.00", text(d.getWindow().getDecorView(), R.id.tv_je, R.id.tv_writeoff_totalcost_je, R.id.tv_cost_je));

        synchronized (backend) {
            // Raises the write-off of the first fee of the second task's second item to 200.00;
            // after the refresh the net becomes 1400.00 - 200.00 = 1200.00.
            backend.all("tasks").getJSONObject(1).getJSONArray("item").getJSONObject(1).getJSONArray("Fees").getJSONObject(0).put("WriteoffMoney", "200.00");
        }
        lv.setSelection(0);
        idleFor(10);
        pullToRefresh(lv);
        idleFor(2000);
        settle();
        assertEquals(10, rows(lv));
        assertEquals("¥1400.00 ¥200.00 ¥1200.00", text(d.getWindow().getDecorView(), R.id.tv_je, R.id.tv_writeoff_totalcost_je, R.id.tv_cost_je));

        assertEquals(View.GONE, d.findViewById(R.id.btn_qbqr).getVisibility());
        d.findViewById(R.id.btn_qbsk).performClick();
        // The cancelled dialog changes nothing; only the positive answer below collects.
        clickDialog(DialogAction.NEGATIVE);
        d.findViewById(R.id.btn_qbsk).performClick();
        clickDialog(DialogAction.POSITIVE);
        settle();
        assertTrue(d.isFinishing());
        // Collecting sets status 13 on the server and moves the statement to the second tab, where
        // its detail shows a disabled 已收款 button.
        assertEquals("13", statement("CK002").getString("statementStatus"));

        selectTab(tab, 1);
        d = detail(page(tab, 1), 0);
        assertEquals("已收款", ((TextView) d.findViewById(R.id.btn_qbsk)).getText().toString());
        assertFalse(d.findViewById(R.id.btn_qbsk).isClickable());
    }
}
