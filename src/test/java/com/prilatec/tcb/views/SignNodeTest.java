/*
 * Covers signing a transport node from the bill details screen. A tap on node 0 checks network,
 * GPS and location permission in that order, waits for a location fix, uploads SignNode and
 * restamps the row. A failed upload leaves the node unsigned for a retry. If no fix arrives within
 * 15 s, the permission alert appears. A quick second tap asks whether to revoke. The helpers from
 * BillDetailsTest open the detail, read a node row and deliver a fix. pickUp reads the backend's
 * stored node, and signs counts SignNode entries in the request log. Runs with a 2000dp-tall
 * screen qualifier.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.fix;
import static com.prilatec.tcb.views.BillDetailsTest.grantLocation;
import static com.prilatec.tcb.views.BillDetailsTest.node;
import static com.prilatec.tcb.views.BillDetailsTest.openDetail;
import static com.prilatec.tcb.views.BillDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.utils.LogUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h2000dp")
public class SignNodeTest extends AppTest {

    /** Node N01 (提柜) of DC001 in the backend's state. */
    private JSONObject pickUp() {
        // The read is made while holding the backend's monitor, the same lock the other backend
        // reads in these tests take.
        synchronized (backend) {
            // Path: first task, its first item, then entry 0 of NodeList, the node whose code N01
            // the SignNode log check below expects.
            return backend.all("tasks").getJSONObject(0).getJSONArray("item").getJSONObject(0)
                    .getJSONArray("NodeList").getJSONObject(0);
        }
    }

    private static void tap(View v) {
        // Asserting clickability first makes a row without a listener fail here instead of
        // silently doing nothing.
        assertTrue(v.isClickable());
        v.performClick();
    }

    private int signs() {
        // Counts every logged SignNode request, so a test can show that a refused attempt sent
        // none.
        return (int) backend.log.stream().filter(l -> l.contains(" SignNode ")).count();
    }

    /** The message of the latest alert other than the progress dialog, or null. */
    private static String alert() {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is filtered out; otherwise a spinner shown
        // while signing would be read as the message alert.
        return a == null || a instanceof ProgressDialog ? null : shadowOf(a).getMessage().toString();
    }

    @Test
    public void aFixSignsTheNodeAndStampsTheRow() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        BillDetailsActivity d = openDetail("DC001");
        tap(node(d, 0, R.id.tv_node));
        fix();
        waitFor(() -> "签到成功！".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(10);
        assertEquals("已提柜", text(d, 0, R.id.tv_node));
        // The second line holds the sign time shortened to month-day hour:minute, while the stored
        // SignTime below carries the full date and seconds.
        assertTrue(text(d, 0, R.id.tv_content).matches("地址 :盐田港东堆场\n提柜 :\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The upload carries the fix's coordinates and the node code N01.
        assertTrue(backend.log.stream().anyMatch(l -> l.contains(" SignNode ") && l.contains("\"lng\":114.271")
                && l.contains("\"lat\":22.581") && l.contains("\"nodeCode\":\"N01\"")));
        String signed = pickUp().getString("SignTime");
        assertTrue(signed.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        BillDetailsActivity again = openDetail("DC001");
        assertEquals("已提柜", text(again, 0, R.id.tv_node));
        // A freshly opened detail shows the stored SignTime in full, unlike the shortened stamp on
        // the screen that did the signing.
        assertEquals("地址 :盐田港东堆场\n提柜 :" + signed, text(again, 0, R.id.tv_content));
    }

    @Test
    public void checksNetworkThenLocationServicesThenPermission() {
        loginAs("13800000001", "123456", 1);
        BillDetailsActivity d = openDetail("DC001");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Network and GPS both start off, so the first tap must report the network; each is then
        // switched on in turn to expose the next check.
        setNetwork(false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        tap(node(d, 0, R.id.tv_node));
        assertEquals("网络服务未开启！", ShadowToast.getTextOfLatestToast());
        setNetwork(true);
        tap(node(d, 0, R.id.tv_node));
        assertEquals("GPS定位服务未开启！", ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No alert is showing yet because the network and GPS refusals were toasts.
        assertNull(alert());
        tap(node(d, 0, R.id.tv_node));
        assertEquals("当前应用缺少定位权限，请在设置中打开。", alert());
        // A fix delivered while the permission is missing must not lead to an upload, so the sign
        // count stays 0.
        fix();
        settle();
        assertEquals(0, signs());

        grantLocation();
        tap(node(d, 0, R.id.tv_node));
        fix();
        waitFor(() -> "签到成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, signs());
    }

    @Test
    public void aFailedUploadKeepsTheNodeForATapToRetry() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        // The real handler is kept so it can be put back for the retry.
        Backend.Handler server = backend.api.get("SignNode");
        backend.api.put("SignNode", (user, data) -> Backend.fail("系统繁忙"));
        BillDetailsActivity d = openDetail("DC001");
        tap(node(d, 0, R.id.tv_node));
        fix();
        waitFor(() -> "签到失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("提柜", text(d, 0, R.id.tv_node));
        // After the failed upload, SignTime on the server is still empty.
        assertEquals("", pickUp().getString("SignTime"));

        backend.api.put("SignNode", server);
        // Tapping the same row again retries from the start and needs a new fix.
        tap(node(d, 0, R.id.tv_node));
        fix();
        waitFor(() -> "签到成功！".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(10);
        assertEquals("已提柜", text(d, 0, R.id.tv_node));
        assertFalse(pickUp().getString("SignTime").isEmpty());
    }

    @Test
    public void noFixIn15sStopsLocationAndShowsThePermissionDialog() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        BillDetailsActivity d = openDetail("DC001");
        tap(node(d, 0, R.id.tv_node));
        // At 14.9 s there is still no alert; 100 ms later, at the 15 s mark, location gives up and
        // the alert shows.
        idleFor(14900);
        assertNull(alert());
        idleFor(100);
        assertEquals("当前应用缺少定位权限，请在设置中打开。", alert());
        assertTrue(LogUtils.getLogJson().contains("签到定位失败："));
        // A fix that arrives after the timeout is ignored: no upload is made and the row keeps its
        // unsigned label.
        fix();
        settle();
        assertEquals(0, signs());
        assertEquals("提柜", text(d, 0, R.id.tv_node));
    }

    @Test
    public void aDoubleTapAndYesRevokesTheLastSign() {
        loginAs("13800000001", "123456", 1);
        // The node is marked signed on the server before the screen loads, so its row starts in
        // the signed state.
        pickUp().put("SignTime", "2026-12-18 08:00:00");
        BillDetailsActivity d = openDetail("DC001");
        assertEquals("已提柜", text(d, 0, R.id.tv_node));
        // One idle second separates this pair of taps from anything earlier; the first tap alone
        // opens no dialog, only the quick second tap does.
        idleFor(1000);
        tap(node(d, 0, R.id.tv_node));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        tap(node(d, 0, R.id.tv_node));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否撤销签到操作", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        settle();
        // Answering no sends no RevokeNode request.
        assertFalse(backend.log.stream().anyMatch(l -> l.contains(" RevokeNode ")));

        // The server now says the node is unsigned while the row still shows it signed; the revoke
        // is refused with a toast and the row is left unchanged.
        pickUp().put("SignTime", "");
        idleFor(1000);
        tap(node(d, 0, R.id.tv_node));
        tap(node(d, 0, R.id.tv_node));
        clickDialog(DialogAction.POSITIVE);
        settle();
        assertEquals("该节点未签到", ShadowToast.getTextOfLatestToast());
        assertEquals("已提柜", text(d, 0, R.id.tv_node));

        pickUp().put("SignTime", "2026-12-18 08:00:00");
        idleFor(1000);
        tap(node(d, 0, R.id.tv_node));
        tap(node(d, 0, R.id.tv_node));
        clickDialog(DialogAction.POSITIVE);
        settle();
        idleFor(10);
        // With the stamp restored, the revoke succeeds, clears SignTime on the server and returns
        // the row to its unsigned label.
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertEquals("提柜", text(d, 0, R.id.tv_node));
        assertEquals("", pickUp().getString("SignTime"));
    }

    @Test
    public void aRevokeAfterAFailedSignRevokesTheTappedRow() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        JSONObject pickUp;
        synchronized (backend) {
            // This is the pickup node of the second task's first item, the task shown as DC002,
            // signed below so its row 0 can be revoked.
            pickUp = backend.all("tasks").getJSONObject(1).getJSONArray("item").getJSONObject(0)
                    .getJSONArray("NodeList").getJSONObject(0);
        }
        pickUp.put("SignTime", "2026-12-18 08:00:00");
        backend.api.put("SignNode", (user, data) -> Backend.fail("系统繁忙"));
        BillDetailsActivity d = openDetail("DC002");
        // Row 2's sign fails; the revoke that follows on row 0 must target row 0's node N01 rather
        // than the node of the failed sign.
        tap(node(d, 2, R.id.tv_node));
        fix();
        waitFor(() -> "签到失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));

        idleFor(1000);
        tap(node(d, 0, R.id.tv_node));
        tap(node(d, 0, R.id.tv_node));
        clickDialog(DialogAction.POSITIVE);
        settle();
        idleFor(10);
        assertTrue(backend.log.stream().anyMatch(l -> l.contains(" RevokeNode ") && l.contains("\"nodeCode\":\"N01\"")));
        assertEquals("", pickUp.getString("SignTime"));
        assertEquals("提柜", text(d, 0, R.id.tv_node));
    }
}
