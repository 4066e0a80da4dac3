/*
 * Tests the bank card screens against the backend's bankCards collection. The list screen loads a
 * card in the background and shows it, or shows the add-card row when there is none. A tap opens
 * the card's detail, and delete, after a confirm dialog, hides the card. Adding goes through a
 * form checked field by field, then an SMS code step. A wrong code is refused and stores nothing,
 * while the right code stores the card and leads back to the list showing it. waitFor covers every
 * network result, because each screen fills its views only when its request answers.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.prilatec.common.widget.bank.activity.AddBankCardActivity;
import com.prilatec.common.widget.bank.activity.BankDetailActivity;
import com.prilatec.common.widget.bank.activity.NewBankCardActivity;
import com.prilatec.common.widget.bank.activity.VerificationCodeActivity;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bank cards: AddBankCardActivity (the personal tab's 收款账号 row), BankDetailActivity, NewBankCardActivity, VerificationCodeActivity. */
public class BankCardsTest extends AppTest {

    /**
     * Reads a TextView's current text as a plain string.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets an EditText's text by view id.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void cardShowsItsDetailAndIsDeleted() {
        loginAs("13800000001", "123456", 1);
        AddBankCardActivity cards = start(AddBankCardActivity.class);
        // The card appears only after the list request answers, so the test waits for the card
        // view to become visible.
        waitFor(() -> cards.findViewById(R.id.rl_bank_content).getVisibility() == View.VISIBLE);
        assertEquals("6222020200112233445", text(cards, R.id.tv_bank_num));
        assertEquals("中国工商银行", text(cards, R.id.tv_bank_name));
        assertEquals(View.GONE, cards.findViewById(R.id.ll_addbackcard).getVisibility());

        cards.findViewById(R.id.rl_bank_content).performClick();
        BankDetailActivity detail = follow(cards, BankDetailActivity.class);
        // The detail fields are filled asynchronously; waiting on the holder name ensures the rest
        // are set before they are read.
        waitFor(() -> "张三".equals(text(detail, R.id.et_car_name)));
        assertEquals("6222020200112233445", text(detail, R.id.et_car_num));
        assertEquals("中国工商银行", text(detail, R.id.tv_bank));
        assertEquals("广东", text(detail, R.id.tv_shing));
        assertEquals("中山", text(detail, R.id.tv_shi));
        assertEquals("中山分行", text(detail, R.id.et_branches_name));

        // Delete is on the list screen and needs the dialog's positive button before the request
        // is sent.
        cards.findViewById(R.id.tv_delete).performClick();
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ll_addbackcard).getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.rl_bank_content).getVisibility());
        // The backend keeps no card after the delete.
        assertTrue(backend.all("bankCards").isEmpty());
    }

    @Test
    public void aCardAddedAfterADeleteShowsOnReturn() {
        loginAs("13800000001", "123456", 1);
        ActivityController<AddBankCardActivity> c = Robolectric.buildActivity(AddBankCardActivity.class).setup();
        AddBankCardActivity cards = c.get();
        waitFor(() -> cards.findViewById(R.id.rl_bank_content).getVisibility() == View.VISIBLE);
        // Keeps the backend's card object so the same card can be put back after it is deleted.
        Object card = backend.all("bankCards").get(0);
        cards.findViewById(R.id.tv_delete).performClick();
        clickDialog(DialogAction.POSITIVE);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));

        synchronized (backend) {
            backend.all("bankCards").add(card);
        }
        // A pause and resume makes the list load again, and it must show the card that was
        // restored.
        c.pause().resume();
        waitFor(() -> cards.findViewById(R.id.rl_bank_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cards.findViewById(R.id.ll_addbackcard).getVisibility());
    }

    @Test
    public void newCardNeedsTheFormAndTheSmsCode() {
        loginAs("13800000002", "123456", 2);
        AddBankCardActivity cards = start(AddBankCardActivity.class);
        // This account has no card, so the list shows the empty toast and the add row.
        waitFor(() -> "暂无银行卡".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ll_addbackcard).getVisibility());
        cards.findViewById(R.id.ll_addbackcard).performClick();
        NewBankCardActivity form = follow(cards, NewBankCardActivity.class);

        // Each entry holds a field id name, the value to type, and the toast expected when next is
        // pressed while that field is still empty. The loop presses first and then fills in, so
        // each check sees only the earlier fields set.
        String[][] steps = {{"et_car_name", "李队长", "请填写持卡人"}, {"et_car_num", "6217000011112222", "请填写卡号"},
                {"et_branches_name", "珠海分行", "请填写网点名称"}, {"et_phone_num", "13800000009", "请填写预留手机号"}};
        for (String[] step : steps) {
            form.findViewById(R.id.btn_next).performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            // Turns the id name from the table into a resource id of the app package.
            type(form, form.getResources().getIdentifier(step[0], "id", form.getPackageName()), step[1]);
        }
        // Bank, province and city are filled last, and only then is the next button expected to be
        // enabled.
        type(form, R.id.et_bank, "中国建设银行");
        type(form, R.id.et_shing, "广东");
        type(form, R.id.et_shi, "珠海");
        assertTrue(form.findViewById(R.id.btn_next).isEnabled());
        form.findViewById(R.id.btn_next).performClick();

        VerificationCodeActivity verify = follow(form, VerificationCodeActivity.class);
        // Confirm stays disabled until the code step has been completed.
        assertFalse(verify.findViewById(R.id.btn_confirm).isEnabled());
        verify.findViewById(R.id.tbt_cxfs).performClick();
        waitFor(() -> "校验码已发送到手机".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read from the backend log of the last SMS sent to the reserved phone number.
        String code = smsCode("13800000009");

        // Picks a code sure to differ from the real one: "111111" if the real code is "000000",
        // else "000000".
        type(verify, R.id.et_dxhtm, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "校验码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code is refused and the collection keeps its single earlier entry.
        assertEquals(1, backend.all("bankCards").size());

        type(verify, R.id.et_dxhtm, code);
        verify.findViewById(R.id.btn_confirm).performClick();
        // The success dialog appears only after the confirm request answers, so the test waits
        // until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialog(DialogAction.POSITIVE);
        // The positive button starts the list screen again, which must show the new card's number
        // and bank.
        AddBankCardActivity back = follow(verify, AddBankCardActivity.class);
        waitFor(() -> back.findViewById(R.id.rl_bank_content).getVisibility() == View.VISIBLE);
        assertEquals("6217000011112222", text(back, R.id.tv_bank_num));
        assertEquals("中国建设银行", text(back, R.id.tv_bank_name));
    }
}
