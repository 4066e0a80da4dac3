/*
 * Robolectric tests for BillDetailsActivity, run against the in-process backend that AppTest
 * holds. They cover the header, the node timeline and switching between the two items of a task.
 * They also cover the read-only mode reached from the fee list, and edge cases around photos,
 * nodes and fees. Several tests edit the backend's seed records through dispatch before opening
 * the screen, so the edit is in place before the first detail request is answered. The helpers
 * open the screen by dispatch code and read text out of the header or out of a given timeline row.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen qualifier gives the list enough height to lay out every timeline row, which
 * matters because node reads rows through getChildAt and that only sees laid-out children.
 */
@Config(qualifiers = "h2000dp")
public class BillDetailsTest extends AppTest {

    /**
     * The dispatch code travels under the "BILLID" extra, and setup runs create, start and resume.
     * settle and idleFor(10) come after setup so the detail answer is bound and the list has
     * posted its rows before callers read views.
     */
    static BillDetailsActivity openDetail(String dispCode) {
        BillDetailsActivity d = Robolectric.buildActivity(BillDetailsActivity.class,
                new Intent().putExtra("BILLID", dispCode)).setup().get();
        settle();
        idleFor(10);
        return d;
    }

    /** The view id of row i of the node timeline. */
    static View node(BillDetailsActivity d, int i, int id) {
        // getChildAt(i) counts only rows that are currently laid out, so i equals the row index
        // only while row 0 sits at the top. Past the last shown row it yields null.
        return ((ListView) d.findViewById(R.id.lv_nodes)).getChildAt(i).findViewById(id);
    }

    static String text(BillDetailsActivity d, int i, int id) {
        return ((TextView) node(d, i, id)).getText().toString();
    }

    /**
     * Reads any TextView of an activity by id; it throws ClassCastException if the id names a view
     * that is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void grantLocation() {
        // Both location permissions are granted on the application's shadow, so the screen's
        // location path can run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A fix from the location stand-in's GPS provider. */
    static void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(22.581);
        l.setLongitude(114.271);
        l.setTime(System.currentTimeMillis());
        // simulateLocation on the shadow LocationManager hands this location to whatever listeners
        // the screen has registered.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
    }

    @Test
    public void showsHeaderAndTimelineOfOneAndTwoItemTasks() {
        loginAs("13800000001", "123456", 1);
        BillDetailsActivity one = openDetail("DC001");
        // A one-item task hides the second-title bar that holds the item tabs.
        assertEquals(View.GONE, one.findViewById(R.id.ll_title2).getVisibility());
        assertEquals("BK001-1", text(one, R.id.tv_title1));
        assertEquals("  船  公  司:马士基\n  船名航次:MAERSK EDMONTON/012E\n  提  单  号:MSKU5235532", text(one, R.id.tv_voyage));
        // The four header views are joined with spaces so that a single assertion reports them all
        // at once.
        assertEquals("装箱 截关 40HQ | 12.5吨 | 华强电子 ￥1,180.50", text(one, R.id.tv_zhx) + " " + text(one, R.id.tv_txrq)
                + " " + text(one, R.id.tv_billinfo) + " " + text(one, R.id.tv_feeinput));
        assertEquals(4, ((ListView) one.findViewById(R.id.lv_nodes)).getCount());
        // Row 2 carries two labels, tv_node and tv_node1, which the assertion joins with a slash.
        assertEquals("提柜 报柜 到厂/离厂 进港", text(one, 0, R.id.tv_node) + " " + text(one, 1, R.id.tv_node) + " "
                + text(one, 2, R.id.tv_node) + "/" + text(one, 2, R.id.tv_node1) + " " + text(one, 3, R.id.tv_node));
        assertEquals("点击录入柜封号", text(one, 1, R.id.tv_content));

        // DC003 belongs to a two-item task, so the second-title bar with its two tabs is visible.
        BillDetailsActivity two = openDetail("DC003");
        assertEquals(View.VISIBLE, two.findViewById(R.id.ll_title2).getVisibility());
        assertEquals("送货 截仓 20GP | 12.5吨 | 58方\n科兴电器", text(two, R.id.tv_zhx) + " " + text(two, R.id.tv_txrq)
                + " " + text(two, R.id.tv_billinfo));
        assertEquals("柜号 :TCNU2589634\n封号 :ML123456", text(two, 1, R.id.tv_content));
        // Clicking tv_title22 switches the bill info and the timeline to the task's second item.
        // Clicking tv_title21 switches back, as the first container and seal numbers returning in
        // row 1 show.
        two.findViewById(R.id.tv_title22).performClick();
        idleFor(10);
        assertEquals("40GP | 12.5吨 | 58方\n科兴电器", text(two, R.id.tv_billinfo));
        assertEquals("柜号 :TCNU2589640\n封号 :ML123457", text(two, 1, R.id.tv_content));
        two.findViewById(R.id.tv_title21).performClick();
        idleFor(10);
        assertEquals("柜号 :TCNU2589634\n封号 :ML123456", text(two, 1, R.id.tv_content));
    }

    @Test
    public void feeListOpensItReadOnly() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        // TYPE 2 is the fee-list mode whose top-right action leads to a detail screen that may not
        // be changed.
        FeeListActivity fees = Robolectric.buildActivity(FeeListActivity.class,
                new Intent().putExtra("DispCode", "DC001").putExtra("TYPE", 2)).setup().get();
        fees.findViewById(R.id.tv_righttop).performClick();
        // follow picks up the activity that the fee list started and builds it, so the detail is
        // reached the way a user would reach it.
        BillDetailsActivity d = follow(fees, BillDetailsActivity.class);
        settle();
        idleFor(10);
        assertEquals("提柜", text(d, 0, R.id.tv_node));
        assertFalse(d.findViewById(R.id.tv_feeinput).isEnabled());
        assertFalse(d.findViewById(R.id.tv_photograph).isEnabled());
        // The toast state and the request count are recorded here so that only effects caused by
        // the clicks below are measured.
        ShadowToast.reset();
        int log = backend.log.size();
        node(d, 0, R.id.tv_node).performClick();
        node(d, 1, R.id.tv_node).performClick();
        // The fix is delivered after the node clicks, so any node action that waits for a position
        // would fire at this point. The three assertions then prove that nothing started, nothing
        // was toasted and no request was sent.
        fix();
        settle();
        assertNull(shadowOf(d).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(log, backend.log.size());
    }

    /** Dispatch i of task t in the backend's state. */
    private JSONObject dispatch(int t, int i) {
        // Holds the same backend lock that the other backend edits take. It returns the live
        // record, so a put or remove changes what the server answers next.
        synchronized (backend) {
            return backend.all("tasks").getJSONObject(t).getJSONArray("item").getJSONObject(i);
        }
    }

    @Test
    public void showsASingleItemWhoseBusiIdDoesNotEndIn1AndAnItemWithoutNodes() {
        loginAs("13800000001", "123456", 1);
        // The item's BusiId is changed so that it no longer ends in "-1"; the title and all four
        // nodes must still show.
        dispatch(0, 0).put("BusiId", "BK001-2");
        BillDetailsActivity one = openDetail("DC001");
        assertEquals("BK001-2", text(one, R.id.tv_title1));
        assertEquals(4, ((ListView) one.findViewById(R.id.lv_nodes)).getCount());

        // The first item of task 1 loses its NodeList. Opening DC003 still starts on that item, so
        // the timeline is empty until the second tab is chosen, which then shows 4 nodes.
        dispatch(1, 0).remove("NodeList");
        BillDetailsActivity two = openDetail("DC003");
        assertEquals(0, ((ListView) two.findViewById(R.id.lv_nodes)).getCount());
        two.findViewById(R.id.tv_title22).performClick();
        idleFor(10);
        assertEquals(4, ((ListView) two.findViewById(R.id.lv_nodes)).getCount());
        assertEquals("柜号 :TCNU2589640\n封号 :ML123457", text(two, 1, R.id.tv_content));
    }

    @Test
    public void aDeliveryEndingAtItsReachedContainerNodeShowsAndKeepsItsRevoke() {
        loginAs("13800000001", "123456", 1);
        JSONArray nodes = dispatch(1, 0).getJSONArray("NodeList");
        synchronized (backend) {
            // Clearing the subList view removes nodes 2 onward from the backing array and keeps
            // only the first two. Setting SignTime marks node 0 as reached.
            nodes.subList(2, nodes.size()).clear();
            nodes.getJSONObject(0).put("SignTime", "2026-12-18 08:00:00");
        }
        BillDetailsActivity d = openDetail("DC002");
        assertEquals(2, ((ListView) d.findViewById(R.id.lv_nodes)).getCount());
        // A reached node shows its done label in place of the plain action label.
        assertEquals("已提柜", text(d, 0, R.id.tv_node));
        idleFor(1000);
        node(d, 0, R.id.tv_node).performClick();
        node(d, 0, R.id.tv_node).performClick();
        // After the two clicks on the reached node, the latest dialog is the revoke prompt, so the
        // revoke stays offered at the end of the delivery.
        assertEquals("是否撤销签到操作", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void aBillWithoutPhotoListsOpensThePhotoWallAndTakesItsResult() {
        loginAs("13800000001", "123456", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both picture lists gone, the bill has no photos, and the photograph button must
        // still open the photo wall.
        dispatch(0, 0).remove("PictureUrl");
        dispatch(0, 0).remove("PictureSmallUrl");
        BillDetailsActivity d = openDetail("DC001");
        d.findViewById(R.id.tv_photograph).performClick();
        // peek leaves the started intent queued for follow, and the same intent is passed back to
        // receiveResult so that the request code matches.
        Intent asked = shadowOf(d).peekNextStartedActivityForResult().intent;
        PhotoWallActivity w = follow(d, PhotoWallActivity.class);
        w.findViewById(R.id.iv_lefttop).performClick();
        // The wall's result code and intent, set when its top-left back icon is clicked, are
        // delivered to the detail screen by hand.
        shadowOf(d).receiveResult(asked, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idleFor(10);
        assertEquals("监装拍照", text(d, R.id.tv_photograph));
    }

    @Test
    public void anItemWithoutARecordedFeeShowsTheEntryLabelOnItsTab() {
        loginAs("13800000001", "123456", 1);
        Backend.Handler server = backend.api.get("GetDispatchOrderDetail");
        // The handler is wrapped: the original answers first, then RecordedFee is blanked only for
        // DC002 in the reply, so the backend's own records stay unchanged.
        backend.api.put("GetDispatchOrderDetail", (user, data) -> {
            JSONObject r = server.handle(user, data);
            for (Object x : r.getJSONObject("data").getJSONArray("item")) {
                if ("DC002".equals(((JSONObject) x).getString("DispCode"))) ((JSONObject) x).put("RecordedFee", "");
            }
            return r;
        });
        BillDetailsActivity two = openDetail("DC003");
        // The first tab shows item DC002, whose blank fee yields the entry label. The second tab
        // shows DC003's fee, and switching back restores the label, so the label is decided per
        // item.
        assertEquals("费用录入", text(two, R.id.tv_feeinput));
        two.findViewById(R.id.tv_title22).performClick();
        idleFor(10);
        assertEquals("￥200.00", text(two, R.id.tv_feeinput));
        two.findViewById(R.id.tv_title21).performClick();
        idleFor(10);
        assertEquals("费用录入", text(two, R.id.tv_feeinput));
    }
}
