package com.prilatec.tcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prilatec.stub.backend.Backend;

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

    // ---- issue 8 helpers ----

    /** Signs phone in (password 123456) as LoginActivity's success path does, with role as the picked role. */
    protected void loginAs(String phone, int role) {
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("user", phone);
        data.put("pwd", "123456");
        data.put("role", role);
        com.alibaba.fastjson.JSONObject answer = backend.api.get("Login").handle(null, data);
        com.prilatec.tcb.auth.UserMgr mgr = com.prilatec.tcb.auth.UserMgr.getInstance();
        mgr.setToken(answer.getJSONObject("data").getString("token"));
        mgr.setUserRole(answer.getJSONObject("data").getIntValue("role"));
        mgr.setSysRole(role);
        mgr.setUserName(phone);
    }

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
}
