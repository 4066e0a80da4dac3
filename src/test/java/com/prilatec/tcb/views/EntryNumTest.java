/*
 * Drives the container and seal number entry screen against the stub backend. open() logs in and
 * stamps a SignTime on the first node of the first task's first dispatch. It then opens that
 * dispatch's detail and follows the tap on its second node into the entry screen, keeping the
 * record, the detail and the launch intent in fields. The tests type numbers through fill(),
 * answer the dialog that dialog() returns, and check the saved record, toasts, the screen's result
 * and what the detail shows once it receives that result. Each direct read or write of the record
 * happens inside synchronized (backend).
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(qualifiers = "h2000dp")
public class EntryNumTest extends AppTest {

    /**
     * The first item of the first task, which these tests treat as DC001. Tests read it to check
     * what was saved and write to it to set up a conflict, always under the backend lock.
     */
    private JSONObject dc001;
    /**
     * The detail that started the entry screen for result; the first test hands the entry screen's
     * result back to it.
     */
    private BillDetailsActivity detail;
    /**
     * Launch intent of the entry screen: it is matched when the result is handed back, and the
     * third test reuses it to build fresh entry screens directly.
     */
    private Intent asked;

    /** DC001 with its pick-up node signed, its detail open and the container row tapped. */
    private EntryNumActivity open() {
        loginAs("13800000001", "123456", 1);
        grantLocation();
        synchronized (backend) {
            dc001 = backend.all("tasks").getJSONObject(0).getJSONArray("item").getJSONObject(0);
            dc001.getJSONArray("NodeList").getJSONObject(0).put("SignTime", "2026-12-18 08:00:00");
        }
        detail = openDetail("DC001");
        // Tapping node row 1 must start the entry screen for result with request code 5; the first
        // test expects the same 5 back as the result code.
        node(detail, 1, R.id.tv_node).performClick();
        assertEquals(5, shadowOf(detail).peekNextStartedActivityForResult().requestCode);
        // peek leaves the started intent queued, so follow() on the next line can still take it.
        asked = shadowOf(detail).peekNextStartedActivityForResult().intent;
        return follow(detail, EntryNumActivity.class);
    }

    /**
     * Types the three numbers and presses confirm; the screen answers with either a validation
     * toast or a confirmation dialog, as the tests check.
     */
    private static void fill(EntryNumActivity e, String cab, String seal, String weight) {
        ((EditText) e.findViewById(R.id.et_cabnum)).setText(cab);
        ((EditText) e.findViewById(R.id.et_sealnum)).setText(seal);
        ((EditText) e.findViewById(R.id.et_weight)).setText(weight);
        e.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * The cast assumes the most recently shown dialog is a MaterialDialog, which holds for every
     * dialog these tests open.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sentNumbersSignTheContainerNodeAndGoBackToTheDetail() {
        EntryNumActivity e = open();
        // The photo icon is tapped only once the screen has filled its private pictureSmallUrl
        // field, read by reflection; the third test shows that without it the tap starts nothing.
        waitFor(() -> ReflectionHelpers.getField(e, "pictureSmallUrl") != null);
        e.findViewById(R.id.img_pz_zg).performClick();
        // The started activity gets the dispatch code as its BILLID extra.
        assertEquals("DC001", shadowOf(e).getNextStartedActivity().getStringExtra("BILLID"));

        ((EditText) e.findViewById(R.id.et_bz)).setText("右侧门");
        // Lower-case input comes back upper-cased in the dialog and in the record, e.g.
        // csqu3054383 becomes CSQU3054383.
        fill(e, "csqu3054383", "sl001", "25.5");
        assertEquals("箱号CSQU3054383，封号SL001,是否确认发送？", dialog().getContentView().getText().toString());
        // In this dialog the negative action is the one that sends; the record checked below shows
        // the save went through.
        clickDialog(DialogAction.NEGATIVE);
        settle();
        fix();
        waitFor(e::isFinishing);
        synchronized (backend) {
            // The remark typed into et_bz is saved as ConSealNoRemark alongside the three numbers.
            assertEquals("CSQU3054383 SL001 25.5 右侧门", dc001.getString("ContainerNo") + " " + dc001.getString("SealNo")
                    + " " + dc001.getString("ContainerWeight") + " " + dc001.getString("ConSealNoRemark"));
            // Sending also gives node index 1 of the record a SignTime.
            assertFalse(dc001.getJSONArray("NodeList").getJSONObject(1).getString("SignTime").isEmpty());
        }
        assertEquals(5, shadowOf(e).getResultCode());
        // Hands the entry screen's result code and result intent to the detail, as the system
        // would when the screen returns.
        shadowOf(detail).receiveResult(asked, 5, shadowOf(e).getResultIntent());
        idleFor(10);
        // The detail's container row then lists the new numbers, and its node label changes.
        assertEquals("柜号 :CSQU3054383\n封号 :SL001", text(detail, 1, R.id.tv_content));
        assertEquals("已报柜", text(detail, 1, R.id.tv_node));
    }

    @Test
    public void checksTheInputsInOrderAndTakesTheServersNumbersOnAConflict() {
        EntryNumActivity e = open();
        // Each row holds cabinet, seal, weight and the expected toast. Row one shows an empty seal
        // is reported before an empty weight or cabinet. Row three shows that 123456789, nine
        // integer digits, is over the eight allowed. Row four shows a ten-character cabinet number
        // fails its check with a toast.
        String[][] steps = {{"", "", "", "封号不能为空！"}, {"", "SL002", "", "柜重不能为空！"},
                {"", "SL002", "123456789", "柜重的整数部分不能大于8位！"}, {"CSQU305438", "SL002", "25", "柜号不符合规则！"}};
        for (String[] s : steps) {
            fill(e, s[0], s[1], s[2]);
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
        }
        // CSQU3054384 differs from the accepted CSQU3054383 only in its last digit, yet it fails
        // the rule, so a dialog offers a forced submit instead of a toast.
        fill(e, "CSQU3054384", "SL002", "25");
        assertEquals("箱号CSQU3054384箱号不符合规则，是否强制提交?", dialog().getContentView().getText().toString());
        clickDialog(DialogAction.POSITIVE);
        settle();
        // Answering positive on that prompt sends nothing: no SaveContainerNoAndSealNo call
        // reaches the backend log.
        assertFalse(backend.log.stream().anyMatch(l -> l.contains("SaveContainerNoAndSealNo")));

        // While logged in as a second user the save fails and the retry toast appears.
        loginAs("13800000002", "123456", 1);
        fill(e, "CSQU3054383", "SL002", "25");
        clickDialog(DialogAction.NEGATIVE);
        settle();
        assertEquals("柜号或封号提交失败，请重试！", ShadowToast.getTextOfLatestToast());

        loginAs("13800000001", "123456", 1);
        // Puts different numbers and a newer SyncTime on the record so that the next send meets a
        // conflict.
        synchronized (backend) {
            dc001.put("ContainerNo", "TGHU0000003");
            dc001.put("SealNo", "SL900");
            dc001.put("ContainerWeight", "24.0");
            dc001.put("SyncTime", "2026-12-18 10:00:00.000");
        }
        fill(e, "CSQU3054383", "SL002", "25");
        clickDialog(DialogAction.NEGATIVE);
        settle();
        // On the conflict the screen shows a notice and loads the server's numbers into the
        // fields.
        assertEquals("柜号和封号已经更新,请确认", dialog().getContentView().getText().toString());
        assertEquals("TGHU0000003 SL900 24.0", ((EditText) e.findViewById(R.id.et_cabnum)).getText() + " "
                + ((EditText) e.findViewById(R.id.et_sealnum)).getText() + " " + ((EditText) e.findViewById(R.id.et_weight)).getText());
        clickDialog(DialogAction.POSITIVE);

        // Sending again now goes through: SyncTime moves past the injected value and the container
        // number is still the server's one.
        e.findViewById(R.id.btn_confirm).performClick();
        clickDialog(DialogAction.NEGATIVE);
        settle();
        synchronized (backend) {
            assertFalse(dc001.getString("SyncTime").startsWith("2026-12-18 10:00"));
            assertEquals("TGHU0000003", dc001.getString("ContainerNo"));
        }
    }

    @Test
    public void thePhotoIconWaitsForThePicturesAndADraftRemarkKeepsItsCommas() {
        // With GetContainerPic failing, no picture URL is ever loaded, so tapping the photo icon
        // starts no activity.
        backend.api.put("GetContainerPic", (user, data) -> Backend.fail("系统繁忙"));
        EntryNumActivity e = open();
        e.findViewById(R.id.img_pz_zg).performClick();
        assertNull(shadowOf(e).getNextStartedActivity());

        // A second screen is filled and destroyed without confirming; a third one built from the
        // same intent comes back with all four fields, including the comma inside the remark.
        ActivityController<EntryNumActivity> c = Robolectric.buildActivity(EntryNumActivity.class, asked).setup();
        ((EditText) c.get().findViewById(R.id.et_cabnum)).setText("CSQU3054383");
        ((EditText) c.get().findViewById(R.id.et_sealnum)).setText("SL001");
        ((EditText) c.get().findViewById(R.id.et_weight)).setText("25");
        ((EditText) c.get().findViewById(R.id.et_bz)).setText("右侧门,封条完好");
        c.pause().stop().destroy();
        EntryNumActivity again = Robolectric.buildActivity(EntryNumActivity.class, asked).setup().get();
        assertEquals("CSQU3054383 SL001 25 右侧门,封条完好", ((EditText) again.findViewById(R.id.et_cabnum)).getText() + " "
                + ((EditText) again.findViewById(R.id.et_sealnum)).getText() + " "
                + ((EditText) again.findViewById(R.id.et_weight)).getText() + " "
                + ((EditText) again.findViewById(R.id.et_bz)).getText());
    }
}
