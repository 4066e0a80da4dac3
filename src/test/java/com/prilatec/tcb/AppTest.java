package com.prilatec.tcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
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

    /** Logs the seed user with this phone in as a driver without the screen, as LoginActivity's success path does. */
    protected void loginDriver(String phone) {
        JSONObject d = new JSONObject();
        d.put("user", phone);
        d.put("pwd", "123456");
        d.put("role", "1");
        UserMgr.getInstance().setToken(backend.api.get("Login").handle(null, d).getJSONObject("data").getString("token"));
        UserMgr.getInstance().setUserRole(1);
        UserMgr.getInstance().setSysRole(1);
        UserMgr.getInstance().setUserName(phone);
    }

    /** Runs the main looper until every request in the app's Volley queue is answered and delivered. */
    protected static void settle() {
        waitFor(() -> {
            int[] pending = {0};
            App.gRequestQueue.cancelAll(r -> ++pending[0] < 0);
            return pending[0] == 0;
        });
    }
}
