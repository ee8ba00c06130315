/*
 * Checks, under Robolectric, how DeltaActivity uses Google Play services: the availability check
 * at start, the Play Games client's connect, pause and resume cycle, sign-in resolution with
 * request code 9001, the achievements window with request code 8001 and achievement posts, the
 * advertising id lookup, and the Adjust session. Each test installs the Play services package
 * through Device only when it wants it present, starts the activity with Device.start, and runs
 * posted work with Device.idle before it reads state. connected() yields an activity whose Play
 * Games connection has already completed, for tests that need one.
 */
package jp.co.obnonix.DeltaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    /**
     * Builds an activity with a finished Play Games connection: initGooglePlay, then
     * connectGooglePlay(true), then Device.idle so the connection posted as pending work completes
     * before the caller uses it.
     */
    private static DeltaActivity connected() {
        Device.install(Device.PLAY_SERVICES);
        DeltaActivity activity = Device.start().get();
        activity.initGooglePlay();
        activity.connectGooglePlay(true);
        Device.idle();
        return activity;
    }

    @Test
    public void startChecksPlayServices() {
        Device.install(Device.PLAY_SERVICES);
        DeltaActivity with = Device.start().get();
        // With the package present, no error dialog is shown and a service is started; StartTest
        // shows that this is the push registration service.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(with).getNextStartedService());

        // Deleting the package from the same package manager makes the next activity find Play
        // services missing: it shows a dialog and starts no service.
        shadowOf(with.getPackageManager()).deletePackage(Device.PLAY_SERVICES);
        DeltaActivity without = Device.start().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(without).getNextStartedService());
    }

    @Test
    public void playGamesConnectsAndReconnectsOnResume() {
        Device.install(Device.PLAY_SERVICES);
        ActivityController<?> controller = Device.start();
        DeltaActivity activity = (DeltaActivity) controller.get();
        activity.initGooglePlay();
        // The client is read by reflection so that the second initGooglePlay can be shown to keep
        // the object built by the first.
        Object client = ReflectionHelpers.getField(activity, "mGoogleApiClient");
        activity.initGooglePlay();
        assertSame(client, ReflectionHelpers.getField(activity, "mGoogleApiClient"));

        activity.connectGooglePlay(true);
        // connectGooglePlay only begins connecting; the activity reports connected only after
        // Device.idle runs the posted work.
        assertTrue(activity.isConnectingGooglePlay());
        Device.idle();
        assertTrue(activity.isConnectedGooglePlay());

        // Pausing drops the connection, and resuming reconnects it, again only once Device.idle
        // has run.
        controller.pause();
        assertFalse(activity.isConnectedGooglePlay());
        controller.resume();
        Device.idle();
        assertTrue(activity.isConnectedGooglePlay());
    }

    @Test
    public void silentConnectWithoutPlayServicesLogsOut() {
        // No Device.install here, so Play services are absent: connecting with false ends with the
        // engine told to log out, which ShadowEngine records in Device.engine, and no sign-in
        // intent is started.
        DeltaActivity activity = Device.start().get();
        activity.initGooglePlay();
        activity.connectGooglePlay(false);
        Device.idle();
        assertEquals(Collections.singletonList("setGameCenterLogOut"), Device.engine);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void signInResolutionRunsOnceAndItsResultDecidesReconnecting() {
        Device.install(Device.PLAY_SERVICES);
        ActivityController<?> controller = Device.start();
        DeltaActivity activity = (DeltaActivity) controller.get();
        activity.initGooglePlay();
        activity.connectGooglePlay(true);
        // A SIGN_IN_REQUIRED result that carries a PendingIntent makes the activity start that
        // intent for result with code 9001 and stay in the connecting state.
        PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(9001, request.requestCode);
        assertTrue(activity.isConnectingGooglePlay());
        // A second failure while that resolution is pending starts nothing new: the last request
        // is still the very same object.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

        // RESULT_OK for 9001 reconnects, and the connection completes after idle.
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        Device.idle();
        assertTrue(activity.isConnectedGooglePlay());

        // RESULT_CANCELED sets the canceled flag, and with it set a pause and resume cycle no
        // longer reconnects.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isConnctingCanceled());
        controller.pause().resume();
        Device.idle();
        assertFalse(activity.isConnectedGooglePlay());

        activity.connectGooglePlay(true);
        // A CANCELED failure, which carries no resolution, sets the same flag.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.CANCELED));
        assertTrue(activity.isConnctingCanceled());
    }

    @Test
    public void achievementsWindowAndProgress() {
        DeltaActivity activity = connected();
        // The ids are ASCII, so their Shift_JIS bytes equal their ASCII bytes and the asserts can
        // name them as plain strings.
        Charset sjis = Charset.forName("Shift_JIS");
        activity.openGooglePlayAchievementsWindow();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8001, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
        assertTrue(activity.isConnctingAchievment());
        activity.onActivityResult(8001, Activity.RESULT_OK, null);
        assertFalse(activity.isConnctingAchievment());

        // A value of 100 unlocks an achievement, while 30 is sent as 30 steps and leaves it
        // locked; a null id is accepted without throwing.
        activity.postGooglePlayAchievement("CgkI_first".getBytes(sjis), 100);
        activity.postGooglePlayAchievement("CgkI_steps".getBytes(sjis), 30);
        activity.postGooglePlayAchievement(null, 100);
        assertTrue(Games.Achievements.isUnlocked("CgkI_first"));
        assertFalse(Games.Achievements.isUnlocked("CgkI_steps"));
        assertEquals(30, Games.Achievements.getSteps("CgkI_steps"));

        // After onPause neither call gets through: no activity is started for result and the new
        // id stays locked.
        activity.onPause();
        activity.openGooglePlayAchievementsWindow();
        activity.postGooglePlayAchievement("CgkI_other".getBytes(sjis), 100);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(Games.Achievements.isUnlocked("CgkI_other"));
    }

    /**
     * Polls up to 500 times, 10 ms apart, about 5 seconds in all, running posted work each time,
     * until the lookup is done; the bytes become a String in the platform's default charset.
     */
    private static String advertisingId(DeltaActivity activity) throws InterruptedException {
        activity.requestAdvertisingIdentifier();
        assertTrue(activity.isProcessingAdvertisingIdentifier());
        for (int i = 0; i < 500 && activity.isProcessingAdvertisingIdentifier(); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertFalse(activity.isProcessingAdvertisingIdentifier());
        return new String(activity.getAdvertisingIdentifierID());
    }

    @Test
    public void advertisingIdComesFromPlayServices() throws Exception {
        // Without Play services the id is empty and the status false; with them it is non-empty,
        // the same on a second lookup, and the status true.
        DeltaActivity without = Device.start().get();
        assertEquals("", advertisingId(without));
        assertFalse(without.getAdvertisingIdentifierStatus());

        Device.install(Device.PLAY_SERVICES);
        DeltaActivity with = Device.start().get();
        String id = advertisingId(with);
        assertFalse(id.isEmpty());
        assertEquals(id, advertisingId(with));
        assertTrue(with.getAdvertisingIdentifierStatus());
    }

    @Test
    public void adjustGetsAProductionConfigAndTheSession() {
        // Starting the activity alone hands Adjust a production config built on the app's context
        // and opens a session, which pause closes.
        ActivityController<?> controller = Device.start();
        AdjustConfig config = Adjust.getConfig();
        assertNotNull(config);
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, config.environment);
        assertEquals(controller.get().getPackageName(), config.context.getPackageName());
        assertTrue(Adjust.isSessionActive());
        controller.pause();
        assertFalse(Adjust.isSessionActive());
    }
}
