package jp.co.obnonix.DeltaApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.PlayStore;
import com.google.android.gms.games.Games;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The phone under Robolectric: what is installed on it, its main looper, and the app's start. */
final class Device {

    /**
     * The tests install these package names so the push and billing code find Play services and
     * the Play Store.
     */
    static final String PLAY_SERVICES = "com.google.android.gms";
    static final String PLAY_STORE = "com.android.vending";

    /** What reached the engine through DeltaActivity's Native, and the engine side's records. */
    static final List<String> engine = new ArrayList<>();

    private Device() {
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts the launcher activity as the phone does (create, start, resume) with the static state
     * of the app, LocalBroadcastManager and the stand-ins cleared, then runs what it posted.
     */
    static ActivityController<com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity> start() {
        // These static flags outlive an activity, so clearing them stops one test's requests from
        // showing up in the next.
        for (String flag : new String[] {"isRequest", "isRequestStoreCheck", "isRequestCheckConsume",
                "isRequestSetupBilling", "isAlertVisible", "isConsuming"}) {
            ReflectionHelpers.setStaticField(DeltaActivity.class, flag, false);
        }
        // LocalBroadcastManager keeps a single instance with its receivers; dropping it stops
        // earlier activities from getting broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PlayStore.reset();
        Games.Achievements.reset();
        engine.clear();
        ActivityController<com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity> controller =
                Robolectric.buildActivity(com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity.class).setup();
        // Idling runs the work the start posted, such as the billing setup.
        idle();
        return controller;
    }
}
