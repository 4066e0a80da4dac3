/*
 * Tests the order accept screen as a driver and as a fleet owner. The screen is reached either
 * from a tapped order-list row or built directly with a dispCode and phone extras, and settle()
 * waits for its order load. Accepting or refusing shows a dialog whose buttons lead home, to the
 * next order list or to the bill detail. The backend's tasks and orders collections are then
 * checked under the backend's lock. Failure cases cover a removed order, an order of another
 * account, no order at all, an unregistered driver and an order with no items.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accepting and refusing an order: AcceptOrderActivity, and BossAcceptOrderActivity for a fleet owner. */
public class AcceptOrderTest extends AppTest {

    /** The accept screen for the order block `id` of row `row`, opened from the order list as a tap opens it. */
    static AcceptOrderActivity openFromList(int row, int id) {
        // Taps the given block of the given row in the order list, then builds the activity that
        // tap started.
        GetOrderActivity list = GetOrderTest.open();
        GetOrderTest.row(list, row).findViewById(id).performClick();
        AcceptOrderActivity a = follow(list, AcceptOrderActivity.class);
        // The accept screen loads the order over the network, so the queue is drained before the
        // caller reads the views.
        settle();
        return a;
    }

    static AcceptOrderActivity open(String dispCode) {
        // The TruckTelephone extra is the number the contact button later dials, checked as
        // "tel:13900000009".
        AcceptOrderActivity a = Robolectric.buildActivity(AcceptOrderActivity.class, new Intent()
                .putExtra("dispCode", dispCode).putExtra("TruckTelephone", "13900000009")).setup().get();
        settle();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialog() {
        // Joins title and content with "/"; an empty content leaves a trailing slash, as in
        // "接单成功/".
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        return d.getTitleView().getText() + "/" + d.getContentView().getText();
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The greedy pattern strips everything up to the last dot, so ".views.GetOrderActivity"
        // becomes "GetOrderActivity"; " " plus the BILLID extra is appended only when that extra
        // exists.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + (i.hasExtra("BILLID") ? " " + i.getStringExtra("BILLID") : "");
    }

    /** The addresses under circle `id`. */
    static String places(Activity a, int id) {
        ViewGroup g = a.findViewById(id);
        StringBuilder s = new StringBuilder();
        // Each child row of the circle holds a tv_tkg text, and the texts are concatenated with no
        // separator.
        for (int i = 0; i < g.getChildCount(); i++) s.append(((TextView) g.getChildAt(i).findViewById(R.id.tv_tkg)).getText());
        return s.toString();
    }

    @Test
    public void driverAcceptsAnOrderAndItBecomesATaskInProgress() {
        loginAs("13800000001", "123456", 1);
        AcceptOrderActivity a = openFromList(0, R.id.ll_jd);
        // Seven fields joined by single spaces; some field texts contain spaces of their own,
        // which the expected string includes.
        assertEquals("1000.00 顺达车队  王调度  12-18 16:30 装箱 12-19 08:00 截关 12-21 18:00 40HQ | 9.8吨 | 坂田精工",
                text(a, R.id.tv_freight) + " " + text(a, R.id.tv_ktwl) + " " + text(a, R.id.tv_zhx) + " " + text(a, R.id.tv_txrq)
                        + " " + text(a, R.id.tv_jc) + " " + text(a, R.id.tv_jcrq) + " " + text(a, R.id.tv_csh));
        assertEquals("盐田港东堆场 深圳市龙岗区坂田街道五和大道6号 盐田国际码头", places(a, R.id.rl_circle_1) + " "
                + places(a, R.id.rl_circle_22) + " " + places(a, R.id.rl_circle_3));
        a.findViewById(R.id.tv_lxdd).performClick();
        assertEquals("tel:13900000009", shadowOf(a).getNextStartedActivity().getData().toString());

        // Accepting sends a request, so the toast and dialog are checked only after settle.
        a.findViewById(R.id.tv_ykcc).performClick();
        settle();
        assertEquals("接单成功", ShadowToast.getTextOfLatestToast());
        assertEquals("接单成功/", dialog());
        // The positive button finishes the accept screen and opens the bill detail for the new
        // task, whose nodes list has four entries.
        clickDialog(DialogAction.POSITIVE);
        assertTrue(a.isFinishing());
        BillDetailsActivity d = follow(a, BillDetailsActivity.class);
        settle();
        assertEquals("BK101-1", text(d, R.id.tv_title1));
        assertEquals(4, ((ListView) d.findViewById(R.id.lv_nodes)).getCount());

        BillListsActivity tasks = start(BillListsActivity.class);
        settle();
        assertEquals(3 + 2, ((XListView) tasks.findViewById(R.id.lv_billlists)).getAdapter().getCount());
        // The order list now shows one order, since the accepted one has left it.
        assertEquals(1, ((ListView) GetOrderTest.open().findViewById(R.id.lv_jd)).getAdapter().getCount());
    }

    @Test
    public void twoItemOrderShowsBothContainersAndAcceptingLeadsToTheNextOrder() {
        loginAs("13800000001", "123456", 1);
        // Row 1 is opened through its ll_jd_add block, and the screen shows one container view per
        // item, two here.
        AcceptOrderActivity a = openFromList(1, R.id.ll_jd_add);
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.rl_content)).getChildCount());
        assertEquals("900.00 东莞市长安镇振安路9号", text(a, R.id.tv_freight) + " " + places(a, R.id.rl_circle_22_double));
        a.findViewById(R.id.tv_ykcc).performClick();
        settle();
        // The negative button leads to the order list instead of the bill detail.
        clickDialog(DialogAction.NEGATIVE);
        assertEquals("GetOrderActivity", started(a));
        synchronized (backend) {
            // The backend's task TO2 keeps both items and has Status 1 after acceptance.
            JSONObject task = backend.find("tasks", "TaskId", "TO2");
            assertEquals(2, task.getJSONArray("item").size());
            assertEquals(1, task.getIntValue("Status"));
        }
        BillDetailsActivity d = BillDetailsTest.openDetail("DC103");
        // The detail of the two-item order shows its second title row.
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_title2).getVisibility());
    }

    @Test
    public void refusingRemovesTheOrderAndLeadsHomeOrToTheNextOrder() {
        loginAs("13800000001", "123456", 1);
        AcceptOrderActivity a = open("DC101");
        a.findViewById(R.id.tv_jrxx).performClick();
        settle();
        assertEquals("今日休息/拒绝接单成功", dialog());
        clickDialog(DialogAction.POSITIVE);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masks the flags so only the clear-top bit is compared, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        AcceptOrderActivity b = open("DC102");
        b.findViewById(R.id.tv_jrxx).performClick();
        settle();
        // After refusing, the negative button opens the order list, which then shows its
        // empty-state view.
        clickDialog(DialogAction.NEGATIVE);
        GetOrderActivity next = follow(b, GetOrderActivity.class);
        settle();
        assertEquals(View.VISIBLE, next.findViewById(R.id.rl_no_message).getVisibility());
        synchronized (backend) {
            // The backend's task list holds exactly two entries after both refusals.
            assertEquals(2, backend.all("tasks").size());
        }
    }

    @Test
    public void refusesAGoneOrderAnotherDriversOrderAndActsOnNoOrder() {
        loginAs("13800000001", "123456", 1);
        AcceptOrderActivity a = open("DC101");
        synchronized (backend) {
            // Removes the order from the backend while its screen is still open, so the accept
            // request finds nothing.
            backend.all("orders").remove(0);
        }
        a.findViewById(R.id.tv_ykcc).performClick();
        settle();
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        AcceptOrderActivity gone = open("DC101");
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        // Asserted without settle, so this toast comes from the click itself when the screen has
        // no order.
        gone.findViewById(R.id.tv_jrxx).performClick();
        assertEquals("暂无订单", ShadowToast.getTextOfLatestToast());

        loginAs("13800000002", "123456", 1);
        // Another account's accept of DC102 is refused, and DC102 stays as the backend's one
        // remaining order.
        open("DC102").findViewById(R.id.tv_ykcc).performClick();
        settle();
        assertEquals("无权接此订单", ShadowToast.getTextOfLatestToast());
        synchronized (backend) {
            assertEquals(1, backend.all("orders").size());
        }
    }

    @Test
    public void fleetOwnerPicksATruckAndADriverAndTheDriverGetsTheTask() {
        loginAs("13800000002", "123456", 2);
        AcceptOrderActivity a = openFromList(0, R.id.ll_jd);
        // For a fleet owner the accept button finishes at once and opens the truck and driver
        // picker; no request is drained before isFinishing is checked.
        a.findViewById(R.id.tv_ykcc).performClick();
        assertTrue(a.isFinishing());
        BossAcceptOrderActivity boss = follow(a, BossAcceptOrderActivity.class);
        settle();
        Spinner trucks = boss.findViewById(R.id.sp_truck);
        Spinner drivers = boss.findViewById(R.id.sp_driver);
        assertEquals("粤T12345,粤T67890", trucks.getAdapter().getItem(0) + "," + trucks.getAdapter().getItem(1));
        // Driver entries read as name, two spaces, then phone.
        assertEquals("张师傅  13800000001,王师傅  13800000003", drivers.getAdapter().getItem(0) + "," + drivers.getAdapter().getItem(1));

        // The second driver is rejected as unregistered; the first one, with the second truck,
        // succeeds.
        trucks.setSelection(1);
        drivers.setSelection(1);
        boss.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals("该司机未注册", ShadowToast.getTextOfLatestToast());
        drivers.setSelection(0);
        boss.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals("接单成功", ShadowToast.getTextOfLatestToast());
        assertTrue(boss.isFinishing());
        synchronized (backend) {
            JSONObject task = backend.find("tasks", "TaskId", "TO1");
            // The task records driver 1 and car "2", from the selected driver and truck.
            assertEquals("1 2", task.getIntValue("DriverId") + " " + task.getString("CarId"));
        }

        // The chosen driver then sees the task's detail under his own login.
        loginAs("13800000001", "123456", 1);
        assertEquals("BK101-1", text(BillDetailsTest.openDetail("DC101"), R.id.tv_title1));
    }

    @Test
    public void anOrderWithNoItemsShowsNoContainer() {
        loginAs("13800000001", "123456", 1);
        // Keeps the real handler so the wrapper can delegate to it and only empty the item array
        // of its answer.
        Backend.Handler server = backend.api.get("GetPrepareOrder");
        backend.api.put("GetPrepareOrder", (user, data) -> {
            JSONObject r = server.handle(user, data);
            r.getJSONObject("data").getJSONArray("item").clear();
            return r;
        });
        AcceptOrderActivity a = open("DC101");
        // With no items the container area gets no child views.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.rl_content)).getChildCount());
    }
}
