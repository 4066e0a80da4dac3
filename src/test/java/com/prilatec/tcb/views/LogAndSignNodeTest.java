package com.prilatec.tcb.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.PersistMgr;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.utils.LogUtils;

import org.junit.Before;
import org.junit.Test;

public class LogAndSignNodeTest extends AppTest {

    @Before
    public void noLogsYet() {
        // The log queue is process-wide.
        LogUtils.clearLog();
    }

    private boolean logged(int type, String start) {
        synchronized (backend) {
            for (Object o : backend.all("logs")) {
                JSONObject l = (JSONObject) o;
                if (l.getIntValue("type") == type && l.getString("content").startsWith(start) && l.getIntValue("userId") == 1)
                    return true;
            }
            return false;
        }
    }

    @Test
    public void firstLoginSendsTheSystemAndLoginLogsThenClearsThem() {
        LoginActivity login = LoginTest.fillLogin("13800000001", "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        follow(login, MainActivity.class);
        waitFor(() -> LogUtils.isLogEmpty() && PersistMgr.isFirstLogin());
        assertTrue(logged(1, "品牌:"));
        assertTrue(logged(2, "登录："));
    }

    @Test
    public void refusedLogsStayForTheNextStart() {
        loginAs("13800000001", "123456", 1);
        String token = UserMgr.getInstance().getToken();
        UserMgr.getInstance().setToken("");
        start(MainActivity.class);
        waitFor(() -> backend.log.stream().filter(l -> l.contains("请先登录")).count() == 2);
        idleFor(100);
        assertFalse(LogUtils.isLogEmpty());
        assertFalse(PersistMgr.isFirstLogin());

        UserMgr.getInstance().setToken(token);
        start(MainActivity.class);
        waitFor(() -> LogUtils.isLogEmpty() && PersistMgr.isFirstLogin());
        assertTrue(logged(1, "品牌:"));
    }
}
