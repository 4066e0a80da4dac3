/*
 * Robolectric tests for BillListsActivity's task list. They cover row contents for one-item and
 * two-item tasks, paging through the XListView footer, pull-to-refresh down to the empty view, and
 * offline replay of the last list. They also cover the call-the-dispatcher dialog and where paging
 * resumes after a failure and after a return to the screen. XListView adds a header and a footer,
 * so n tasks give an adapter count of n + 2, and task i sits at adapter position i + 1.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillListsTest extends AppTest {

    private BillListsActivity open(int rows) {
        BillListsActivity list = start(BillListsActivity.class);
        XListView lv = list.findViewById(R.id.lv_billlists);
        settle();
        // The + 2 accounts for the header and footer rows that XListView adds around the data
        // rows.
        assertEquals(rows + 2, lv.getAdapter().getCount());
        return list;
    }

    /** The row of task i (from 0), laid out. */
    private static View row(BillListsActivity list, int i) {
        XListView lv = list.findViewById(R.id.lv_billlists);
        // Selecting position i + 1 scrolls task i into view. The child index subtracts the first
        // visible position, because children exist only for laid-out rows; for example, i = 10
        // with first visible position 11 gives child 0.
        lv.setSelection(i + 1);
        idleFor(10);
        return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOneAndTwoItemTasksAndOpensEachItem() {
        loginAs("13800000001", "123456", 1);
        BillListsActivity list = open(2);
        View one = row(list, 0);
        // A one-item task hides ll_first, so only the second block shows.
        assertEquals(View.GONE, one.findViewById(R.id.ll_first).getVisibility());
        assertEquals("深圳市宝安区福永街道 40HQ 已派车 一般贸易 ￥1200.00 顺达车队  王调度", text(one, R.id.tv_address) + " "
                + text(one, R.id.tv_bill_weight) + " " + text(one, R.id.tv_bill_state) + " " + text(one, R.id.tv_bill_type)
                + " " + text(one, R.id.tv_billmoney) + " " + text(one, R.id.tv_mybill_team));
        View two = row(list, 1);
        assertEquals(View.VISIBLE, two.findViewById(R.id.ll_first).getVisibility());
        assertEquals("40GP ￥950.00 / 20GP ￥800.00", text(two, R.id.tv_bill_weight1) + " " + text(two, R.id.tv_billmoney1)
                + " / " + text(two, R.id.tv_bill_weight) + " " + text(two, R.id.tv_billmoney));
        // In a two-item task, ll_first opens item DC003 and ll_second opens item DC002, each
        // passed under "BILLID".
        two.findViewById(R.id.ll_first).performClick();
        assertEquals("DC003", shadowOf(list).getNextStartedActivity().getStringExtra("BILLID"));
        two.findViewById(R.id.ll_second).performClick();
        assertEquals("DC002", shadowOf(list).getNextStartedActivity().getStringExtra("BILLID"));
    }

    @Test
    public void loadsMorePagesRefreshesAndShowsTheEmptyView() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Nine copies of task 0 with fresh dispatch codes make 11 tasks. The first page shows
            // 10 of them, giving a count of 12 with the footer at position 11.
            for (int i = 0; i < 9; i++) {
                JSONObject copy = JSON.parseObject(backend.all("tasks").getJSONObject(0).toJSONString());
                copy.getJSONArray("item").getJSONObject(0).put("DispCode", "DX" + i);
                backend.all("tasks").add(copy);
            }
        }
        BillListsActivity list = open(10);
        XListView lv = list.findViewById(R.id.lv_billlists);
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        settle();
        // The second page adds the one remaining task, giving 11 + 2 = 13, and the footer hint
        // hides because nothing more is left.
        assertEquals(13, lv.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());

        synchronized (backend) {
            backend.all("tasks").clear();
        }
        // The list is scrolled back to the top so the pull gesture starts at the header.
        lv.setSelection(0);
        idleFor(10);
        pullToRefresh(lv);
        waitFor(() -> list.findViewById(R.id.ll_notask).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lv.getVisibility());
    }

    @Test
    public void offlineReplaysTheLastListAndReportsAMiss() {
        loginAs("13800000001", "123456", 1);
        // With the offline cache emptied, the first offline open has nothing to replay and can
        // only show the failure toast.
        DBManager.getInstance().daoSession.getOfflineCachingDao().deleteAll();
        setNetwork(false);
        start(BillListsActivity.class);
        idleFor(10);
        assertEquals("连接服务器失败，请重试！", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        // Opening once while online stores the two-task list in the offline cache that the next
        // open replays.
        open(2);
        setNetwork(false);
        int requests = backend.log.size();
        BillListsActivity offline = start(BillListsActivity.class);
        idleFor(10);
        assertEquals(4, ((XListView) offline.findViewById(R.id.lv_billlists)).getAdapter().getCount());
        assertEquals("深圳市宝安区福永街道", text(row(offline, 0), R.id.tv_address));
        // The offline open showed both tasks (2 + 2 = 4 adapter rows) without logging any request.
        assertEquals(requests, backend.log.size());
    }

    @Test
    public void callsTheDispatcherAfterThePermissionAndTheConfirmDialog() {
        loginAs("13800000001", "123456", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BillListsActivity list = open(2);
        View one = row(list, 0);
        one.findViewById(R.id.bt_mybill_pay).performClick();
        MaterialDialog dlg = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the dispatcher's number. Cancelling it starts nothing; confirming it
        // starts ACTION_CALL with a tel: URI built from that number.
        assertEquals("13900000009", dlg.getContentView().getText().toString());
        dlg.getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        one.findViewById(R.id.bt_mybill_pay).performClick();
        clickDialog(DialogAction.POSITIVE);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13900000009", call.getAction() + " " + call.getData());
    }

    @Test
    public void loadMoreAsksForTheRowsAfterThoseShownAfterAFailureAndAReturn() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Twenty-three copies make 25 tasks: the two seeds at indexes 0 and 1, then DX0 to
            // DX22 at indexes 2 to 24. So row 10 is DX8 and row 24 is DX22.
            for (int i = 0; i < 23; i++) {
                JSONObject copy = JSON.parseObject(backend.all("tasks").getJSONObject(0).toJSONString());
                copy.getJSONArray("item").getJSONObject(0).put("DispCode", "DX" + i);
                backend.all("tasks").add(copy);
            }
        }
        ActivityController<BillListsActivity> c = Robolectric.buildActivity(BillListsActivity.class).setup();
        BillListsActivity list = c.get();
        settle();
        XListView lv = list.findViewById(R.id.lv_billlists);
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        Backend.Handler server = backend.api.get("GetProgressTaskList");
        // The failing handler makes the next page request fail. After the handler is restored, the
        // following load-more still yields rows 11 to 20, so a failed page is not counted as
        // loaded.
        backend.api.put("GetProgressTaskList", (user, data) -> Backend.fail("系统繁忙"));
        more.performClick();
        settle();
        assertEquals("连接服务器失败，请重试！", ShadowToast.getTextOfLatestToast());
        backend.api.put("GetProgressTaskList", server);
        more.performClick();
        settle();
        assertEquals(20 + 2, lv.getAdapter().getCount());
        row(list, 10).findViewById(R.id.ll_second).performClick();
        assertEquals("DX8", shadowOf(list).getNextStartedActivity().getStringExtra("BILLID"));

        // Opening a row and then pausing and resuming mimics a return from the detail screen. The
        // list stays at 20 rows, and the next load-more fetches the last 5 (25 + 2), ending at
        // DX22.
        row(list, 12).findViewById(R.id.ll_second).performClick();
        c.pause().resume();
        settle();
        assertEquals(20 + 2, lv.getAdapter().getCount());
        more.performClick();
        settle();
        assertEquals(25 + 2, lv.getAdapter().getCount());
        row(list, 24).findViewById(R.id.ll_second).performClick();
        assertEquals("DX22", shadowOf(list).getNextStartedActivity().getStringExtra("BILLID"));
    }
}
