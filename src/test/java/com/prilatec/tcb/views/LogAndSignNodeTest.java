/*
 * Tests the upload of queued logs and the storing of sign nodes, both started from MainActivity.
 * After login the queued logs reach the backend's "logs" collection, the queue empties and
 * PersistMgr.isFirstLogin() turns true. When the backend refuses for a missing token, the queue
 * stays and the flag stays false until a later start succeeds. Sign nodes of the driver's tasks
 * are requested once five minutes have passed and stored in SignNodeDao, looked up by keys such as
 * "DC001|N05".
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.PersistMgr;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.SignNode;
import com.prilatec.tcb.database.SignNodeDao;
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
        // The lock keeps the scan of the backend log list from running while the backend changes
        // it.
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
        // Upload is finished when the queue is empty and the flag has turned.
        waitFor(() -> LogUtils.isLogEmpty() && PersistMgr.isFirstLogin());
        assertTrue(logged(1, "品牌:"));
        assertTrue(logged(2, "登录："));
    }

    @Test
    public void refusedLogsStayForTheNextStart() {
        loginAs("13800000001", "123456", 1);
        String token = UserMgr.getInstance().getToken();
        // An empty token makes the backend refuse, and the wait below counts two refusals before
        // the queue is checked.
        UserMgr.getInstance().setToken("");
        start(MainActivity.class);
        waitFor(() -> backend.log.stream().filter(l -> l.contains("请先登录")).count() == 2);
        // The short idle lets any handling of the refusals run, so the kept queue is not read too
        // early.
        idleFor(100);
        assertFalse(LogUtils.isLogEmpty());
        assertFalse(PersistMgr.isFirstLogin());

        UserMgr.getInstance().setToken(token);
        start(MainActivity.class);
        // With the token back, a new start sends the queued logs and sets the flag.
        waitFor(() -> LogUtils.isLogEmpty() && PersistMgr.isFirstLogin());
        assertTrue(logged(1, "品牌:"));
    }

    @Test
    public void fiveMinutesInTheUnsignedEnterAndLeaveNodesOfMyTasksAreStored() {
        // Both process-wide: the flag and the database of the first test's application.
        MainActivity.hasLoadSignNode = false;
        SignNodeDao dao = DBManager.getInstance().daoSession.getSignNodeDao();
        dao.deleteAll();
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Before the main screen loads, the first node of task T1's first item gets a sign
            // time.
            backend.find("tasks", "TaskId", "T1").getJSONArray("item").getJSONObject(0).getJSONArray("NodeList")
                    .getJSONObject(0).put("SignTime", "2026-12-18 08:00:00");
        }
        start(MainActivity.class);
        idleFor(5 * 60 * 1000 - 100);
        // 100 ms before five minutes no GetDispatchForService request has been sent, and after the
        // last 100 ms the nodes arrive.
        assertFalse(backend.log.stream().anyMatch(l -> l.contains("GetDispatchForService")));
        idleFor(100);
        waitFor(() -> dao.count() == 5);
        assertTrue(MainActivity.hasLoadSignNode);
        SignNode n = dao.load("DC001|N05");
        assertEquals(1, (int) n.getNodeType());
        assertEquals("0", n.getAction());
        // Stored coordinates are the mean of three points, e.g. x = (114.2801 + 114.2821 +
        // 114.2821) / 3 ≈ 114.28143 and y ≈ 22.57577.
        assertEquals((114.2801 + 114.2821 + 114.2821) / 3, n.getRgnX(), 1e-4);
        assertEquals((22.5751 + 22.5751 + 22.5771) / 3, n.getRgnY(), 1e-4);
        // This unsigned node has an empty sign time and has not been entered.
        assertEquals("", n.getSignTime());
        assertFalse(n.getHasEnter());
        for (String code : new String[]{"DC002|N01", "DC002|N05", "DC003|N01", "DC003|N05"}) {
            assertEquals(code, dao.load(code).getNodeCode());
        }
    }
}
