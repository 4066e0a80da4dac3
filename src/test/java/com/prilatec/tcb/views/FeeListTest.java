/*
 * Tests the fee list screen in three launch forms: from a dispatch detail, with TYPE 2 as the
 * confirmation list opens it, and with TYPE 1 and a CheckNo as a statement. open() builds the
 * screen from an intent and lets it load, row() and cell() read a list row as text, dispatch()
 * fetches a live backend record, and dialogText() reads the latest dialog. The tests cover listing
 * and totals, confirming and returning fees with their effect on FeeState, refusal when the state
 * changed meanwhile, and read-only statement totals.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.openDetail;
import static com.prilatec.tcb.views.BillDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h2000dp")
public class FeeListTest extends AppTest {

    /**
     * Static so FeeInputTest can reuse it; settle and idleFor run after setup so the fees are
     * listed before the caller reads them.
     */
    static FeeListActivity open(Intent intent) {
        FeeListActivity f = Robolectric.buildActivity(FeeListActivity.class, intent).setup().get();
        settle();
        idleFor(10);
        return f;
    }

    /** Fee name, amount and status label of row i. */
    static String row(FeeListActivity f, int i) {
        // getChildAt only sees laid-out children, so i counts from the first visible row.
        View v = ((ListView) f.findViewById(R.id.lv_fee)).getChildAt(i);
        View status = v.findViewById(R.id.tv_feestatus);
        // The status is appended only when its label is visible, e.g. a received fee reads name,
        // amount and status, while an open one reads name and amount only.
        return cell(v, R.id.tv_feetype) + " " + cell(v, R.id.tv_feecost)
                + (status.getVisibility() == View.VISIBLE ? " " + cell(v, R.id.tv_feestatus) : "");
    }

    static String cell(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the live backend object, so changes made through it reach what the server serves.
     */
    private JSONObject dispatch(int task, int item) {
        synchronized (backend) {
            return backend.all("tasks").getJSONObject(task).getJSONArray("item").getJSONObject(item);
        }
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void sentFeesAreListedSummedHandedToTheDetailAndConfirmed() {
        loginAs("13800000001", "123456", 1);
        BillDetailsActivity d = openDetail("DC001");
        // A fee added after the detail opened: the detail shows the total the list hands back.
        dispatch(0, 0).getJSONArray("Fees").add(JSONObject.parseObject("{\"Id\":\"FE9\",\"FeeId\":\"F04\",\"FeeName\":\"加班费\","
                + "\"Money\":\"100.00\",\"WriteoffMoney\":\"0\",\"ImageUrl\":\"\",\"SmallImageUrl\":\"\"}"));
        d.findViewById(R.id.tv_feeinput).performClick();
        Intent asked = shadowOf(d).peekNextStartedActivityForResult().intent;
        // The detail starts the list for result with request code 0, and the list is built from
        // that same intent.
        assertEquals(0, shadowOf(d).peekNextStartedActivityForResult().requestCode);
        FeeListActivity f = open(shadowOf(d).getNextStartedActivity());
        assertEquals("记账", text(f, R.id.tv_title));
        // Amounts use thousands separators, and the total 1,280.50 is 1,150.00 plus 30.50 plus the
        // 100.00 fee added above.
        assertEquals("过路费 1,150.00", row(f, 0));
        assertEquals("停车费 30.50 已收款", row(f, 1));
        assertEquals("总计:￥1,280.50", text(f, R.id.tv_feesum));
        assertEquals(View.VISIBLE, f.findViewById(R.id.ll_operator).getVisibility());
        // The operator bar is shown here while adding a fee is disabled.
        assertFalse(f.findViewById(R.id.btn_addfee).isEnabled());

        f.findViewById(R.id.btn_confirmfee).performClick();
        assertEquals("确认费用后将不能修改，确认提交吗？", dialogText());
        clickDialog(DialogAction.POSITIVE);
        settle();
        // Confirming sets FeeState to 2 and hides the operator bar.
        assertEquals(2, dispatch(0, 0).getIntValue("FeeState"));
        assertEquals(View.GONE, f.findViewById(R.id.ll_operator).getVisibility());

        f.findViewById(R.id.iv_lefttop).performClick();
        assertTrue(f.isFinishing());
        // Backing out finishes the list, and its result intent carries the total that the detail
        // then shows on its fee label.
        shadowOf(d).receiveResult(asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        idleFor(10);
        assertEquals("￥1,280.50", text(d, R.id.tv_feeinput));
    }

    @Test
    public void returnedFeesOpenAgainAndStaleStatesAreRefused() {
        loginAs("13800000001", "123456", 1);
        FeeListActivity f = open(new Intent().putExtra("DispCode", "DC001").putExtra("TYPE", 2));
        assertEquals("费用明细 任务详情", text(f, R.id.tv_title) + " " + text(f, R.id.tv_righttop));
        // The log size taken before the cancelled return shows that the negative answer sends no
        // request.
        int log = backend.log.size();
        f.findViewById(R.id.btn_returnfee).performClick();
        assertEquals("确定要退返费用吗？", dialogText());
        clickDialog(DialogAction.NEGATIVE);
        settle();
        assertEquals(log, backend.log.size());

        f.findViewById(R.id.btn_returnfee).performClick();
        clickDialog(DialogAction.POSITIVE);
        settle();
        idleFor(10);
        // Returning resets FeeState to 0, sets result code 10 and enables adding again.
        assertEquals(0, dispatch(0, 0).getIntValue("FeeState"));
        assertEquals(10, shadowOf(f).getResultCode());
        assertEquals(View.GONE, f.findViewById(R.id.ll_operator).getVisibility());
        assertTrue(f.findViewById(R.id.btn_addfee).isEnabled());
        ((ListView) f.findViewById(R.id.lv_fee)).getChildAt(1).performClick();
        assertEquals("此费用不可编辑", ShadowToast.getTextOfLatestToast());
        ((ListView) f.findViewById(R.id.lv_fee)).getChildAt(0).performClick();
        assertEquals(FeeInputActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());

        synchronized (backend) {
            // The second screen opens while FeeState is 1, then the backend moves it to 2, so its
            // confirm is rejected with the state-changed toast.
            dispatch(0, 0).put("FeeState", 1);
        }
        FeeListActivity g = open(new Intent().putExtra("DispCode", "DC001").putExtra("TYPE", 2));
        synchronized (backend) {
            dispatch(0, 0).put("FeeState", 2);
        }
        g.findViewById(R.id.btn_confirmfee).performClick();
        clickDialog(DialogAction.POSITIVE);
        settle();
        assertEquals("费用状态已变更", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statementModeShowsTheTotalsReadOnly() {
        loginAs("13800000001", "123456", 1);
        // TYPE 1 with a CheckNo opens the statement view, which hides the add button.
        FeeListActivity f = open(new Intent().putExtra("DispCode", "DC003").putExtra("CheckNo", "CK003").putExtra("TYPE", 1));
        assertEquals("账单详情", text(f, R.id.tv_title));
        assertEquals(View.GONE, f.findViewById(R.id.btn_addfee).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.ll_fee).getVisibility());
        // tv_feenum stacks three amounts, one per line: 200.00, 80.00 and 120.00, where the last
        // is the first minus the second.
        assertEquals("￥200.00\n￥80.00\n￥120.00", text(f, R.id.tv_feenum));
        // A partly collected fee shows the collected part in brackets and a partial status.
        assertEquals("加班费 200.00(已收80.00) 部分收款", row(f, 0));
        ((ListView) f.findViewById(R.id.lv_fee)).getChildAt(0).performClick();
        assertEquals(null, shadowOf(f).getNextStartedActivity());
    }
}
