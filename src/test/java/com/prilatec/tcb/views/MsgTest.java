/*
 * Tests of the message screens. They cover the fleet and system tabs, the detail screen, read
 * marks kept in each backend message's readBy array, a refused request, and replay of earlier
 * replies while offline. The text helpers read TextViews from a view or an activity. loaded waits
 * until the adapter has rows and then asks Robolectric to create the row views, so getChildAt
 * returns real rows.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.auth.UserMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MsgTest extends AppTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static ListView loaded(MsgActivity msg) {
        ListView lv = msg.findViewById(R.id.lv_msg);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        // Robolectric does not lay out the list on its own, so without this call getChildAt would
        // find no rows.
        shadowOf(lv).populateItems();
        return lv;
    }

    /**
     * Checks whether the user id is in the message's readBy array, reading under the backend's
     * lock.
     */
    private boolean readBy(String id, int user) {
        synchronized (backend) {
            return backend.find("messages", "Id", id).getJSONArray("readBy").contains(user);
        }
    }

    @Test
    public void homeOpensFleetAndSystemMessagesAndOneMessageIsThenRead() {
        loginAs("13800000001", "123456", 1);
        MainActivity main = start(MainActivity.class);
        idleFor(10);
        main.getSupportFragmentManager().findFragmentByTag("MainMenuFragment").getView()
                .findViewById(R.id.rl_righttop).performClick();
        MsgActivity msg = follow(main, MsgActivity.class);
        assertEquals("消息", text(msg, R.id.tv_title));
        ListView lv = loaded(msg);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getChildAt(0);
        assertEquals("顺达车队", text(row, R.id.tv_msg_title));
        assertEquals("明早7点到外高桥提箱", text(row, R.id.tv_msg_content));
        assertEquals("2026-12-01 18:30:00", text(row, R.id.tv_msg_time));

        msg.findViewById(R.id.tv_msg_sys).performClick();
        lv = loaded(msg);
        // The chosen tab is drawn in rgb(2,160,251) and the other tab in black.
        assertEquals(Color.rgb(2, 160, 251), ((TextView) msg.findViewById(R.id.tv_msg_sys)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) msg.findViewById(R.id.tv_msg_team)).getCurrentTextColor());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("系统维护通知", text(lv.getChildAt(0), R.id.tv_msg_content));

        lv.getChildAt(0).performClick();
        MsgDetailActivity detail = follow(msg, MsgDetailActivity.class);
        assertEquals("系统维护通知", text(detail, R.id.tv_title));
        waitFor(() -> !text(detail, R.id.tv_msg_content).isEmpty());
        assertEquals("12月5日0点至2点系统维护，期间暂停服务。", text(detail, R.id.tv_msg_content));
        assertEquals("系统维护通知", text(detail, R.id.tv_msg_title));
        assertEquals("2026-12-02 09:00:00", text(detail, R.id.tv_msg_time));
        assertTrue(readBy("3", 1));
        // Opening message 3 marks it read for user 1 only, and leaves message 1 and other users
        // untouched.
        assertTrue(!readBy("3", 2) && !readBy("1", 1));
    }

    @Test
    public void tabSwitchKeepsTheListConsistentAndShowsOnlyTheLastTab() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Adds twelve fleet messages, ids 10 to 21, for user 1, so the fleet tab holds 13 rows
            // together with the seeded one.
            for (int i = 10; i < 22; i++) {
                backend.all("messages").add(com.alibaba.fastjson.JSONObject.parseObject("{\"Id\":\"" + i
                        + "\",\"type\":0,\"userId\":1,\"Company\":\"顺达车队\",\"Title\":\"通知" + i + "\",\"readBy\":[]}"));
            }
        }
        MsgActivity msg = start(MsgActivity.class);
        ListView lv = loaded(msg);
        // A fixed 320 by 400 layout gives the list a real height, so scrollListBy actually moves
        // it.
        lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 320, 400);
        // The rows are scrolled before the other tab's answer arrives.
        msg.findViewById(R.id.tv_msg_sys).performClick();
        lv.scrollListBy(300);
        // Back to the first tab before that answer arrives.
        msg.findViewById(R.id.tv_msg_team).performClick();
        settle();
        // After the switches settle, the list holds the fleet tab's 13 rows, starting with the
        // seeded message, and nothing from the system reply that arrived in between.
        assertEquals(13, lv.getAdapter().getCount());
        shadowOf(lv).populateItems();
        assertEquals("明早7点到外高桥提箱", text(lv.getChildAt(0), R.id.tv_msg_content));
    }

    @Test
    public void refusalIsToastedAndAnEarlierListIsReplayedOffline() {
        loginAs("13800000002", "123456", 2);
        String token = UserMgr.getInstance().getToken();
        // An empty token makes the backend refuse the request. The refusal is toasted and the list
        // stays empty.
        UserMgr.getInstance().setToken("");
        MsgActivity msg = start(MsgActivity.class);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) msg.findViewById(R.id.lv_msg)).getAdapter().getCount());

        UserMgr.getInstance().setToken(token);
        MsgActivity online = start(MsgActivity.class);
        ListView lv = loaded(online);
        assertEquals("车队月度结算已出", text(lv.getChildAt(0), R.id.tv_msg_content));
        lv.getChildAt(0).performClick();
        follow(online, MsgDetailActivity.class);
        // Opening the detail online marks message 2 as read for user 2. That is the reply the
        // offline run below must replay.
        waitFor(() -> readBy("2", 2));

        // With the network off, both the list and the detail text must still come from the earlier
        // online replies.
        setNetwork(false);
        MsgActivity offline = start(MsgActivity.class);
        lv = loaded(offline);
        assertEquals("车队月度结算已出", text(lv.getChildAt(0), R.id.tv_msg_content));
        lv.getChildAt(0).performClick();
        MsgDetailActivity detail = follow(offline, MsgDetailActivity.class);
        idleFor(10);
        assertEquals("11月结算单已生成，请核对。", text(detail, R.id.tv_msg_content));
    }
}
