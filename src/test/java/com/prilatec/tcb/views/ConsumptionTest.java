/*
 * Robolectric tests for ConsumptionListActivity, the records of one fuel card. The records are
 * split over three pager tabs: all records, deposits and spending. The tests also cover opening a
 * record's detail, paging, refresh, leaving during a refresh, and refusing a card that belongs to
 * another user. open goes through FuelCardsActivity's detail link, tab clicks an indicator tab and
 * returns that pager page as an XListView, rows joins the data rows' texts, and detail opens
 * ConsumptionDetailActivity for a row and reads its fields.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ConsumptionTest extends AppTest {

    /** The records of the first fuel card, opened from its 明细 link. */
    private ConsumptionListActivity open() {
        FuelCardsActivity cards = start(FuelCardsActivity.class);
        settle();
        pagerPage((ViewGroup) cards.findViewById(R.id.fuelcard_pager), 0).findViewById(R.id.tv_fuelcarddetail).performClick();
        ConsumptionListActivity list = follow(cards, ConsumptionListActivity.class);
        settle();
        return list;
    }

    private static XListView tab(ConsumptionListActivity list, int i) {
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.acount_indicator)).getChildAt(0)).getChildAt(i).performClick();
        settle();
        return (XListView) pagerPage((ViewGroup) list.findViewById(R.id.acount_pager), i);
    }

    private static String rows(XListView lv) {
        StringBuilder sb = new StringBuilder();
        // Starting at 1 and stopping before count - 1 skips the header and footer rows, leaving
        // only records.
        for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
            sb.append(i > 1 ? " / " : "").append(StatementsTest.text(lv.getAdapter().getView(i, null, lv), R.id.tv_id,
                    R.id.tv_team, R.id.tv_time, R.id.tv_cost, R.id.tv_balance));
        }
        return sb.toString();
    }

    private static String detail(ConsumptionListActivity list, XListView lv, int i) {
        // The item click uses position i + 1 so that i counts records rather than adapter rows.
        lv.performItemClick(lv.getAdapter().getView(i + 1, null, lv), i + 1, 0);
        ConsumptionDetailActivity d = follow(list, ConsumptionDetailActivity.class);
        settle();
        return StatementsTest.text(d.getWindow().getDecorView(), R.id.tv_title, R.id.tv_cost_wenben, R.id.tv_cost, R.id.tv_balence,
                R.id.tv_fuelcardno, R.id.tv_time, R.id.tv_type, R.id.tv_addr, R.id.tv_remark);
    }

    @Test
    public void showsTheRecordsOfEachTabAndOpensTheirDetails() {
        loginAs("13800000001", "123456", 1);
        ConsumptionListActivity list = open();
        XListView all = tab(list, 0);
        // The all tab lists records newest first, with negative costs for spending and positive
        // costs for a deposit.
        assertEquals("C003 顺达车队 2026-12-03 08:15 -350.00 1250.00 / C002 顺达车队 2026-12-01 10:00 1000.00 1600.00"
                + " / C001 顺达车队 2026-11-28 17:40 -400.00 600.00", rows(all));
        assertEquals("消费详情 消费金额 -400.00 600.00 1000113100012345678 2026-11-28 17:40 加油 中石油浦东加油站 0#柴油 57升",
                detail(list, all, 2));
        XListView in = tab(list, 1);
        assertEquals("C002 顺达车队 2026-12-01 10:00 1000.00 1600.00", rows(in));
        assertEquals("充值详情 存入金额 1000.00 1600.00 1000113100012345678 2026-12-01 10:00 充值 顺达车队 车队充值", detail(list, in, 0));
        // The regex drops each row's fields after its id, so only ids are compared: the spending
        // tab holds C003 and C001.
        assertEquals("C003 / C001", rows(tab(list, 2)).replaceAll(" 顺达车队[^/]*", " ").replace("  ", " ").trim());
    }

    /** Adds n copies of record C001, so card FC1 holds 3 + n records. */
    private void addRecords(int n) {
        synchronized (backend) {
            for (int i = 0; i < n; i++) {
                JSONObject copy = JSON.parseObject(backend.find("consumptions", "Id", "C001").toJSONString());
                copy.put("Id", "CX" + i);
                backend.all("consumptions").add(copy);
            }
        }
    }

    @Test
    public void afterARecordsDetailTheNextLoadMoreAsksForTheNextPage() {
        loginAs("13800000001", "123456", 1);
        // With 22 copies the card holds 25 records. The first page shows 10 (count 12), one
        // load-more makes 20 (count 22), and the next makes 25 (count 27).
        addRecords(22);
        ActivityController<ConsumptionListActivity> c = Robolectric.buildActivity(ConsumptionListActivity.class,
                new Intent().putExtra("Id", "FC1")).setup();
        ConsumptionListActivity list = c.get();
        settle();
        loadMore(tab(list, 0));
        XListView lv = tab(list, 0);
        assertEquals(22, lv.getAdapter().getCount());
        // Position 15 opens a record's detail; pause and resume then mimic the return, after which
        // paging must continue from the 20 records shown.
        lv.performItemClick(lv.getAdapter().getView(15, null, lv), 15, 0);
        c.pause().resume();
        settle();
        assertEquals(22, tab(list, 0).getAdapter().getCount());
        loadMore(tab(list, 0));
        assertEquals(27, tab(list, 0).getAdapter().getCount());
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        loginAs("13800000001", "123456", 1);
        addRecords(22);
        ConsumptionListActivity list = open();
        Backend.Handler real = backend.oil.get("GetConsumptionList");
        // A failed page leaves the first 10 records (count 12). Once the real handler is back, the
        // next load-more fetches the same second page, giving 22.
        backend.oil.put("GetConsumptionList", (user, data) -> Backend.fail("系统繁忙"));
        loadMore(tab(list, 0));
        assertEquals(12, tab(list, 0).getAdapter().getCount());
        backend.oil.put("GetConsumptionList", real);
        loadMore(tab(list, 0));
        assertEquals(22, tab(list, 0).getAdapter().getCount());
    }

    @Test
    public void aRefreshPulledJustBeforeLeavingSendsNothing() {
        loginAs("13800000001", "123456", 1);
        ActivityController<ConsumptionListActivity> c = Robolectric.buildActivity(ConsumptionListActivity.class,
                new Intent().putExtra("Id", "FC1")).setup();
        settle();
        pullToRefresh(tab(c.get(), 0));
        // The activity is torn down right after the pull, and the request count is taken only once
        // teardown is done. Idling 2000 ms then shows that nothing was sent afterwards.
        c.pause().stop().destroy();
        int sent = backend.log.size();
        idleFor(2000);
        settle();
        assertEquals(sent, backend.log.size());
    }

    @Test
    public void loadsMoreRefreshesAndRefusesAnotherUsersCard() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Nine copies make 12 records: the first page holds 10 (count 12), and the next holds
            // 2 (count 14), after which the footer hint hides.
            for (int i = 0; i < 9; i++) {
                JSONObject copy = JSON.parseObject(backend.find("consumptions", "Id", "C001").toJSONString());
                copy.put("Id", "CX" + i);
                backend.all("consumptions").add(copy);
            }
        }
        ConsumptionListActivity list = open();
        XListView lv = tab(list, 0);
        assertEquals(12, lv.getAdapter().getCount());
        loadMore(lv);
        lv = tab(list, 0);
        assertEquals(14, lv.getAdapter().getCount());
        assertEquals(View.GONE, lv.getAdapter().getView(13, null, lv).findViewById(R.id.xlistview_footer_hint_textview).getVisibility());

        synchronized (backend) {
            // Changing C003's balance in the backend lets the refresh be seen. After the refresh
            // the list holds only the first page again (count 12), and the top row shows the new
            // balance.
            backend.find("consumptions", "Id", "C003").put("Balance", "1200.00");
        }
        lv.setSelection(0);
        idleFor(10);
        pullToRefresh(lv);
        idleFor(2000);
        settle();
        lv = tab(list, 0);
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("C003 1200.00", StatementsTest.text(lv.getAdapter().getView(1, null, lv), R.id.tv_id, R.id.tv_balance));

        // The second account does not own card FC1, so opening it ends with the card-not-found
        // toast.
        loginAs("13800000002", "123456", 2);
        Robolectric.buildActivity(ConsumptionListActivity.class, new Intent().putExtra("Id", "FC1")).setup();
        settle();
        assertEquals("加油卡不存在", ShadowToast.getTextOfLatestToast());
    }
}
