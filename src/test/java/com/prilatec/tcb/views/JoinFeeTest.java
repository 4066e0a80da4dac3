/*
 * Tests JoinFeeActivity, the attached fees of the statement named in the static
 * BalanceDetailActivity.stateId, set before the activity starts. Copies of the first backend
 * attachment make the fees span two pages. The list's adapter adds a header and a footer position,
 * so 10 rows show as 12. The tests cover load more, a failed load more retried, refresh after a
 * removal, and a drag while a refresh is pending. The class runs at h2000dp, and one test uses
 * h480dp so the list is taller than the screen.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Config(qualifiers = "h2000dp")
public class JoinFeeTest extends AppTest {

    private static String row(ListView lv, int position) {
        View v = lv.getAdapter().getView(position, null, lv);
        return cell(v, R.id.tv_attachfeename) + " " + cell(v, R.id.tv_platenum) + " " + cell(v, R.id.tv_operattime)
                + " " + cell(v, R.id.tv_cost);
    }

    private static String cell(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The attached fees of statement CK001 with n copies of its first one added, loaded. */
    private JoinFeeActivity open(int n) {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            // Each clone is added after the originals, and the 8 copies bring the total to 11
            // fees, one more than a page.
            for (int i = 0; i < n; i++) {
                backend.all("statementAttachments").add(backend.all("statementAttachments").getJSONObject(0).clone());
            }
        }
        BalanceDetailActivity.stateId = "CK001";
        JoinFeeActivity j = start(JoinFeeActivity.class);
        settle();
        return j;
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void aRefreshTellsTheListSoAScrollBeforeTheAnswerMeetsNoStaleRow() {
        XListView lv = open(8).findViewById(R.id.lv_write_off_total_cost);
        // At 480dp fewer than 10 positions are visible, so the drag below really scrolls.
        assertTrue(lv.getLastVisiblePosition() < 10);
        CountDownLatch answer = new CountDownLatch(1);
        Backend.Handler real = backend.api.get("GetStatementAttachList");
        // Holds the refresh answer on a latch for up to 10 seconds, so the touch events arrive
        // while the request is in flight.
        backend.api.put("GetStatementAttachList", (user, data) -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return real.handle(user, data);
        });
        try {
            pullToRefresh(lv);
            idleFor(100);
            long t = SystemClock.uptimeMillis();
            // A drag starting at y=300 and moving up in 40-pixel steps to 0 scrolls the list
            // before the refresh answer is applied.
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
            for (int y = 280; y >= 0; y -= 40) {
                lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            }
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
        } finally {
            // The latch is released in finally so the held handler ends even if a touch dispatch
            // throws.
            answer.countDown();
        }
        settle();
        // After the answer the list holds the first page again: 10 rows plus header and footer.
        assertEquals(12, lv.getAdapter().getCount());
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        XListView lv = open(8).findViewById(R.id.lv_write_off_total_cost);
        // Position 11 is the footer, after the header and 10 rows.
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        Backend.Handler real = backend.api.get("GetStatementAttachList");
        // Backend.fail answers the page request with an error, so the count stays 12. The next
        // click with the real handler brings the 11th row, giving 13.
        backend.api.put("GetStatementAttachList", (user, data) -> Backend.fail("系统繁忙"));
        more.performClick();
        idleFor(100);
        settle();
        assertEquals(12, lv.getAdapter().getCount());
        backend.api.put("GetStatementAttachList", real);
        more.performClick();
        idleFor(100);
        settle();
        assertEquals(13, lv.getAdapter().getCount());
    }

    @Test
    public void attachFeesOfTheStatementLoadMoreAndRefresh() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            for (int i = 3; i < 11; i++) {
                JSONObject a = (JSONObject) backend.all("statementAttachments").getJSONObject(0).clone();
                a.put("TruckNo", "粤B1234" + i);
                backend.all("statementAttachments").add(a);
            }
        }
        BalanceDetailActivity.stateId = "CK001";
        JoinFeeActivity j = start(JoinFeeActivity.class);
        settle();
        XListView lv = j.findViewById(R.id.lv_write_off_total_cost);
        // 11 fees of ¥300 give ¥3300.00.
        assertEquals("已收挂靠费明细 ¥3300.00", text(j, R.id.tv_title) + " " + text(j, R.id.tv_je));
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B12340 2026-11-01 10:00 ¥300.00", row(lv, 1));
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        idleFor(100);
        settle();
        assertEquals(13, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B123410 2026-11-01 10:00 ¥300.00", row(lv, 11));
        // The footer hint hides once all 11 fees are loaded.
        assertEquals(View.GONE, more.getVisibility());

        synchronized (backend) {
            backend.all("statementAttachments").remove(0);
        }
        // The list scrolls to the top before the refresh gesture.
        lv.setSelection(0);
        pullToRefresh(lv);
        idleFor(100);
        settle();
        // With the first fee removed, 10 remain, a single page of 12 positions, and the total
        // drops to ¥3000.00.
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B12341 2026-11-02 10:00 ¥300.00", row(lv, 1));
        assertEquals("¥3000.00", text(j, R.id.tv_je));
    }
}
