/*
 * Tests the registration screen against the stub backend. The success path sends an SMS code,
 * fills the form, ticks the agreement, registers and then logs in with the new account. The
 * refusal test covers a missing phone number, an already registered number, an unticked agreement,
 * a short password and wrong codes. fill writes text into an EditText by id. confirmDialog waits
 * for a MaterialDialog with the given text, presses its positive button and checks the flags of
 * the activity it starts. The send button's countdown is checked both while running and after 60
 * seconds of idle time.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prilatec.common.widget.bank.widget.TimeButton1;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistTest extends AppTest {

    static void fill(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void confirmDialog(android.app.Activity a, String content) {
        // Showing state and content are checked together because an older dialog may still be the
        // latest one; matching on the type alone could press the wrong dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && content.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        clickDialog(DialogAction.POSITIVE);
        Intent back = shadowOf(a).peekNextStartedActivity();
        // Comparing the whole flag word means any extra flag on the intent fails this assertion,
        // not just a missing CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    public void newAccountRegistersAndLogsIn() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btn_register).performClick();
        RegistActivity reg = follow(login, RegistActivity.class);
        Button confirm = reg.findViewById(R.id.btn_confirm);
        TimeButton1 send = reg.findViewById(R.id.tbt_cxfs);
        // Confirm stays disabled until the form is complete; filling the code and password and
        // tapping the agreement below enable it.
        assertFalse(confirm.isEnabled());
        fill(reg, R.id.et_phone_num, "13900000009");
        send.performClick();
        waitFor(() -> "校验码已发送到手机".equals(ShadowToast.getTextOfLatestToast()));
        // While the countdown runs, the label shows the remaining seconds and the button cannot be
        // pressed again.
        assertEquals("60S后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        // The code is looked up for the same number the send was made for, so the test never
        // hardcodes it.
        fill(reg, R.id.et_dxhtm, smsCode("13900000009"));
        fill(reg, R.id.et_xgmm, "abc123");
        reg.findViewById(R.id.iv_allow).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        confirmDialog(reg, "注册成功");
        // Advancing 60000 ms, the full countdown shown by the 60S label, restores the initial
        // label and re-enables the button.
        idleFor(60000);
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());

        LoginActivity again = follow(reg, LoginActivity.class);
        fill(again, R.id.et_username, "13900000009");
        fill(again, R.id.et_password, "abc123");
        again.findViewById(R.id.iv_allow).performClick();
        again.findViewById(R.id.btn_login).performClick();
        // Login starts its next activity asynchronously, so the test waits until one is queued
        // before following it.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        follow(again, MainActivity.class);
    }

    @Test
    public void registerChecksAndRefusals() {
        RegistActivity reg = start(RegistActivity.class);
        TimeButton1 send = reg.findViewById(R.id.tbt_cxfs);
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        fill(reg, R.id.et_phone_num, "13800000001");
        send.performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the already-registered refusal, one idle second is enough for the label to show
        // its initial text, so no 60-second countdown was started.
        idleFor(1000);
        assertEquals("发送验证码", send.getText().toString());

        fill(reg, R.id.et_phone_num, "13900000008");
        fill(reg, R.id.et_dxhtm, "123456");
        fill(reg, R.id.et_xgmm, "abc123");
        reg.findViewById(R.id.btn_confirm).performClick();
        // The agreement check runs before the password check: with a valid password and no tick,
        // the agreement toast appears.
        assertEquals("请先勾选我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》", ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.iv_allow).performClick();
        // " 12345 " is seven characters long but is still refused with the at-least-6 toast, so
        // the surrounding spaces are not counted.
        fill(reg, R.id.et_xgmm, " 12345 ");
        reg.findViewById(R.id.btn_confirm).performClick();
        assertEquals("设定至少6位密码", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        // Neither refusal above may reach the server, so the log must hold no Register call.
        assertTrue(backend.log.stream().noneMatch(l -> l.contains(" Register ")));

        fill(reg, R.id.et_xgmm, "abc123");
        reg.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        send.performClick();
        waitFor(() -> "校验码已发送到手机".equals(ShadowToast.getTextOfLatestToast()));
        // Picks a code that differs from the issued one: 111111 if the issued code is 000000,
        // otherwise 000000.
        fill(reg, R.id.et_dxhtm, smsCode("13900000008").equals("000000") ? "111111" : "000000");
        reg.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Failed attempts leave no user record for the number.
        assertNull(backend.find("users", "phone", "13900000008"));
    }
}
