/*
 * Tests the screen of orders waiting to be accepted, run through Robolectric and the stub backend.
 * It covers one- and two-order rows, the grab count banner, the links to AcceptOrderActivity and
 * GrabListActivity, and the phone-permission check before calling. It also covers the empty view,
 * offline replay from the cache, the home tile that opens either the single order or the list, and
 * a reload without a list. The static helpers open, row and text are package-visible, and GrabTest
 * enters the grab list through open.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.database.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders waiting: GetOrderActivity, and the home screen's 我要接单 tile that leads to it. */
public class GetOrderTest extends AppTest {

    static GetOrderActivity open() {
        GetOrderActivity a = start(GetOrderActivity.class);
        // settle lets the list request finish before callers read rows.
        settle();
        return a;
    }

    /** Row i of the order list, bound with its listeners. */
    static View row(GetOrderActivity a, int i) {
        ListView lv = a.findViewById(R.id.lv_jd);
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOneAndTwoItemOrdersWithTheGrabBanner() {
        loginAs("13800000001", "123456", 1);
        GetOrderActivity a = open();
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_jd)).getAdapter().getCount());
        // The banner shows the grab count from the list answer, here 1.
        assertEquals("您有1个派车任务可抢。", text(a.findViewById(R.id.ll_all), R.id.tv_qdnr));
        View one = row(a, 0);
        assertEquals("DC101 12-19 08:00 40HQ 深圳市龙岗区坂田街道 顺达车队  王调度 ￥ 1000.00 待接单", text(one, R.id.tv_id) + " "
                + text(one, R.id.tv_date) + " " + text(one, R.id.tv_xx) + " " + text(one, R.id.tv_dzh) + " "
                + text(one, R.id.tv_teamname) + " " + text(one, R.id.tv_money) + " " + text(one, R.id.tv_zwks));
        // A one-order row hides its second half. A two-order row shows it, with the second order's
        // code DC103.
        assertEquals(View.GONE, one.findViewById(R.id.ll_jd_item_add).getVisibility());
        View two = row(a, 1);
        assertEquals(View.VISIBLE, two.findViewById(R.id.ll_jd_item_add).getVisibility());
        assertEquals("DC102 DC103", text(two, R.id.tv_id) + " " + text(two, R.id.tv_id_add));

        // The second half's accept link starts AcceptOrderActivity for DC103, passing the truck
        // telephone along.
        two.findViewById(R.id.ll_jd_add).performClick();
        Intent accept = shadowOf(a).getNextStartedActivity();
        assertEquals("AcceptOrderActivity DC103 13900000009", accept.getComponent().getShortClassName().replaceAll(".*\\.", "")
                + " " + accept.getStringExtra("dispCode") + " " + accept.getStringExtra("TruckTelephone"));
        a.findViewById(R.id.rl_qd).performClick();
        assertEquals(GrabListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callsTheDispatcherOnlyWithThePhonePermissionAndShowsTheEmptyView() {
        loginAs("13800000001", "123456", 1);
        GetOrderActivity a = open();
        // Without CALL_PHONE, the call button shows an alert telling the user to allow it in
        // settings instead of dialling.
        row(a, 1).findViewById(R.id.btn_lxdd_add).performClick();
        assertEquals("当前应用缺少拨打电话权限，请在设置中打开。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the call button starts ACTION_CALL with a tel: URI for
        // the dispatcher's number.
        row(a, 0).findViewById(R.id.btn_lxdd).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13900000009", call.getAction() + " " + call.getData());

        synchronized (backend) {
            backend.all("orders").clear();
        }
        GetOrderActivity empty = open();
        // With no orders left on the backend, the adapter is empty and rl_no_message is shown.
        assertEquals(0, ((ListView) empty.findViewById(R.id.lv_jd)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rl_no_message).getVisibility());
    }

    @Test
    public void offlineReplaysTheLastListAndReportsAMiss() {
        loginAs("13800000001", "123456", 1);
        // The cleared cache makes this offline start a miss, reported with a network toast
        // different from the fuel-card one.
        DBManager.getInstance().daoSession.getOfflineCachingDao().deleteAll();
        setNetwork(false);
        start(GetOrderActivity.class);
        idleFor(10);
        assertEquals("网络不给力，请稍后再试！", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        open();
        setNetwork(false);
        // The backend log length is taken before the offline start, so the final assertion proves
        // the replay sent no request.
        int requests = backend.log.size();
        GetOrderActivity offline = start(GetOrderActivity.class);
        idleFor(10);
        assertEquals(2, ((ListView) offline.findViewById(R.id.lv_jd)).getAdapter().getCount());
        assertEquals("DC103", text(row(offline, 1), R.id.tv_id_add));
        assertEquals(requests, backend.log.size());
    }

    @Test
    public void homeTileOpensTheOnlyOrderUnlessGrabOrdersAreOpen() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // This leaves one order (DC101) and closes grab G1, the case where the tile goes
            // straight to that order.
            backend.all("orders").remove(1);
            backend.find("grabs", "GrabCode", "G1").put("Closed", true);
        }
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.rl_qd).performClick();
        // The tile asks the backend before starting anything, so the test waits for a started
        // intent instead of reading it at once.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AcceptOrderActivity.class.getName() + " DC101", i.getComponent().getClassName() + " " + i.getStringExtra("dispCode"));

        synchronized (backend) {
            // Once G1 is open again, the same tile opens the orders list instead.
            backend.find("grabs", "GrabCode", "G1").put("Closed", false);
        }
        main.findViewById(R.id.rl_qd).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GetOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReloadWithoutAListKeepsTheRowsShown() {
        loginAs("13800000001", "123456", 1);
        // The controller is kept so that pause and resume reload the same activity instance.
        ActivityController<GetOrderActivity> c = Robolectric.buildActivity(GetOrderActivity.class).setup();
        settle();
        Backend.Handler server = backend.api.get("GetPrepareOrderList");
        // Wraps the real handler: its answer is kept, but data.list is dropped and grabOrderCount
        // is set to "0".
        backend.api.put("GetPrepareOrderList", (user, data) -> {
            JSONObject r = server.handle(user, data);
            r.getJSONObject("data").remove("list");
            r.getJSONObject("data").put("grabOrderCount", "0");
            return r;
        });
        c.pause().resume();
        settle();
        // The banner takes the new count while the two earlier rows, including DC103 in the second
        // half, stay shown.
        assertEquals("您有0个派车任务可抢。", text(c.get().findViewById(R.id.ll_all), R.id.tv_qdnr));
        ListView lv = c.get().findViewById(R.id.lv_jd);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("DC103", text(row(c.get(), 1), R.id.tv_id_add));
    }
}
