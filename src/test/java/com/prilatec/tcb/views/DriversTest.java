/*
 * Robolectric tests for DriverListActivity and AddDriverActivity, run as the second account
 * against the backend's "drivers" records. openList builds the list and waits until both opening
 * loads have finished before each test. rows builds every data row from the wrapped adapter, so
 * tests never depend on which rows are laid out. Tests then delete, reload, edit or add drivers
 * and check both the rows shown and the backend record, which driver looks up by phone. Pausing
 * and resuming the kept controller triggers a reload.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.auth.UserMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The fleet's drivers: DriverListActivity and AddDriverActivity, opened as the personal tab's 我的司机 row opens them. */
public class DriversTest extends AppTest {
    /**
     * The controller is kept so that tests can pause and resume the list to force its onResume
     * reload.
     */
    private ActivityController<DriverListActivity> controller;
    private DriverListActivity list;

    @Before
    public void openList() {
        loginAs("13800000002", "123456", 2);
        // The opening loads twice (onCreate, onResume); both answers are shown before a test goes on.
        AtomicInteger finished = countFinishedRequests();
        controller = Robolectric.buildActivity(DriverListActivity.class).setup();
        list = controller.get();
        waitFor(() -> finished.get() == 2 && rows().size() == 2);
    }

    private XListView listView() {
        return (XListView) list.findViewById(R.id.lv_mydriver);
    }

    private List<View> rows() {
        // XListView wraps its adapter in a HeaderViewListAdapter; unwrapping it yields only driver
        // rows. Before the first answer there is no adapter, and the list comes back empty.
        ListAdapter a = listView().getAdapter() == null ? null : ((HeaderViewListAdapter) listView().getAdapter()).getWrappedAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++)
            out.add(a.getView(i, null, listView()));
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (View row : rows())
            out.add(text(row, R.id.tv_driverinfo));
        return out;
    }

    private JSONObject driver(String phone) {
        synchronized (backend) {
            return backend.find("drivers", "DriverPhone", phone);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void listRefreshesAndDeletesAfterConfirm() {
        View first = rows().get(0);
        assertEquals("张师傅  13800000001", text(first, R.id.tv_driverinfo));
        assertEquals("粤T12345", text(first, R.id.tv_carno));
        assertEquals("HG0001", text(first, R.id.tv_seaid));
        synchronized (backend) {
            // A third driver is added straight to the backend, and pull-to-refresh has to bring it
            // into the list.
            backend.all("drivers").add(JSONObject.parseObject(
                    "{\"ID\":\"9\",\"MemberId\":\"2\",\"DriverName\":\"赵师傅\",\"DriverPhone\":\"13800000009\",\"DriverImageUrl\":\"\"}"));
        }
        pullToRefresh(listView());
        idleFor(2000);
        waitFor(() -> rows().size() == 3);

        // Position 1 is the first driver, because the header occupies position 0. The confirm
        // dialog's positive button sends the delete, after which the backend no longer holds that
        // driver.
        listView().getOnItemLongClickListener().onItemLongClick(listView(), null, 1, 0);
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows().size() == 2);
        assertEquals(List.of("王师傅  13800000003", "赵师傅  13800000009"), names());
        assertNull(driver("13800000001"));

        // Deleting the last driver empties the list.
        synchronized (backend) {
            // The middle driver is removed only from the backend, so the list still shows two
            // rows. Deleting position 2, the driver added above, then empties the list.
            backend.all("drivers").remove(driver("13800000003"));
        }
        ShadowToast.reset();
        listView().getOnItemLongClickListener().onItemLongClick(listView(), null, 2, 0);
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows().isEmpty());
    }

    @Test
    public void refusedReloadKeepsTheShownDriversToDelete() {
        String token = UserMgr.getInstance().getToken();
        // With a blank token, the resume reload is refused. The token is restored before the
        // delete, so the delete is accepted while the rows shown earlier are still in place.
        UserMgr.getInstance().setToken("");
        controller.pause().resume();
        waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        UserMgr.getInstance().setToken(token);

        // Position 2 is the second shown driver; after its deletion a single row remains.
        listView().getOnItemLongClickListener().onItemLongClick(listView(), null, 2, 0);
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows().size() == 1);
        assertNull(driver("13800000003"));
    }

    @Test
    public void recycledRowOfADriverWithoutPhotoDropsTheLastPhoto() {
        String url = "http://files.example/ul/head/1.jpg";
        synchronized (backend) {
            // The photo field holds two comma-joined URLs; the row loads its photo from them once
            // a reload picks up the change.
            driver("13800000001").put("DriverImageUrl", url + "," + url);
        }
        AtomicInteger finished = countFinishedRequests();
        controller.pause().resume();
        waitFor(() -> finished.get() >= 1);
        ListAdapter a = ((HeaderViewListAdapter) listView().getAdapter()).getWrappedAdapter();
        // A null convertView builds a fresh row. The wait lasts until its photo is no longer the
        // licence placeholder, meaning the downloaded image is shown.
        View row = a.getView(0, null, listView());
        ImageView photo = (ImageView) row.findViewById(R.id.iv_driver_photo);
        waitFor(() -> {
            idleFor(100);
            return shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_driving_license;
        });
        // The same row view is reused for driver 1, which has no photo, and it must fall back to
        // the placeholder rather than keep the previous driver's image.
        a.getView(1, row, listView());
        assertEquals(R.drawable.ic_driving_license, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addedDriverWithPickedPlateAndUploadedLicenceIsListed() throws Exception {
        list.findViewById(R.id.btn_addriver).performClick();
        AddDriverActivity add = follow(list, AddDriverActivity.class);
        assertEquals("新增司机", ((TextView) add.findViewById(R.id.tv_titletext)).getText().toString());

        // Validation runs in order: an empty name is refused first, then a 10-digit phone number.
        add.findViewById(R.id.btn_addriver).performClick();
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_drivername, "李 四");
        type(add, R.id.et_driverphone, "1380000000");
        add.findViewById(R.id.btn_addriver).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_driverphone, "13800000008");
        type(add, R.id.et_cartype, "A1");
        type(add, R.id.et_clearanceCard, "HG0008");

        add.findViewById(R.id.iv_showCarNo).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 1, 0);
        assertEquals("粤T67890", ((TextView) add.findViewById(R.id.et_carNo)).getText().toString());

        add.findViewById(R.id.ll_driverlicense).performClick();
        clickDialog(DialogAction.POSITIVE);
        // Confirming the licence dialog starts a GET_CONTENT pick. The picked URI is backed by a
        // 40 by 30 PNG registered with the content resolver, so the upload has real bytes to send.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(add.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(() -> "已上传!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已上传", ((TextView) add.findViewById(R.id.tv_photoStatus)).getText().toString());

        add.findViewById(R.id.btn_addriver).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isFinishing());
        JSONObject d = driver("13800000008");
        assertEquals("李 四", d.getString("DriverName"));
        assertEquals("A1", d.getString("DriverLicense"));
        assertEquals("HG0008", d.getString("ClearanceCard"));
        assertEquals("2", d.getString("CarInfoId"));
        assertEquals("粤T67890", d.getString("CarNo"));
        String url = "http://files.example/ul/pic/1.jpg";
        assertEquals(url + "," + url, d.getString("DriverImageUrl"));
        // Opening the saved URL returns exactly the bytes the backend stored under /pic/1.jpg.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(backend.files.get("/pic/1.jpg"), in.readAllBytes());
        }

        // Resuming reloads the list, which now shows the new driver's name and phone.
        controller.pause().resume();
        waitFor(() -> names().contains("李 四  13800000008"));
    }

    @Test
    public void changedDriverKeepsItsTruckAndLockedDriverIsReadOnly() {
        // Row 1 opens in edit mode; the name field filling in shows the record has loaded before
        // the phone is changed.
        rows().get(1).findViewById(R.id.tv_change).performClick();
        AddDriverActivity edit = follow(list, AddDriverActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.et_drivername);
        waitFor(() -> "王师傅".equals(name.getText().toString()));
        assertEquals("B2", ((EditText) edit.findViewById(R.id.et_cartype)).getText().toString());
        assertEquals("粤T67890", ((TextView) edit.findViewById(R.id.et_carNo)).getText().toString());
        type(edit, R.id.et_driverphone, "13800000007");
        edit.findViewById(R.id.btn_addriver).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject d = driver("13800000007");
        // The saved record keeps ID 2 and its truck, and the backend still holds two drivers, so
        // editing updated the record in place instead of adding one.
        assertEquals("2", d.getString("ID"));
        assertEquals("2", d.getString("CarInfoId"));
        assertEquals(2, backend.all("drivers").size());

        rows().get(0).findViewById(R.id.tv_change).performClick();
        AddDriverActivity locked = follow(list, AddDriverActivity.class);
        waitFor(() -> "张师傅".equals(((EditText) locked.findViewById(R.id.et_drivername)).getText().toString()));
        // Row 0's driver opens read-only: the save button is hidden and the name field is
        // disabled.
        assertEquals(View.GONE, locked.findViewById(R.id.btn_addriver).getVisibility());
        assertFalse(locked.findViewById(R.id.et_drivername).isEnabled());
    }
}
