/*
 * Tests the fee confirmation list against the stub backend. feeState sets FeeState on every
 * dispatch with a given code, open() reaches the list through the home screen tile, and opened()
 * reduces the next started intent to its class name, DispCode and TYPE. The tests check how
 * waiting dispatches fill the rows, that each button in a row opens the fee screen for its own
 * dispatch, that confirming or returning fees there is followed by a reload, and that paging
 * recovers after a failed page.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FeeConfirmListTest extends AppTest {

    /**
     * Walks every item of every task, so when several items share a code, all of them are updated.
     */
    private void feeState(String dispCode, int state) {
        synchronized (backend) {
            for (Object t : backend.all("tasks")) {
                for (Object x : ((JSONObject) t).getJSONArray("item")) {
                    if (dispCode.equals(((JSONObject) x).getString("DispCode"))) ((JSONObject) x).put("FeeState", state);
                }
            }
        }
    }

    /** The fee confirmation screen opened from the home tile. */
    private FeeConfirmListActivity open() {
        MainActivity main = start(MainActivity.class);
        settle();
        main.findViewById(R.id.rl_wddd).performClick();
        // waitFor polls until the tile tap has started the next activity, which follow() then
        // takes.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        FeeConfirmListActivity list = follow(main, FeeConfirmListActivity.class);
        settle();
        return list;
    }

    private static String opened(FeeConfirmListActivity list) {
        Intent i = shadowOf(list).getNextStartedActivity();
        // The greedy regex keeps only the text after the last dot, e.g. .views.FeeListActivity
        // becomes FeeListActivity. TYPE reads as 0 when absent.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("DispCode") + " " + i.getIntExtra("TYPE", 0);
    }

    @Test
    public void listsTheDispatchesWhoseFeesWaitAndOpensTheirFees() {
        loginAs("13800000001", "123456", 1);
        feeState("DC002", 1);
        feeState("DC003", 1);
        FeeConfirmListActivity list = open();
        XListView lv = list.findViewById(R.id.lv_billlist);
        // The count includes a header and a footer position, so 4 here means two rows: row 1 holds
        // DC001, and row 2 pairs DC002 with DC003.
        assertEquals(4, lv.getAdapter().getCount());
        View one = lv.getAdapter().getView(1, null, lv);
        assertEquals("12-18 09:00 40HQ 一般贸易 已发送 深圳市宝安区福永街道 顺达车队  王调度 ¥1180.50", StatementsTest.text(one, R.id.tv_date,
                R.id.tv_boxtype, R.id.tv_billtype, R.id.tv_state, R.id.tv_address, R.id.tv_team, R.id.tv_fee));
        // ll_second stays hidden when a row holds a single dispatch.
        assertEquals(View.GONE, one.findViewById(R.id.ll_second).getVisibility());
        one.findViewById(R.id.btn_pay).performClick();
        // Each button opens the fee screen for its dispatch with TYPE 2.
        assertEquals("FeeListActivity DC001 2", opened(list));
        View two = lv.getAdapter().getView(2, null, lv);
        assertEquals("20GP ¥120.00 / 40GP ¥200.00", StatementsTest.text(two, R.id.tv_boxtype, R.id.tv_fee) + " / "
                + StatementsTest.text(two, R.id.tv_boxtype1, R.id.tv_fee1));
        // In a paired row, ll_next opens the first dispatch and btn_pay1 the second.
        two.findViewById(R.id.ll_next).performClick();
        assertEquals("FeeListActivity DC002 2", opened(list));
        two.findViewById(R.id.btn_pay1).performClick();
        assertEquals("FeeListActivity DC003 2", opened(list));
    }

    @Test
    public void confirmsAndReturnsFeesThroughTheFeeScreenAndReloadsOnItsResultAndOnTheFeeChangedEvent() {
        loginAs("13800000001", "123456", 1);
        feeState("DC002", 1);
        // Built through a controller so the list can be paused and resumed later.
        ActivityController<FeeConfirmListActivity> c = Robolectric.buildActivity(FeeConfirmListActivity.class).setup();
        FeeConfirmListActivity list = c.get();
        settle();
        XListView lv = list.findViewById(R.id.lv_billlist);
        // Only DC001 and DC002 wait here, each in its own row between the header and footer.
        assertEquals(4, lv.getAdapter().getCount());
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_pay).performClick();
        // Kept so the fee screen's result can be handed back to the list.
        Intent asked = shadowOf(list).peekNextStartedActivity();
        FeeListActivity f = follow(list, FeeListActivity.class);
        settle();
        f.findViewById(R.id.btn_confirmfee).performClick();
        clickDialog(DialogAction.POSITIVE);
        settle();
        // After the list receives the result, DC001 has left and DC002 moves up to row 1.
        shadowOf(list).receiveResult(asked, shadowOf(f).getResultCode(), null);
        settle();
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("20GP", StatementsTest.text(lv.getAdapter().getView(1, null, lv), R.id.tv_boxtype));

        lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_next).performClick();
        FeeListActivity g = follow(list, FeeListActivity.class);
        settle();
        g.findViewById(R.id.btn_returnfee).performClick();
        clickDialog(DialogAction.POSITIVE);
        settle();
        // Returning DC002's fees does not remove it from the list, even after a pause and resume.
        c.pause().resume();
        settle();
        assertEquals(3, lv.getAdapter().getCount());
        g.findViewById(R.id.btn_addfee).performClick();
        // Result 1 is handed to the fee screen as the reply from the input screen it started.
        // After the next resume the list has lost DC002 too, leaving only header and footer.
        shadowOf(g).receiveResult(shadowOf(g).getNextStartedActivity(), 1, null);
        settle();
        c.pause().resume();
        settle();
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void loadsMorePagesOfTwentyGroups() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            for (int i = 0; i < 20; i++) {
                // A JSON round trip makes a deep copy, so renaming the copy's DispCode leaves task
                // 0 untouched.
                JSONObject copy = JSON.parseObject(backend.all("tasks").getJSONObject(0).toJSONString());
                copy.getJSONArray("item").getJSONObject(0).put("DispCode", "DX" + i);
                backend.all("tasks").add(copy);
            }
        }
        FeeConfirmListActivity list = open();
        XListView lv = list.findViewById(R.id.lv_billlist);
        // The first page: header, 20 rows and footer; the footer hint stays visible while more
        // rows remain.
        assertEquals(22, lv.getAdapter().getCount());
        View more = lv.getAdapter().getView(21, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The real handler is kept so it can be put back after one failing page load.
        Backend.Handler real = backend.api.get("GetFeeConfirmList");
        backend.api.put("GetFeeConfirmList", (user, data) -> Backend.fail("系统繁忙"));
        more.performClick();
        settle();
        // A failed page adds nothing, and the same page is asked for on the next tap.
        assertEquals(22, lv.getAdapter().getCount());
        // The failed page is asked for again.
        backend.api.put("GetFeeConfirmList", real);
        more.performClick();
        settle();
        // The retried page brings the 21st row, and the footer hint hides because nothing more
        // remains.
        assertEquals(23, lv.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());
    }
}
