/*
 * Tests the update check in elUpdate in three cases: a MainActivity launch, a return from the
 * background, and one elUpdate object checked or downloading more than once. Before each test,
 * App's started-activity counter is reset by reflection, the background flag is cleared and the
 * user signs in. Each test then sets the version record the backend serves. checked waits until a
 * new dialog replaces the given one or elUpdate.updateQuit is set. Downloads are read back from
 * the DownloadManager shadow through the id elUpdate stores, and each test sets the status of any
 * download it started so its progress dialog closes.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prilatec.common.update.elUpdate;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.utils.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class UpdateTest extends AppTest {

    @Before
    public void inForeground() throws Exception {
        // App counts started activities in a static; earlier tests never stopped theirs.
        java.lang.reflect.Field count = App.class.getDeclaredField("startedActivityCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // Starts each test with the app marked as in the foreground.
        SysUtils.isRunningBackground = false;
        loginAs("13800000001", "123456", 1);
    }

    private void serve(int version, String intro) {
        synchronized (backend) {
            // fluentPut returns the record itself, so Version and Intro both land on the same
            // versions entry.
            backend.find("versions", "platform", "TuoCheBao").fluentPut("Version", version).put("Intro", intro);
        }
    }

    /** Waits for the check to end: the update dialog, or the no-update path (updateQuit). */
    private static MaterialDialog checked(Dialog before) {
        // Passing the dialog shown before lets the wait tell a new dialog from an old one;
        // updateQuit ends the wait when no dialog comes.
        waitFor(() -> elUpdate.updateQuit || ShadowDialog.getLatestDialog() != before);
        idleFor(10);
        Dialog d = ShadowDialog.getLatestDialog();
        // Null means no new dialog appeared, which the tests read as no update offered.
        return d == before ? null : (MaterialDialog) d;
    }

    @Test
    public void launchOffersANewerVersionAndDownloadsIt() {
        // A full launch before any newer version is served must offer nothing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(null, checked(null));

        serve(2, "新增消息提醒");
        MainActivity main = start(MainActivity.class);
        MaterialDialog ask = checked(null);
        assertEquals("版本更新", ask.getTitleView().getText().toString());
        assertEquals("新增消息提醒", ask.getContentView().getText().toString());
        assertEquals("以后再说", ask.getActionButton(DialogAction.NEGATIVE).getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting closes the question and opens the progress dialog read next.
        assertFalse(ask.isShowing());
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("版本升级", progress.getTitleView().getText().toString());

        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // elUpdate stores the download id under DOWNLOAD_ID; getLong reads it back to find the
        // request.
        DownloadManager.Request r = shadowOf(dm).getRequest(elUpdate.getLong(main, elUpdate.DOWNLOAD_ID));
        assertEquals("http://files.example/apk/tcb.apk", shadowOf(r).getUri().toString());
        assertEquals(main.getString(R.string.app_name) + "版本升级", shadowOf(r).getTitle().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(r).getMimeType().toString());
        // A failed download ends the polling, which later tests' downloads would otherwise meet.
        shadowOf(r).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void returningFromBackgroundAsksOncePerServedVersion() {
        serve(2, "新增消息提醒");
        ActivityController<MsgActivity> c = Robolectric.buildActivity(MsgActivity.class).setup();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The ActivityManager shadow now reports no running processes, the state in which stopping
        // the activity counts as leaving the foreground.
        shadowOf(am).setProcesses(Collections.emptyList());
        idleFor(10);
        // The dialog shown now is the baseline, so checked reports only dialogs raised by the
        // return.
        Dialog progress = ShadowDialog.getLatestDialog();

        c.pause().stop().restart().start().resume();
        MaterialDialog ask = checked(progress);
        assertEquals("版本更新", ask.getTitleView().getText().toString());
        assertEquals("新增消息提醒", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(ask.isShowing());

        c.pause().stop().restart().start().resume();
        // A version declined once is not offered again on the next return.
        assertEquals(null, checked(ask));

        // Version 3 is newer, so it is offered, and its dialog has no decline button.
        serve(3, "必须升级：旧版本停用");
        c.pause().stop().restart().start().resume();
        MaterialDialog must = checked(ask);
        assertEquals("必须升级：旧版本停用", must.getContentView().getText().toString());
        assertEquals(View.GONE, must.getActionButton(DialogAction.NEGATIVE).getVisibility());
    }

    // ---- issue 18: one update object checked and downloading more than once ----

    /** Checks on update, takes the offered download and returns its progress dialog. */
    private static MaterialDialog download(elUpdate update) {
        update.checkUpdateInfo(true, false);
        // The latest dialog before the check is the baseline for the wait.
        MaterialDialog ask = checked(ShadowDialog.getLatestDialog());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The download manager's entry for the download update started last. */
    private static ShadowDownloadManager.ShadowRequest lastDownload(Context c) {
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the id stored last, so after a second download this is the newer request.
        return shadowOf(shadowOf(dm).getRequest(elUpdate.getLong(c, elUpdate.DOWNLOAD_ID)));
    }

    @Test
    public void checkingTwiceOnOneObjectAsksTwice() {
        serve(2, "新增消息提醒");
        elUpdate update = new elUpdate(start(MsgActivity.class), null);
        update.checkUpdateInfo();
        MaterialDialog first = checked(ShadowDialog.getLatestDialog());
        update.checkUpdateInfo();
        // Waiting against the first dialog shows that the second check raised a dialog of its own.
        MaterialDialog second = checked(first);
        assertEquals("新增消息提醒", second.getContentView().getText().toString());
    }

    @Test
    public void aSecondDownloadOnOneObjectShowsItsProgress() {
        serve(2, "新增消息提醒");
        MsgActivity a = start(MsgActivity.class);
        elUpdate update = new elUpdate(a, null);
        MaterialDialog progress = download(update);
        lastDownload(a).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful download closes its progress dialog.
        waitFor(() -> !progress.isShowing());

        MaterialDialog again = download(update);
        assertTrue(again.isShowing());
        assertEquals("版本升级", again.getTitleView().getText().toString());
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The second download adds a second request rather than reusing the first.
        assertEquals(2, shadowOf(dm).getRequestCount());
        lastDownload(a).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> !again.isShowing());
    }

    @Test
    public void aFailedDownloadClosesItsDialogWithAToast() {
        serve(2, "新增消息提醒");
        MsgActivity a = start(MsgActivity.class);
        MaterialDialog progress = download(new elUpdate(a, null));
        lastDownload(a).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> !progress.isShowing());
        // A failed download ends with this toast.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
