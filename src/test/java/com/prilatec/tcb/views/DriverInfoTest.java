/*
 * Robolectric tests for DriverInfoActivity. They check that the profile fields and the photo come
 * from the GetUserProfile answer, and that a missing token or an offline open with no cached copy
 * ends in the failure toast. They also check that an offline open after one online load replays
 * the cached profile without a new request. assertProfileShown is static and package-visible, so
 * other screens that show the same profile can reuse it. profileRequests counts the log lines that
 * name GetUserProfile.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.PersonalInfoTest.text;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.database.DBManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DriverInfoTest extends AppTest {

    static void assertProfileShown(View v) {
        assertEquals("张师傅", text(v, R.id.tv_driver_info));
        assertEquals("沪A12345", text(v, R.id.tv_sea));
        assertEquals("420", text(v, R.id.tv_mali));
        assertEquals("沪备2019001", text(v, R.id.tv_beian));
        assertEquals("有", text(v, R.id.tv_driverben));
        assertEquals("无", text(v, R.id.tv_isGPS));
    }

    long profileRequests() {
        // The log is locked while it is streamed, so no entry can be added in the middle of the
        // count.
        synchronized (backend.log) {
            return backend.log.stream().filter(l -> l.contains(" GetUserProfile ")).count();
        }
    }

    @Test
    public void myProfileShowsTheUsersRecord() {
        loginAs("13800000001", "123456", 1);
        MainActivity main = start(MainActivity.class);
        PersonalInfoTest.personalTab(main).findViewById(R.id.ll_driver_infro).performClick();
        DriverInfoActivity info = follow(main, DriverInfoActivity.class);
        // The mileage text appearing is taken as the sign that the answer has been bound to the
        // view.
        waitFor(() -> "420".equals(text(info.getWindow().getDecorView(), R.id.tv_mali)));
        assertProfileShown(info.getWindow().getDecorView());
        // The seed's photo (40 px wide), not the 96 px licence placeholder.
        ImageView photo = info.findViewById(R.id.iv_driver_photo);
        // Each loop pass idles 100 ms so the image loader can post its bitmap before the width
        // check runs.
        waitFor(() -> {
            idleFor(100);
            return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40;
        });
    }

    @Test
    public void offlineReplaysTheLastProfileAndRefusalsFail() {
        // The cache is empty and the token blank, so there is neither a copy to replay nor an
        // accepted request.
        DBManager.getInstance().daoSession.getOfflineCachingDao().deleteAll();
        UserMgr.getInstance().setToken("");
        start(DriverInfoActivity.class);
        waitFor(() -> "获取数据失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

        loginAs("13800000001", "123456", 1);
        setNetwork(false);
        ShadowToast.reset();
        // The user is now logged in but offline, and the cache is still empty, so the same failure
        // toast is expected.
        start(DriverInfoActivity.class);
        idleFor(10);
        assertEquals("获取数据失败，请重试", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        // One online load stores the profile in the offline cache that the next offline open
        // replays.
        DriverInfoActivity online = start(DriverInfoActivity.class);
        waitFor(() -> "420".equals(text(online.getWindow().getDecorView(), R.id.tv_mali)));
        long requests = profileRequests();
        setNetwork(false);
        DriverInfoActivity offline = start(DriverInfoActivity.class);
        idleFor(10);
        assertProfileShown(offline.getWindow().getDecorView());
        assertEquals(requests, profileRequests());
    }
}
