/*
 * Tests the fee input screen opened from DC002's fee list. The @Before step logs in, grants camera
 * and storage permissions and opens the list. input() reaches the input screen through the add
 * button or a list row, pickType() turns the fee type wheel with synthetic touches, and finish()
 * presses save or delete and hands the result back so the list reloads. The tests cover saving a
 * new fee with a photo, along with its EventBus announcement. They also cover the order of the
 * input checks, server refusals, opening a fee that has a photo when storage is denied, and
 * editing and deleting.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.text;
import static com.prilatec.tcb.views.FeeListTest.open;
import static com.prilatec.tcb.views.FeeListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import de.greenrobot.event.EventBus;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.iwf.photopicker.permissions.PermissionSettingActivity;

import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "h2000dp")
public class FeeInputTest extends AppTest {

    /**
     * Collects string events while this test instance is registered; greenrobot EventBus delivers
     * posted Strings to onEventMainThread on the main thread.
     */
    private final List<String> events = new ArrayList<>();
    private FeeListActivity list;

    public void onEventMainThread(String evt) {
        events.add(evt);
    }

    @Before
    public void openTheFeesOfDc002() {
        loginAs("13800000001", "123456", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list = open(new Intent().putExtra("DispCode", "DC002"));
    }

    /** Opens the fee input from the list (row -1: the add button). */
    private FeeInputActivity input(int row) {
        // getChildAt returns only laid-out children, so row counts from the first visible row.
        if (row < 0) list.findViewById(R.id.btn_addfee).performClick();
        else ((ListView) list.findViewById(R.id.lv_fee)).getChildAt(row).performClick();
        return follow(list, FeeInputActivity.class);
    }

    /** Picks the wheel's fee type `steps` rows below the first. */
    private static void pickType(FeeInputActivity in, int steps) {
        in.findViewById(R.id.tv_feetype).performClick();
        assertEquals(View.VISIBLE, in.findViewById(R.id.ll_feewheel).getVisibility());
        View wheel = in.findViewById(R.id.id_feetype);
        long t = SystemClock.uptimeMillis();
        // One wheel row is taken as 40dp, converted to pixels by the display density.
        float step = 40 * wheel.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Drags upward by steps rows plus 2 pixels; e.g. steps 1 at density 1 moves from y 300 to
        // 258.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 300 - steps * step - 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 300 - steps * step - 2, 0));
        // btn_ok puts the wheel's selection into tv_feetype, as the tests read back.
        in.findViewById(R.id.btn_ok).performClick();
    }

    /** Saves (or deletes) and hands the screen's result back to the list, which reloads. */
    private void finish(FeeInputActivity in, int button) {
        in.findViewById(button).performClick();
        settle();
        // The screen must finish after a save or delete. Its result code is then handed to the
        // list with an intent naming the input screen's class.
        assertTrue(in.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, FeeInputActivity.class), shadowOf(in).getResultCode(), null);
        settle();
        idleFor(10);
    }

    /** True once cell i of the photo grid shows the image the file host served. */
    static boolean loaded(GridView grid, int i) {
        // Each call idles first, so that between polls of waitFor the image can arrive.
        idleFor(100);
        View cell = grid.getChildAt(i);
        return cell != null && ((ImageView) cell.findViewById(R.id.photo)).getDrawable() != null;
    }

    private JSONObject dc002() {
        synchronized (backend) {
            // DC002 is the first item of the second task.
            return backend.all("tasks").getJSONObject(1).getJSONArray("item").getJSONObject(0);
        }
    }

    @Test
    public void newFeeWithPickedTypeAmountAndVoucherIsSavedListedAndAnnounced() throws Exception {
        FeeInputActivity in = input(-1);
        assertEquals("记一笔", text(in, R.id.tv_title));
        // One row below the first gives the second fee type.
        pickType(in, 1);
        assertEquals("停车费", text(in, R.id.tv_feetype));
        ((EditText) in.findViewById(R.id.et_feecost)).setText("45.5");
        in.findViewById(R.id.tv_uploadphoto).performClick();
        pickPhoto(in, "fee.jpg");
        settle();
        // The upload changes the upload label, and the served image then appears in cell 1 of the
        // photo grid.
        assertEquals("已上传", text(in, R.id.tv_uploadphoto));
        waitFor(() -> loaded(in.findViewById(R.id.photo_wall), 1));

        // Registered only around the save, and unregistered in finally, so a failing assertion
        // cannot leave this instance subscribed.
        EventBus.getDefault().register(this);
        try {
            finish(in, R.id.btn_feesave);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The save posts exactly one EVT_FEE_CHANGED.
        assertEquals(List.of("EVT_FEE_CHANGED"), events);
        assertEquals("过路费 120.00", row(list, 0));
        assertEquals("停车费 45.50", row(list, 1));
        // The reloaded total is the existing 120.00 plus 45.50, giving 165.50.
        assertEquals("总计:￥165.50", text(list, R.id.tv_feesum));
        // The fee stores the path the upload returned, and tapping its photo opens the browser
        // with that path prefixed by the file host address.
        assertEquals("/pic/1.jpg", dc002().getJSONArray("Fees").getJSONObject(1).getString("ImageUrl"));

        ((ListView) list.findViewById(R.id.lv_fee)).getChildAt(1).findViewById(R.id.iv_photo).performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("http://files.example/ul/pic/1.jpg", browse.getStringExtra("IMAGEURL"));
    }

    @Test
    public void checksTheInputsInOrderAndTheServerRefusesBadOrLockedFees() {
        FeeInputActivity in = input(-1);
        // The network check comes first: with no type chosen yet, a save still toasts only about
        // the network.
        setNetwork(false);
        in.findViewById(R.id.btn_feesave).performClick();
        assertEquals("当前网络不可用，请检查", ShadowToast.getTextOfLatestToast());
        setNetwork(true);
        in.findViewById(R.id.btn_feesave).performClick();
        assertEquals("请选择一种费用类型", ShadowToast.getTextOfLatestToast());
        // The first type duplicates the fee DC002 already has, so the save is refused locally with
        // a toast.
        pickType(in, 0);
        in.findViewById(R.id.btn_feesave).performClick();
        assertEquals("重复添加费用", ShadowToast.getTextOfLatestToast());
        pickType(in, 2);
        assertEquals("加班费", text(in, R.id.tv_feetype));
        // With the amount still empty, the save reaches the server and fails.
        in.findViewById(R.id.btn_feesave).performClick();
        settle();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        ((EditText) in.findViewById(R.id.et_feecost)).setText("60");
        synchronized (backend) {
            // FeeState 1, the state that puts a dispatch on the confirmation list, makes the
            // server refuse even a valid amount; the screen stays open and no fee is added.
            dc002().put("FeeState", 1);
        }
        in.findViewById(R.id.btn_feesave).performClick();
        settle();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertFalse(in.isFinishing());
        assertEquals(1, dc002().getJSONArray("Fees").size());
    }

    @Test
    public void anExistingFeeWithAPhotoOpensWithoutStoragePermissions() {
        synchronized (backend) {
            // Gives the existing fee an image path so the input screen has a photo to load when it
            // opens.
            dc002().getJSONArray("Fees").getJSONObject(0).put("ImageUrl", "/pic/fee.jpg");
        }
        // Reopened so the list reads the changed fee.
        list = open(new Intent().putExtra("DispCode", "DC002"));
        // Storage is denied only after the list is open, so the input screen meets the denial. It
        // starts the permission settings screen yet still shows the fee as uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeeInputActivity in = input(0);
        idleFor(10);
        assertEquals(PermissionSettingActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
        assertEquals("已上传", text(in, R.id.tv_uploadphoto));
    }

    @Test
    public void editedFeeIsChangedAndDeletedFeeLeavesTheList() {
        FeeInputActivity in = input(0);
        // An existing fee opens with delete shown and its type wheel disabled, so only the amount
        // can change.
        assertEquals(View.VISIBLE, in.findViewById(R.id.btn_feedelete).getVisibility());
        assertFalse(in.findViewById(R.id.iv_showfeewheel).isEnabled());
        assertEquals("过路费 120.00", text(in, R.id.tv_feetype) + " " + text(in, R.id.et_feecost));
        ((EditText) in.findViewById(R.id.et_feecost)).setText("99");
        finish(in, R.id.btn_feesave);
        // Amounts are listed with two decimals, so 99 shows as 99.00.
        assertEquals("过路费 99.00", row(list, 0));

        // Deleting the only fee empties the list, zeroes the total and removes the fee from the
        // backend.
        finish(input(0), R.id.btn_feedelete);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_fee)).getCount());
        assertEquals("总计:￥0.00", text(list, R.id.tv_feesum));
        assertEquals(0, dc002().getJSONArray("Fees").size());
    }
}
