/*
 * Robolectric tests that drive the login screen through its widgets against the stub backend
 * shared through AppTest. They cover launcher routing, accepted and refused logins, the order of
 * the local checks, how the chosen role is kept, the remembered-account history in the "username"
 * preferences, and the pruning of old offline cache rows. fillLogin prepares a screen with the
 * agreement ticked and the driver role chosen. Each test then clicks the login button and polls
 * with waitFor, because the backend reply arrives asynchronously, until an activity has been
 * started or a toast has appeared.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.database.OfflineCachingDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

public class LoginTest extends AppTest {

    @Test
    public void launcherEndsOnLoginActivity() throws Exception {
        // The intent is limited to the app's own package, so only the app's launcher entries
        // resolve, and exactly one is required.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        // The resolved name is loaded as a class, so whichever activity the manifest marks as the
        // launcher is built and set up, and it must hand over to LoginActivity and finish itself.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(cls, launch).setup().get();
        follow(launcher, LoginActivity.class);
        assertTrue(launcher.isFinishing());
    }

    /**
     * Builds a login screen ready to submit: both fields filled, agreement ticked and driver role
     * picked. Callers that want the fleet role click rb_fleet afterwards.
     */
    static LoginActivity fillLogin(String phone, String pwd) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(pwd);
        // Without this tick the login button stops at the agreement reminder, as
        // checksRunInTheirOrderBeforeAnyRequest shows.
        login.findViewById(R.id.iv_allow).performClick();
        login.findViewById(R.id.rb_driver).performClick();
        return login;
    }

    @Test
    public void seededDriverLogsInToMainActivityWithThreeTabs() {
        LoginActivity login = fillLogin("13800000001", "123456");
        login.findViewById(R.id.btn_login).performClick();
        // peekNextStartedActivity leaves the intent in place, so follow can still pick it up.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(UserMgr.getInstance().getToken().isEmpty());
        // A system role of 1 goes with the driver radio button chosen in fillLogin.
        assertEquals(1, UserMgr.getInstance().getSysRole());
        assertNotNull(main.findViewById(R.id.button_state1));
        assertNotNull(main.findViewById(R.id.button_state2));
        assertNotNull(main.findViewById(R.id.button_state3));
        // Gives the fragment transactions time to run before their visibility is checked.
        idleFor(100);
        android.support.v4.app.Fragment home = main.getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
        assertTrue(home.isVisible());
        main.findViewById(R.id.button_state3).performClick();
        idleFor(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PersonalInfoFragment").isVisible());
        // The third tab hides the home fragment rather than removing it, so it can still be looked
        // up by its tag.
        assertTrue(home.isHidden());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithErrorToast() {
        LoginActivity login = fillLogin("13800000001", "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误，请重试!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The password field is emptied after a refusal.
        assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void checksRunInTheirOrderBeforeAnyRequest() {
        LoginActivity login = start(LoginActivity.class);
        EditText phone = login.findViewById(R.id.et_username);
        EditText pwd = login.findViewById(R.id.et_password);
        phone.setText("1380000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请先勾选我已阅读并同意《用户服务协议》、《隐私政策》及《第三方信息共享清单》", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.iv_allow).performClick();
        setNetwork(false);
        login.findViewById(R.id.btn_login).performClick();
        idleFor(10);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请检查网络是否连接！", ShadowToast.getTextOfLatestToast());
        setNetwork(true);
        // Two spaces count as empty, so the password is trimmed before it is checked.
        pwd.setText("  ");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        // An empty backend log proves that none of the four refused clicks sent a request.
        assertTrue(backend.log.isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void fleetOwnerKeepsTheChosenRoleAndLoginTime() {
        LoginActivity login = fillLogin("13800000002", "123456");
        login.findViewById(R.id.rb_fleet).performClick();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        follow(login, MainActivity.class);
        assertEquals(2, UserMgr.getInstance().getUserRole());
        assertEquals(2, UserMgr.getInstance().getSysRole());
        assertTrue(App.isLoging);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", 0).getLong("tm_login", 0) > 0);

        // With fillLogin's default driver role, the same fleet account logs in with system role 1.
        LoginActivity asDriver = fillLogin("13800000002", "123456");
        asDriver.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(asDriver).getNextStartedActivity() != null);
        assertEquals(2, UserMgr.getInstance().getUserRole());
        assertEquals(1, UserMgr.getInstance().getSysRole());

        // A driver-only account chosen as fleet is refused with the same toast as a wrong
        // password.
        LoginActivity driverAsFleet = fillLogin("13800000001", "123456");
        driverAsFleet.findViewById(R.id.rb_fleet).performClick();
        driverAsFleet.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误，请重试!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(driverAsFleet).getNextStartedActivity());
    }

    @Test
    public void remembersFourAccountsNewestLastWithOrWithoutPassword() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("username", 0);
        prefs.edit().putString("username0", "13900000001,111111").putString("username1", "13800000001,123456")
                .putString("username2", "13900000003").putString("username3", "13900000004,444444").commit();
        LoginActivity login = start(LoginActivity.class);
        EditText phone = login.findViewById(R.id.et_username);
        EditText pwd = login.findViewById(R.id.et_password);
        assertEquals("13900000004", phone.getText().toString());
        assertEquals("444444", pwd.getText().toString());

        String[] rows = {"13900000004", "13900000003", "13800000001", "13900000001"};
        ListView list = openHistory(login);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // Row 1 is 13900000003, which was stored without a password, so the password field is
        // cleared.
        list.performItemClick(null, 1, 0);
        assertEquals("13900000003", phone.getText().toString());
        assertEquals("", pwd.getText().toString());
        list = openHistory(login);
        list.performItemClick(null, 2, 0);
        assertEquals("13800000001", phone.getText().toString());
        assertEquals("123456", pwd.getText().toString());
        login.findViewById(R.id.iv_allow).performClick();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        // Logging in with an account that is already stored moves it to slot 3. The later entries
        // shift down one slot, and slot 0 is unchanged.
        assertEquals("13800000001,123456", prefs.getString("username3", null));
        assertEquals("13900000001,111111", prefs.getString("username0", null));

        LoginActivity next = fillLogin("13800000002", "123456");
        // Clicking the remember-password box here makes this account be stored without its
        // password.
        next.findViewById(R.id.cb_rPassword).performClick();
        next.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(next).getNextStartedActivity() != null);
        // A fifth account drops the oldest entry. The slots become 13900000003, 13900000004,
        // "13800000001,123456", then 13800000002.
        assertEquals("13900000003", prefs.getString("username0", null));
        assertEquals("13800000001,123456", prefs.getString("username2", null));
        assertEquals("13800000002", prefs.getString("username3", null));

        LoginActivity last = start(LoginActivity.class);
        EditText lastPwd = last.findViewById(R.id.et_password);
        assertEquals("13800000002", ((EditText) last.findViewById(R.id.et_username)).getText().toString());
        assertEquals("", lastPwd.getText().toString());
        lastPwd.setText("x");
        ((EditText) last.findViewById(R.id.et_username)).setText("");
        // Clearing the phone number also clears the password field.
        assertEquals("", lastPwd.getText().toString());
    }

    /**
     * Opens the account popup, whose content view is the history ListView. It is reopened before
     * each pick.
     */
    private static ListView openHistory(LoginActivity login) {
        login.findViewById(R.id.iv_showNum).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    @Test
    public void loginScreenDropsOnlyCachedRepliesOverAWeekOld() {
        OfflineCachingDao dao = DBManager.getInstance().daoSession.getOfflineCachingDao();
        dao.deleteAll();
        dao.insert(new OfflineCaching(null, "today", "{}", new Date()));
        dao.insert(new OfflineCaching(null, "eightDaysAgo", "{}", new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)));
        start(LoginActivity.class);
        assertEquals(1, DBManager.getOCList("today").size());
        assertEquals(0, DBManager.getOCList("eightDaysAgo").size());
    }
}
