/*
 * Turns incoming Firebase messages into a system notification. onMessageReceived passes the
 * notification body to sendNotification. sendNotification makes sure the notification channel
 * exists on Android O and later. It then builds a notification with sound, whose tap launches the
 * activity from createDeltaActivityIntent, and posts it. Subclasses override that factory to
 * choose the activity.
 */
package jp.co.obnonix.DeltaApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvirio.android_googleplay.DFFOperaOmniaj.R;

public class MyGcmListenerService extends FirebaseMessagingService {

	private static final String TAG = "FCMTEST";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// A message with only a data payload has no notification to show.
		RemoteMessage.Notification notification = message.getNotification();
		if( notification != null ) {
			sendNotification(notification.getBody());
		}
	}

	private void sendNotification(String message) {
		Intent intent = createDeltaActivityIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_ONE_SHOT means the tap intent works once. CLEAR_TOP above
		// closes any activities stacked over an existing instance of the target.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		// Channels are required from Android O onward. Re-creating an existing channel with the
		// same values changes nothing, so doing it on each message keeps the channel present.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			String channelId = this.getString( R.string.default_notification_channel_id );
			String channelName = this.getString( R.string.default_notification_channel_name );
			NotificationManager manager = getSystemService( NotificationManager.class );
			// Notificationチャネルをオブジェクトを作成
			NotificationChannel channel = new NotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT );

			// チャネルをNotificationManagerに登録
			manager.createNotificationChannel( channel );
		}

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notify_icon)
				.setColor(0x3A78E7)
				.setContentTitle(getString(R.string.push_title))
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// The single-argument Builder sets no channel, so on O and later it must be set here
			// or the notification is not shown.
			notificationBuilder.setChannelId( this.getString( R.string.default_notification_channel_id ) );
		}

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed ID 0 makes each new push replace the previous one instead of stacking.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	protected Intent createDeltaActivityIntent()
	{
		return new Intent(this, DeltaActivity.class);
	}
}
