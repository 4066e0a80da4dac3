/*
 * Tests of the password reset screen, reusing RegistTest's fill and confirmDialog helpers. The
 * success path starts from the login screen's link, reads the SMS code the stub backend generated,
 * confirms the dialog, and proves that only the new password logs in afterwards. The refusal test
 * covers an unregistered phone, mismatched passwords caught locally, and a wrong code that leaves
 * the stored password unchanged.
 */
package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.RegistTest.confirmDialog;
import static com.prilatec.tcb.views.RegistTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ModifyPwdTest extends AppTest {

    @Test
    public void resetPasswordLogsInWithTheNewOneOnly() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.tv_findPassword).performClick();
        ModifyPwdActivity reset = follow(login, ModifyPwdActivity.class);
        fill(reset, R.id.et_phone_num, "13800000001");
        reset.findViewById(R.id.tbt_cxfs).performClick();
        // The code is requested from the backend asynchronously, so the test waits for the sent
        // toast before reading it back with smsCode.
        waitFor(() -> "校验码已发送到手机".equals(ShadowToast.getTextOfLatestToast()));
        fill(reset, R.id.et_dxhtm, smsCode("13800000001"));
        fill(reset, R.id.et_xgmm, "654321");
        fill(reset, R.id.et_cfmm, "654321");
        reset.findViewById(R.id.btn_confirm).performClick();
        confirmDialog(reset, "修改密码成功");

        LoginActivity again = follow(reset, LoginActivity.class);
        fill(again, R.id.et_username, "13800000001");
        fill(again, R.id.et_password, "123456");
        again.findViewById(R.id.iv_allow).performClick();
        again.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误，请重试!".equals(ShadowToast.getTextOfLatestToast()));
        fill(again, R.id.et_password, "654321");
        again.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        follow(again, MainActivity.class);
    }

    @Test
    public void resetChecksAndRefusals() {
        ModifyPwdActivity reset = start(ModifyPwdActivity.class);
        fill(reset, R.id.et_phone_num, "13900000007");
        reset.findViewById(R.id.tbt_cxfs).performClick();
        waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));

        fill(reset, R.id.et_phone_num, "13800000001");
        fill(reset, R.id.et_dxhtm, "123456");
        fill(reset, R.id.et_xgmm, "654321");
        fill(reset, R.id.et_cfmm, "654322");
        reset.findViewById(R.id.btn_confirm).performClick();
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        // A reset request shows up in the log as " FindPwd ". Finding none proves that the
        // mismatch was caught on the device before any call was made.
        assertTrue(backend.log.stream().noneMatch(l -> l.contains(" FindPwd ")));
        fill(reset, R.id.et_cfmm, "654321");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong code the backend record still holds the old password.
        assertEquals("123456", backend.find("users", "phone", "13800000001").getString("pwd"));
    }
}
