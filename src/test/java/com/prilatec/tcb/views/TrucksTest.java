/*
 * Exercises the fleet owner's truck list and truck form against the Backend server. openList signs
 * in with role 2 and builds CarListActivity through a controller, so tests can pause, resume or
 * destroy it, then waits until both start-up loads have answered. plates reads each row's plate
 * through the XListView's header wrapper, and truck reads the stored record under the backend
 * lock. The tests drive refresh, long-press delete, the add and edit forms and the form's checks,
 * and assert both what the list shows and what the backend stored.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.auth.UserMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The fleet's trucks: CarListActivity and AddCarActivity, opened as the personal tab's 我的车队 row opens them. */
public class TrucksTest extends AppTest {
    /**
     * Kept so a test can replay lifecycle steps; pause then resume runs the onResume reload again.
     */
    private ActivityController<CarListActivity> controller;
    private CarListActivity list;

    @Before
    public void openList() {
        loginAs("13800000002", "123456", 2);
        // The opening loads twice (onCreate, onResume); both answers are shown before a test goes on.
        AtomicInteger finished = countFinishedRequests();
        controller = Robolectric.buildActivity(CarListActivity.class).setup();
        list = controller.get();
        // Waiting for both answers, not just two rows, keeps the second load from rebinding the
        // list in the middle of a test.
        waitFor(() -> finished.get() == 2 && plates().size() == 2);
    }

    private List<String> plates() {
        XListView lv = (XListView) list.findViewById(R.id.lv_mycarlist);
        // The XListView adapter is a HeaderViewListAdapter; unwrapping it counts only truck rows.
        // Before the first load there is no adapter, and the result is an empty list.
        ListAdapter a = lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        // Rows are bound fresh in adapter order, so the list keeps the order shown on screen.
        for (int i = 0; a != null && i < a.getCount(); i++)
            out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.tv_carNO)).getText().toString());
        return out;
    }

    private JSONObject truck(String plate) {
        synchronized (backend) {
            // find compares the plate as text and returns null once the record is gone; the lock
            // matches the one Backend.exchange holds.
            return backend.find("trucks", "CartNo", plate);
        }
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The add button first asks for the truck kind; the tests use POSITIVE for the ton form, saved
     * as CartType 1, and NEUTRAL for the box form.
     */
    private AddCarActivity openAdd(DialogAction kind) {
        list.findViewById(R.id.btn_addcar).performClick();
        clickDialog(kind);
        return follow(list, AddCarActivity.class);
    }

    @Test
    public void listRefreshesAndDeletesAfterConfirm() {
        assertEquals(List.of("粤T12345", "粤T67890"), plates());
        synchronized (backend) {
            // The third truck goes straight into the backend under member 2, so only a refresh can
            // bring it into the list.
            JSONObject t = JSONObject.parseObject("{\"ID\":\"9\",\"MemberId\":\"2\",\"CartNo\":\"粤T00009\",\"CartType\":\"2\",\"PlaceOfremark\":\"\"}");
            backend.all("trucks").add(t);
        }
        pullToRefresh((XListView) list.findViewById(R.id.lv_mycarlist));
        idleFor(2000);
        waitFor(() -> plates().size() == 3);

        XListView lv = (XListView) list.findViewById(R.id.lv_mycarlist);
        // Position 1 is the first truck, because position 0 of the XListView is its header.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && plates().size() == 2);
        assertEquals(List.of("粤T67890", "粤T00009"), plates());
        assertNull(truck("粤T12345"));

        // A truck already gone on the server (deleted elsewhere) is refused, and the list reloads.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 0);
        // The record is removed after the confirm dialog opens and before it is accepted, so the
        // delete reaches a backend that no longer has the truck.
        synchronized (backend) {
            backend.all("trucks").remove(truck("粤T00009"));
        }
        clickDialog(DialogAction.POSITIVE);
        // The refusal must come with a reload that drops the missing truck, leaving one row.
        waitFor(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()) && plates().size() == 1);
    }

    @Test
    public void refusedReloadKeepsTheShownTrucksToDelete() {
        String token = UserMgr.getInstance().getToken();
        // With an empty token the Authorization header matches no login, so the onResume reload is
        // refused; the token is restored before the delete, so only the reload fails.
        UserMgr.getInstance().setToken("");
        controller.pause().resume();
        waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        UserMgr.getInstance().setToken(token);

        XListView lv = (XListView) list.findViewById(R.id.lv_mycarlist);
        // The rows from openList are still shown, so position 2 is still the second truck.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 0);
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && plates().size() == 1);
        assertNull(truck("粤T67890"));
    }

    @Test
    public void refreshPulledJustBeforeLeavingIsDropped() {
        pullToRefresh((XListView) list.findViewById(R.id.lv_mycarlist));
        // Leaving at once after the pull must keep the refresh from reaching the request queue.
        controller.pause().stop().destroy();
        idleFor(2000);
        int[] queued = {0};
        // The filter only counts: ++queued[0] < 0 is never true, so nothing is cancelled and the
        // count is the number of requests still queued.
        App.gRequestQueue.cancelAll(r -> ++queued[0] < 0);
        assertEquals(0, queued[0]);
    }

    @Test
    public void addedTonTruckIsSavedDecodedAndListed() {
        AddCarActivity add = openAdd(DialogAction.POSITIVE);
        assertEquals("新增车辆", ((TextView) add.findViewById(R.id.tv_titletext)).getText().toString());
        // A plate containing a space is stored as typed and then found by that exact text.
        type(add, R.id.et_carNo, "粤T 55555");
        type(add, R.id.et_weight, "12.5");
        type(add, R.id.et_size1, "7.2");
        type(add, R.id.et_size2, "2.4");
        type(add, R.id.et_fangshu, "40");
        // The value is free text and is stored unchanged in Capacity.
        type(add, R.id.et_zaizl, "10+2");
        add.findViewById(R.id.iv_wb).performClick();
        add.findViewById(R.id.iv_gps).performClick();
        add.findViewById(R.id.cb_zh).performClick();
        add.findViewById(R.id.cb_jm).performClick();
        add.findViewById(R.id.btn_addcar).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful save closes the form.
        assertTrue(add.isFinishing());

        JSONObject t = truck("粤T 55555");
        assertEquals("1", t.getString("CartType"));
        assertEquals("12.5", t.getString("Toggage"));
        assertEquals("7.2", t.getString("Size1"));
        // A size left blank is stored as an empty string.
        assertEquals("", t.getString("Size3"));
        assertEquals("10+2", t.getString("Capacity"));
        // A new truck's places are expected with a leading comma; the edited truck below has none.
        assertEquals(",珠海,江门", t.getString("PlaceOfremark"));
        assertTrue(t.getBooleanValue("Istail") && t.getBooleanValue("IsGPS"));
        assertFalse(t.getBooleanValue("IsHangCart") || t.getBooleanValue("IsDriverBen"));

        // The new truck appears only after the onResume reload.
        controller.pause().resume();
        waitFor(() -> plates().contains("粤T 55555"));
    }

    @Test
    public void tappedBoxTruckLoadsIntoFormAndSavesChanges() {
        XListView lv = (XListView) list.findViewById(R.id.lv_mycarlist);
        // Position 2 is the second truck once the header takes position 0.
        lv.performItemClick(null, 2, 0);
        AddCarActivity edit = follow(list, AddCarActivity.class);
        EditText mali = (EditText) edit.findViewById(R.id.et_mali);
        // The form loads the truck itself, so the field is polled until the stored value appears.
        waitFor(() -> "420".equals(mali.getText().toString()));
        assertEquals("粤T67890", ((EditText) edit.findViewById(R.id.et_carNo)).getText().toString());
        assertEquals("保存修改", ((TextView) edit.findViewById(R.id.btn_addcar)).getText().toString());

        mali.setText("460");
        edit.findViewById(R.id.cb_zs).performClick();
        edit.findViewById(R.id.btn_addcar).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject t = truck("粤T67890");
        // The same ID and an unchanged truck count show that the edit updated the record instead
        // of adding one.
        assertEquals("2", t.getString("ID"));
        assertEquals("460", t.getString("Soup"));
        assertEquals("中山,东莞", t.getString("PlaceOfremark"));
        assertTrue(t.getBooleanValue("IsDriverBen"));
        assertEquals(2, backend.all("trucks").size());
    }

    @Test
    public void formChecksStopTheSave() {
        AddCarActivity ton = openAdd(DialogAction.POSITIVE);
        ton.findViewById(R.id.btn_addcar).performClick();
        assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
        type(ton, R.id.et_carNo, "粤T55555");
        type(ton, R.id.et_weight, "12");
        type(ton, R.id.et_size1, "7");
        type(ton, R.id.et_fangshu, "40");
        type(ton, R.id.et_zaizl, "10");
        // Cleared so the next assertion can only see a toast from the second click.
        ShadowToast.reset();
        ton.findViewById(R.id.btn_addcar).performClick();
        // Still refused: compared with the successful save, the typed fields here lack only
        // et_size2.
        assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());

        AddCarActivity box = openAdd(DialogAction.NEUTRAL);
        type(box, R.id.et_carNo, "粤T55555");
        ShadowToast.reset();
        box.findViewById(R.id.btn_addcar).performClick();
        assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        // The backend logs each command name it serves, so no SaveCar line means every refusal
        // stopped before a request was sent.
        assertFalse(backend.log.stream().anyMatch(l -> l.contains("SaveCar")));
    }
}
