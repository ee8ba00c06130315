/*
 * These tests cover push registration, incoming push messages and local notifications. With Play
 * Services installed, starting the activity starts RegistrationIntentService, whose broadcast
 * reaches the engine through the activity. Firebase service intents are fed straight to the
 * services. Local notifications go through AlarmManager to NotifyGuerrilla, which posts the
 * notification when the alarm fires. Results are read from the shadows of the activity,
 * NotificationManager, AlarmManager and PowerManager.
 */
package jp.co.obnonix.DeltaApp;

import static jp.co.obnonix.DeltaApp.Device.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvirio.android_googleplay.DFFOperaOmniaj.MyGcmListenerService;
import com.valvirio.android_googleplay.DFFOperaOmniaj.MyInstanceIDListenerService;
import com.valvirio.android_googleplay.DFFOperaOmniaj.NotifyGuerrilla;
import com.valvirio.android_googleplay.DFFOperaOmniaj.R;
import com.valvirio.android_googleplay.DFFOperaOmniaj.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The application context the system services are fetched from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The service intent the activity started is run by hand, and its broadcast reaches the engine
     * as "setRegistId" plus the token. That only happens while the activity is resumed: the run
     * while paused adds nothing, and the run after resume adds a second copy.
     */
    @Test
    public void pushRegistrationHandsTheTokenToTheEngineOncePerResume() {
        Device.install(Device.PLAY_SERVICES);
        ActivityController<?> controller = Device.start();
        Intent started = shadowOf(controller.get()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        String token = "setRegistId " + FirebaseInstanceId.getInstance().getToken();

        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Device.idle();
        assertEquals(Collections.singletonList(token), Device.engine);

        controller.pause();
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Device.idle();
        assertEquals(1, Device.engine.size());

        controller.resume();
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Device.idle();
        assertEquals(Arrays.asList(token, token), Device.engine);
    }

    /**
     * Delivering the instance ID event to a started service triggers onTokenRefresh, which must
     * start RegistrationIntentService.
     */
    @Test
    public void tokenRefreshStartsRegistration() {
        MyInstanceIDListenerService service = Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1).get();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A message with a notification body creates the default channel and posts notification 0. It
     * has the push_title title, the body text, auto-cancel, the notify icon and a tap intent to
     * the launcher activity. A data-only message posts nothing.
     */
    @Test
    public void pushMessagePostsANotificationThatOpensTheGame() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "hello");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.push_title), shadowOf(notification).getContentTitle());
        assertEquals("hello", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.notify_icon, notification.getSmallIcon().getResId());
        assertEquals(com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("score", "1");
        Robolectric.buildService(MyGcmListenerService.class, dataOnly).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * SetLocalNotification takes seconds, so 60 becomes a wake-up alarm near now plus 60000 ms,
     * with 2 s allowed for run time. Its PendingIntent carries the message and the code to
     * NotifyGuerrilla.
     */
    @Test
    public void localNotificationIsScheduledAndPostedWhenItFires() {
        DeltaActivity activity = Device.start().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = ShadowSystem.currentTimeMillis();
        activity.SetLocalNotification(60, utf8("お知らせ"), 7);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 60000)) < 2000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyGuerrilla.class.getName(), intent.getComponent().getClassName());
        assertEquals("お知らせ", intent.getStringExtra("message"));
        assertEquals(7, intent.getIntExtra("intentId", 0));

        // Firing the alarm posts the notification under the given code plus the constant shown,
        // with a large icon. It holds a wake lock once and releases it.
        alarms.fireAlarm(alarm);
        Device.idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(7 + 2131623970);
        assertEquals("お知らせ", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.push_title), shadowOf(notification).getContentTitle());
        assertNotNull(notification.getLargeIcon());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());

        // The overload without a code uses request code 0 for its PendingIntent.
        activity.SetLocalNotification(30, utf8("x"));
        assertEquals(0, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
    }

    /**
     * Cancelling code 7 removes only that alarm, and cancelling a code that has no alarm changes
     * nothing.
     */
    @Test
    public void cancelRemovesOnlyThatCodesAlarm() {
        DeltaActivity activity = Device.start().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        activity.SetLocalNotification(60, utf8("a"), 7);
        activity.SetLocalNotification(60, utf8("b"), 8);
        activity.CancelLocalNotification(7);
        activity.CancelLocalNotification(99);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("intentId", 0));
    }
}
