package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.views.fragment.MainMenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginTest extends AppTest {

    @Test
    public void launcherEndsOnLoginActivity() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(cls, launch).setup().get();
        follow(launcher, LoginActivity.class);
        assertTrue(launcher.isFinishing());
    }

    static LoginActivity fillLogin(String phone, String pwd) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(pwd);
        login.findViewById(R.id.iv_allow).performClick();
        login.findViewById(R.id.rb_driver).performClick();
        return login;
    }

    @Test
    public void seededDriverLogsInToMainActivityWithThreeTabs() {
        LoginActivity login = fillLogin("13800000001", "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(UserMgr.getInstance().getToken().isEmpty());
        assertEquals(1, UserMgr.getInstance().getSysRole());
        assertNotNull(main.findViewById(R.id.button_state1));
        assertNotNull(main.findViewById(R.id.button_state2));
        assertNotNull(main.findViewById(R.id.button_state3));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MainMenuFragment") instanceof MainMenuFragment
                || main.getSupportFragmentManager().getFragments().get(0) instanceof MainMenuFragment);
    }

    @Test
    public void wrongPasswordStaysOnLoginWithErrorToast() {
        LoginActivity login = fillLogin("13800000001", "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误，请重试!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
    }
}
