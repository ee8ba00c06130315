/*
 * Runs one full start of the app and asserts what that start leaves behind: the push registration
 * service, a finished billing setup, and 100 download folders, each stage printed to standard
 * output. Both Play services and the Play Store are installed first, so nothing on this path takes
 * the branch for a missing package.
 */
package jp.co.obnonix.DeltaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The app's start: launches the activity that the manifest names as launcher, on a device with
 * Play services and the Play Store, through its whole life cycle, and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityRunsItsLifeCycle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(Device.PLAY_SERVICES);
        Device.install(Device.PLAY_STORE);

        // The launcher is taken from the manifest's launch intent, not named in the test; the cast
        // further down throws ClassCastException unless that class is DeltaActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: launching " + launcher.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        controller.create().start().resume();
        // Runs work posted to the main looper, such as the setup callback that the BillingClient
        // in this document posts, before billing is checked.
        Device.idle();
        DeltaActivity activity = (DeltaActivity) controller.get();
        System.out.println("start: created, started and resumed; billing set up: "
                + activity.isProcessedSetupBilling());

        Intent service = shadowOf(activity).getNextStartedService();
        System.out.println("start: push registration started: " + service.getComponent().getClassName());
        assertEquals("com.valvirio.android_googleplay.DFFOperaOmniaj.RegistrationIntentService",
                service.getComponent().getClassName());
        assertTrue(activity.isProcessedSetupBilling());
        for (int i = 0; i < 100; i++) {
            // Folder names are zero-padded to two digits, 00 through 99, directly under the
            // external files directory.
            assertTrue(new File(activity.getExternalFilesDir(null), String.format("%02d", i)).isDirectory());
        }
        System.out.println("start: download folders 00-99 under " + activity.getExternalFilesDir(null));

        controller.pause().stop().destroy();
        System.out.println("start: paused, stopped and destroyed");
    }
}
