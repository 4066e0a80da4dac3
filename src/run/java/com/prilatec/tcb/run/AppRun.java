// Runs the app under Robolectric the way a phone's launcher starts it, against the backend stand-in, and shows the screen in front.
package com.prilatec.tcb.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilatec.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /**
     * Launches the app the way a launcher would, then runs 15 rounds of main-looper time. Each
     * round answers new permission requests with "allow" and opens every activity that was
     * started. At the end it prints the visible texts, dialog and toast of the front screen and
     * saves a PNG screenshot of it.
     */
    @Test
    public void run() throws Exception {
        // The finally block stops the backend even when the run throws.
        Backend backend = Backend.start().useAsProxy();
        System.out.println("Backend on 127.0.0.1:" + backend.port());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The manifest's MAIN/LAUNCHER activity is resolved, and the first match is used.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            if (found.isEmpty()) {
                throw new AssertionError("no MAIN/LAUNCHER activity in " + app.getPackageName());
            }
            launch.setClassName(app.getPackageName(), found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<Activity> activities = new ArrayList<>();
            // Remembers the last request answered per activity; identity comparison ensures each
            // request is answered once.
            Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
            activities.add(open(launch));
            for (int round = 0; round < 15; round++) {
                // Real sleep gives background threads time to finish; idleFor then moves the
                // paused looper's clock 1 s and runs due tasks, so 15 rounds cover 15 s of app
                // time.
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                for (Activity a : new ArrayList<>(activities)) {
                    ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
                    if (req != null && answered.get(a) != req) {
                        answered.put(a, req);
                        // The user taps "allow" on the system dialog.
                        System.out.println("Permissions granted: " + Arrays.toString(req.requestedPermissions));
                        // Granting in the shadow first makes later checkSelfPermission calls
                        // succeed before the result callback runs.
                        shadowOf(app).grantPermissions(req.requestedPermissions);
                        int[] results = new int[req.requestedPermissions.length];
                        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
                    }
                }
                // Drains every started intent; ones with no component, such as implicit system
                // intents, are only logged.
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() == null) {
                        System.out.println("Started outside the app: " + next);
                    } else {
                        activities.add(open(next));
                    }
                }
            }

            // Picks the last-opened activity that is not finishing, falling back to the last one
            // opened when all are finishing.
            Activity front = activities.get(activities.size() - 1);
            for (Activity a : activities) {
                if (!a.isFinishing()) {
                    front = a;
                }
            }
            System.out.println("Activity in front: " + front.getClass().getName());
            View decor = front.getWindow().getDecorView();
            printTexts(decor, "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog in front:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            }

            // An unlaid decor is laid out at 1080x1920, the configured 360x640 dp at xxhdpi's 3x
            // scale.
            if (decor.getWidth() == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 1080, 1920);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshot-" + front.getClass().getSimpleName() + ".png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png);
        } finally {
            backend.stop();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getClassName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View v, String indent) {
        // A hidden or gone view skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String id = "";
            if (v.getId() != View.NO_ID) {
                // Ids without a resource entry name throw here, so the line is printed without an
                // id.
                try {
                    id = " " + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    id = "";
                }
            }
            // Text wins; the hint is printed only when the text is empty.
            if (t.getText().length() > 0) {
                System.out.println(indent + "[" + v.getClass().getSimpleName() + id + "] " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println(indent + "[" + v.getClass().getSimpleName() + id + "] (hint) " + t.getHint());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // The same indent is passed down, so nested views print as one flat list.
                printTexts(g.getChildAt(i), indent);
            }
        }
    }
}
