/*
 * Tests grab orders: GrabListActivity opened from the orders banner, with its status labels,
 * paging and refresh, and GrabDetailActivity, where a grab is sent with a chosen discount. The
 * XListView adapter has a header position before the rows and a footer after them. So row(i) reads
 * position i + 1, and counts are rows plus 2. Backend data is changed only under the backend's
 * lock.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Grab orders: GrabListActivity from the orders banner, and GrabDetailActivity. */
public class GrabTest extends AppTest {

    static GrabListActivity openList() {
        GetOrderActivity orders = GetOrderTest.open();
        // Clicks the banner of a loaded orders screen and follows the started intent, so the list
        // opens the way a user reaches it.
        orders.findViewById(R.id.rl_qd).performClick();
        GrabListActivity list = follow(orders, GrabListActivity.class);
        settle();
        return list;
    }

    static XListView lv(GrabListActivity list) {
        return list.findViewById(R.id.lv_grab);
    }

    /** Row i (from 0) of the list, bound with its listeners. */
    static View row(GrabListActivity list, int i) {
        // Position 0 is the list header, hence i + 1.
        return lv(list).getAdapter().getView(i + 1, null, lv(list));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        // Reads through the decor view so any view of the activity window can be found by id.
        return text(a.getWindow().getDecorView(), id);
    }

    static GrabDetailActivity openDetail(String code) {
        // Started directly with a GrabCode extra, so a detail can be reopened without going
        // through the list.
        GrabDetailActivity d = Robolectric.buildActivity(GrabDetailActivity.class,
                new Intent().putExtra("GrabCode", code)).setup().get();
        settle();
        return d;
    }

    @Test
    public void listsGrabOrdersWithTheirStatusPagesAndRefreshes() {
        loginAs("13800000001", "123456", 1);
        GrabListActivity list = openList();
        assertEquals(3 + 2, lv(list).getAdapter().getCount());
        // Status labels are laid out one character per line, and they differ between grab, bidding
        // and ended orders.
        assertEquals("抢/竞\n价\n中/已\n结\n束", text(row(list, 0), R.id.tv_grab) + "/" + text(row(list, 1), R.id.tv_grab)
                + "/" + text(row(list, 2), R.id.tv_grab));
        assertEquals("装货/送货", text(row(list, 0), R.id.tv_dispatchtype) + "/" + text(row(list, 2), R.id.tv_dispatchtype));
        View two = row(list, 1);
        assertEquals("12-20 09:00 20GP 2600 地址:珠海市香洲区\n箱属:马士基", text(two, R.id.tv_factorytruckingTime) + " "
                + text(two, R.id.tv_containertype) + " " + text(two, R.id.tv_totalcosts) + " " + text(two, R.id.tv_baseinfo));
        // Only an order with a second container shows ll_box_sub2, here holding 40GP.
        assertEquals(View.VISIBLE, two.findViewById(R.id.ll_box_sub2).getVisibility());
        assertEquals("40GP", text(two, R.id.tv_containertype1));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ll_box_sub2).getVisibility());

        synchronized (backend) {
            for (int i = 0; i < 20; i++) {
                JSONObject copy = backend.all("grabs").getJSONObject(0).clone();
                copy.put("GrabCode", "GX" + i);
                backend.all("grabs").add(copy);
            }
        }
        pullToRefresh(lv(list));
        // 23 grabs exist after the copies, but a refresh shows 20 rows, so a page holds 20: 20 + 2
        // positions.
        waitFor(() -> lv(list).getAdapter().getCount() == 20 + 2);
        // Position 21 is the footer, 20 rows after the header at 0, and its hint loads the next
        // page.
        View more = lv(list).getAdapter().getView(21, null, lv(list)).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        settle();
        // The next page brings the remaining 3 rows: 23 + 2.
        assertEquals(23 + 2, lv(list).getAdapter().getCount());
    }

    @Test
    public void grabsWithTheChosenDiscountAndTheListShowsItsNewStatus() {
        loginAs("13800000001", "123456", 1);
        GrabListActivity list = openList();
        row(list, 0).findViewById(R.id.tv_grab).performClick();
        GrabDetailActivity d = follow(list, GrabDetailActivity.class);
        settle();
        assertEquals("COSCO TAURUS 058W\nCOSU8020001\n40HQ 中远海运\n重kgs:15000\n备注：当天还箱", text(d, R.id.tv_containerinfo));
        assertEquals("装货 提箱：中山港码头 装货中山市火炬开发区 1500", text(d, R.id.rt_dispatchtype) + " " + text(d, R.id.tv_yard1) + " "
                + text(d, R.id.tv_address) + " " + text(d, R.id.tv_totalcosts));
        assertEquals(View.GONE, d.findViewById(R.id.ll_boxinfo1).getVisibility());
        CheckBox off50 = d.findViewById(R.id.rb_subtract50);
        CheckBox off100 = d.findViewById(R.id.rb_subtract100);
        off50.performClick();
        off100.performClick();
        // Checking the 100 discount unchecks the 50 one, so at most one discount is sent.
        assertFalse(off50.isChecked());
        d.findViewById(R.id.tv_grab).performClick();
        settle();
        assertEquals("抢单成功", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
        synchronized (backend) {
            // The backend recorded a bid whose price is the chosen 100.
            assertEquals(100, backend.find("grabs", "GrabCode", "G1").getJSONArray("bids").getJSONObject(0).getIntValue("price"));
        }
        // The detail's result is handed to the list by hand, and the list then reloads and shows
        // the bidding status.
        shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
        settle();
        assertEquals("竞\n价\n中", text(row(list, 0), R.id.tv_grab));

        GrabDetailActivity again = openDetail("G1");
        // A reopened detail of an order already bid on disables grabbing, keeps 100 checked and
        // disables the other discount.
        assertFalse(again.findViewById(R.id.tv_grab).isEnabled());
        assertTrue(((CheckBox) again.findViewById(R.id.rb_subtract100)).isChecked());
        assertFalse(again.findViewById(R.id.rb_subtract50).isEnabled());
    }

    @Test
    public void aGrabRefusedByTheServerFailsAndTheScreenStays() {
        loginAs("13800000001", "123456", 1);
        GrabDetailActivity d = openDetail("G1");
        synchronized (backend) {
            // G1 is closed after the detail loaded, so the screen still offers the grab and only
            // the server refuses it.
            backend.find("grabs", "GrabCode", "G1").put("Closed", true);
        }
        d.findViewById(R.id.tv_grab).performClick();
        settle();
        assertEquals("抢单失败", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        assertFalse(openDetail("G1").findViewById(R.id.tv_grab).isEnabled());
    }
}
