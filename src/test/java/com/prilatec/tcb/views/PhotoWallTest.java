/*
 * Tests of the photo wall for dispatch order DC001. They cover task photos opened from the detail
 * screen and container photos opened from the container-number screen: upload, viewing, deletion,
 * refusals once the number is sent, and failures during save or reload. Cell 0 of the grid is the
 * add tile and the photos start at cell 1, which is why two photos minus one deletion still leaves
 * a count of 2. dc001 is DC001's item inside the backend's data, so tests edit it to set up a case
 * and read it back to see what was uploaded or deleted.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.node;
import static com.prilatec.tcb.views.BillDetailsTest.openDetail;
import static com.prilatec.tcb.views.BillDetailsTest.text;
import static com.prilatec.tcb.views.FeeInputTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A 2000dp-tall screen keeps every grid cell laid out, so getChildAt reaches each one.
 */
@Config(qualifiers = "h2000dp")
public class PhotoWallTest extends AppTest {

    private JSONObject dc001;

    @Before
    public void login() {
        // App.checkPhotoList is cleared before each test.
        App.checkPhotoList.clear();
        loginAs("13800000001", "123456", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        synchronized (backend) {
            // The object is taken from the backend's task list, so changes made to it also change
            // what the backend serves.
            dc001 = backend.all("tasks").getJSONObject(0).getJSONArray("item").getJSONObject(0);
        }
    }

    private static GridView grid(PhotoWallActivity w) {
        return w.findViewById(R.id.photo_wall);
    }

    private static void tap(PhotoWallActivity w, int cell) {
        // Passes the cell as both position and id, as a real click on that cell would.
        grid(w).performItemClick(grid(w).getChildAt(cell), cell, cell);
    }

    private JSONArray pics(String key) {
        synchronized (backend) {
            // Reads under the backend's lock, because uploads and deletions change the same
            // object.
            return dc001.getJSONArray(key);
        }
    }

    /** The container-number screen of DC001 with its pick-up node (and, if sent, the container node) signed. */
    private EntryNumActivity entryNum(boolean sent) {
        synchronized (backend) {
            for (int i = 0; i < (sent ? 2 : 1); i++) {
                // Signs the pick-up node, and also the container node when sent is true. A sent
                // number also sets ContainerNo, which makes the wall read-only.
                dc001.getJSONArray("NodeList").getJSONObject(i).put("SignTime", "2026-12-18 08:0" + i + ":00");
            }
            if (sent) dc001.put("ContainerNo", "CSQU3054383");
        }
        BillDetailsActivity d = openDetail("DC001");
        node(d, 1, R.id.tv_node).performClick();
        EntryNumActivity e = follow(d, EntryNumActivity.class);
        // Waits until the container screen has loaded its picture URLs before its photo button is
        // clicked.
        waitFor(() -> ReflectionHelpers.getField(e, "pictureSmallUrl") != null);
        e.findViewById(R.id.img_pz_zg).performClick();
        return e;
    }

    @Test
    public void taskPhotosArePickedUploadedDeletedAndHandedBackToTheDetail() throws Exception {
        BillDetailsActivity d = openDetail("DC001");
        // The intent is kept so the wall's result can be delivered back to the detail screen
        // later.
        d.findViewById(R.id.tv_photograph).performClick();
        Intent asked = shadowOf(d).peekNextStartedActivityForResult().intent;
        PhotoWallActivity w = follow(d, PhotoWallActivity.class);
        assertEquals("所有照片", text(w, R.id.tv_titletext));
        pickPhoto(w, "a.jpg");
        waitFor(() -> loaded(grid(w), 1));
        // The first upload is stored as /pic/1.jpg and the second as /pic/2.jpg. Tapping the add
        // tile starts the second pick.
        tap(w, 0);
        pickPhoto(w, "b.jpg");
        waitFor(() -> loaded(grid(w), 2));
        assertEquals("[\"/pic/1.jpg\",\"/pic/2.jpg\"]", pics("PictureUrl").toJSONString());

        w.findViewById(R.id.tv_righttop).performClick();
        // Deleting with nothing selected only shows a toast.
        assertEquals("请选择要删除的图片！", ShadowToast.getTextOfLatestToast());
        // Selects cell 1, the first photo. Deleting it leaves /pic/2.jpg in both the full-size and
        // the small lists.
        grid(w).getChildAt(1).findViewById(R.id.v_selected).performClick();
        w.findViewById(R.id.tv_righttop).performClick();
        waitFor(() -> grid(w).getCount() == 2 && loaded(grid(w), 1));
        assertEquals("[\"/pic/2.jpg\"]", pics("PictureUrl").toJSONString());
        assertEquals("[\"/pic/2.jpg\"]", pics("PictureSmallUrl").toJSONString());

        w.findViewById(R.id.iv_lefttop).performClick();
        // The result is handed over by hand. The detail label must count the single remaining
        // photo.
        shadowOf(d).receiveResult(asked, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idleFor(10);
        assertEquals("监装拍照(1)", text(d, R.id.tv_photograph));
    }

    @Test
    public void containerPhotosAreUploadedViewedAndDeleted() throws Exception {
        PhotoWallActivity w = follow(entryNum(false), PhotoWallActivity.class);
        pickPhoto(w, "c.jpg");
        waitFor(() -> loaded(grid(w), 1));
        assertEquals("[\"/pic/1.jpg\"]", pics("ContainerPictureUrl").toJSONString());
        // Container uploads go to ContainerPictureUrl and leave the task list PictureUrl empty.
        assertEquals("[]", pics("PictureUrl").toJSONString());

        tap(w, 1);
        Intent asked = shadowOf(w).peekNextStartedActivityForResult().intent;
        PhotoBrowserActivity b = follow(w, PhotoBrowserActivity.class);
        // The browser opened from this wall hides show_menu.
        assertEquals(View.GONE, b.findViewById(R.id.show_menu).getVisibility());
        ViewPager pager = b.findViewById(R.id.iv_showdriverphoto);
        // Idles and polls until the first page shows its decoded bitmap, 8 pixels wide.
        waitFor(() -> {
            idleFor(100);
            return ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 8;
        });
        b.findViewById(R.id.iv_lefttop).performClick();
        int log = backend.log.size();
        shadowOf(w).receiveResult(asked, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        waitFor(() -> backend.log.size() > log && loaded(grid(w), 1));
        // Returning from the browser makes the wall reload its container photos, and
        // GetContainerPic must be the first request logged after that point.
        assertEquals("[backend] api.example GetContainerPic 13800000001 {\"dispCode\":\"DC001\"}", backend.log.get(log));

        grid(w).getChildAt(1).findViewById(R.id.v_selected).performClick();
        w.findViewById(R.id.tv_righttop).performClick();
        waitFor(() -> grid(w).getCount() == 1);
        assertEquals("[]", pics("ContainerPictureUrl").toJSONString());
    }

    @Test
    public void wallOfSentContainerNumbersNeitherAddsNorDeletes() {
        synchronized (backend) {
            backend.files.put("/pic/9.jpg", new byte[]{1});
            dc001.put("ContainerPictureUrl", new JSONArray(java.util.List.of("/pic/9.jpg")));
            dc001.put("ContainerPictureSmallUrl", new JSONArray(java.util.List.of("/pic/9.jpg")));
        }
        // With the number sent, the grid holds the add tile plus the one stored photo. Tapping the
        // add tile starts nothing, and deleting is refused.
        PhotoWallActivity w = follow(entryNum(true), PhotoWallActivity.class);
        idleFor(100);
        assertEquals(2, grid(w).getCount());
        tap(w, 0);
        assertNull(shadowOf(w).getNextStartedActivity());
        grid(w).getChildAt(1).findViewById(R.id.v_selected).performClick();
        w.findViewById(R.id.tv_righttop).performClick();
        assertEquals("不可删除图片!", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, pics("ContainerPictureUrl").size());
    }

    /** The task wall of DC001 showing the given photos. */
    private PhotoWallActivity taskWall(String... photos) {
        // Replaces DC001's task photos with the given paths and registers a file for each, so the
        // wall can load them.
        synchronized (backend) {
            dc001.put("PictureUrl", new JSONArray());
            dc001.put("PictureSmallUrl", new JSONArray());
            for (String f : photos) {
                backend.files.put(f, new byte[]{1});
                dc001.getJSONArray("PictureUrl").add(f);
                dc001.getJSONArray("PictureSmallUrl").add(f);
            }
        }
        BillDetailsActivity d = openDetail("DC001");
        d.findViewById(R.id.tv_photograph).performClick();
        PhotoWallActivity w = follow(d, PhotoWallActivity.class);
        idleFor(100);
        return w;
    }

    @Test
    public void theViewerPagesThroughEveryPhotoFromTheTappedOne() {
        PhotoWallActivity w = taskWall("/pic/7.jpg", "/pic/8.jpg", "/pic/9.jpg");
        tap(w, 2);
        PhotoBrowserActivity b = follow(w, PhotoBrowserActivity.class);
        ViewPager pager = b.findViewById(R.id.iv_showdriverphoto);
        assertEquals(3, pager.getAdapter().getCount());
        // Cell 2 is the second photo, so the viewer opens at index 2 - 1 = 1, with all three
        // photos as pages.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aFailedReloadAfterADeleteDoesNotCrash() {
        PhotoWallActivity w = taskWall("/pic/9.jpg");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on any thread is recorded in crashes rather than ending the run.
        // The original handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            backend.api.put("GetDispatchOrderDetail", (user, data) -> Backend.fail("系统繁忙"));
            grid(w).getChildAt(1).findViewById(R.id.v_selected).performClick();
            w.findViewById(R.id.tv_righttop).performClick();
            waitFor(() -> "解析数据失败，服务器异常".equals(ShadowToast.getTextOfLatestToast()));
            // Leaves background threads time to fail after the toast before the test checks that
            // nothing crashed.
            Thread.sleep(200);
            assertEquals("[]", crashes.toString());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void aFailedSaveOrReloadAfterTheLastPhotoEndsTheBatch() throws Exception {
        BillDetailsActivity d = openDetail("DC001");
        d.findViewById(R.id.tv_photograph).performClick();
        PhotoWallActivity w = follow(d, PhotoWallActivity.class);
        // The original handler is kept so it can be put back for the second half.
        Backend.Handler saved = backend.api.get("SaveDispatchOrderImage");
        // The save fails only after 300 ms, so the progress dialog is already showing when the
        // failure arrives, and it must be closed afterwards.
        backend.api.put("SaveDispatchOrderImage", (user, data) -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return Backend.fail("保存失败");
        });
        pickPhoto(w, "a.jpg");
        waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((Dialog) ReflectionHelpers.getField(w, "mProgressBar")).isShowing());

        backend.api.put("SaveDispatchOrderImage", saved);
        // This time the save succeeds but the reload that follows fails. The progress dialog must
        // still end up closed.
        backend.api.put("GetDispatchOrderDetail", (user, data) -> Backend.fail("系统繁忙"));
        tap(w, 0);
        pickPhoto(w, "b.jpg");
        waitFor(() -> "解析数据失败，服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((Dialog) ReflectionHelpers.getField(w, "mProgressBar")).isShowing());
    }
}
