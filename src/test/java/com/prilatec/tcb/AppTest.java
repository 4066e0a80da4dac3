package com.prilatec.tcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.auth.UserMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the screen tests: a fresh backend stand-in per test, reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start().useAsProxy();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper while the app's network threads talk to the backend, until cond holds. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Builds the activity that `from` started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    // ---- issue 3: accounts ----

    /** Logs in without the screen, the way LoginActivity's success path does. */
    protected void loginAs(String phone, String pwd, int sysRole) {
        JSONObject data = new JSONObject();
        data.put("user", phone);
        data.put("pwd", pwd);
        data.put("role", String.valueOf(sysRole));
        JSONObject d = backend.api.get("Login").handle(null, data).getJSONObject("data");
        UserMgr.getInstance().setToken(d.getString("token"));
        UserMgr.getInstance().setUserRole(d.getIntValue("role"));
        UserMgr.getInstance().setSysRole(sysRole);
        UserMgr.getInstance().setUserName(phone);
    }

    /** The last code the backend's SMS gateway stand-in sent to phone. */
    protected String smsCode(String phone) {
        for (int i = backend.log.size() - 1; i >= 0; i--) {
            if (backend.log.get(i).startsWith("[sms] " + phone + " ")) return backend.log.get(i).substring(phone.length() + 7);
        }
        throw new AssertionError("no SMS to " + phone);
    }

    protected static void setNetwork(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until every request in the app's Volley queue is answered and delivered. */
    protected static void settle() {
        waitFor(() -> {
            int[] pending = {0};
            App.gRequestQueue.cancelAll(r -> ++pending[0] < 0);
            return pending[0] == 0;
        });
    }

    /** Taps the list's load-more footer and waits for the delayed request's answer. */
    protected static void loadMore(XListView lv) {
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.xlistview_footer_hint_textview).performClick();
        idleFor(2000);
        settle();
    }

    // ---- issue 8: fleet ----

    /** Clicks a button of the material dialog shown last. */
    protected static void clickDialog(com.afollestad.materialdialogs.DialogAction which) {
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(which).performClick();
    }

    /** Counts the app's Volley requests that finish (answer delivered) from now on. */
    protected static java.util.concurrent.atomic.AtomicInteger countFinishedRequests() {
        java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
        com.prilatec.tcb.app.App.gRequestQueue.addRequestFinishedListener(r -> n.incrementAndGet());
        return n;
    }

    /** Pulls the list's header down far enough and lets go, as a finger does to refresh. */
    protected static void pullToRefresh(android.widget.ListView list) {
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 600, 0));
    }

    // ---- issue 5: fees and photos ----

    /** Puts a small JPEG called name in the pictures folder, picks it in the photo picker `from` started, hands the pick back. */
    protected static void pickPhoto(Activity from, String name) throws java.io.IOException {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, name))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(me.iwf.photopicker.PhotoPickerActivity.class, asked).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        android.widget.ListView list = (android.widget.ListView) root.getChildAt(1);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        android.view.ViewGroup bar = (android.view.ViewGroup) root.getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(from).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // ---- issue 7: statements and fuel ----

    /** The page the pager holds for adapter position i. */
    protected static android.view.View pagerPage(android.view.ViewGroup pager, int i) {
        try {
            java.lang.reflect.Field position = android.support.v4.view.ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (position.getInt(pager.getChildAt(c).getLayoutParams()) == i) return pager.getChildAt(c);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no page " + i);
    }
}
