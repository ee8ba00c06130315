/*
 * Receives the alarm broadcasts that LocalNotification.Set schedules and shows each one as a
 * notification. onReceive reads the message and request-code extras and passes them to
 * DispNotification. DispNotification ensures the channel exists on Android O and later, then posts
 * a high-priority notification whose tap opens the activity from createDeltaActivityIntent. It
 * then briefly wakes the screen. Subclasses override that factory to pick the activity.
 */
package jp.co.obnonix.DeltaApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.valvirio.android_googleplay.DFFOperaOmniaj.R;

public class NotifyGuerrilla extends BroadcastReceiver {

	public void DispNotification(Context context, String msg, int requestId){
		Intent intent = createDeltaActivityIntent(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0,
				intent,
				PendingIntent.FLAG_IMMUTABLE);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			String channelId = context.getString( R.string.default_notification_channel_id );
			String channelName = context.getString( R.string.default_notification_channel_name );
			NotificationManager manager = context.getSystemService( NotificationManager.class );
			// Notificationチャネルをオブジェクトを作成
			NotificationChannel channel = new NotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT );

			// チャネルをNotificationManagerに登録
			manager.createNotificationChannel( channel );
		}

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap largeIcon = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher );
		// The channel ID given here covers Android O and later, where the channel's default
		// importance governs; PRIORITY_HIGH applies only on older versions.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context,context.getString( R.string.default_notification_channel_id ))
				.setSmallIcon(R.drawable.notify_icon)
				.setLargeIcon( largeIcon )
				.setColor(0x3A78E7)
				.setContentTitle(context.getString(R.string.push_title))	// 太字部分
				.setTicker(msg)												// 通知バーに表示されるメッセージ
				.setContentText(msg)										// メッセージ本文
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setPriority(NotificationCompat.PRIORITY_HIGH)				// 優先度高
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)				// ライトを点灯する
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Offsetting the notification ID by the request code gives each alarm code its own slot:
		// two alarms with the same code replace each other, while different codes stack.
		notificationManager.notify(requestId + 2131623970, notificationBuilder.build());

		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE restarts the user-activity timer on release. So the screen stays lit
		// for the usual timeout even though the lock is released at once.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
			PowerManager.FULL_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP |
			PowerManager.ON_AFTER_RELEASE, "DFFOO"
		);
		wakeLock.acquire();
		wakeLock.release();
	}

	@Override
	public void onReceive(Context context, Intent intent){
		Bundle bundle = intent.getExtras();
		String msg = bundle.getString( LocalNotification.PUT_EXTRA_MESSAGE_KEY);
		// A missing intentId extra defaults to 0, and msg is null if the message extra is absent.
		int reqId = intent.getIntExtra(LocalNotification.PUT_EXTRA_INTENTID_KEY, 0);

		DispNotification(context, msg, reqId);
	}

	protected Intent createDeltaActivityIntent(Context context)
	{
		return new Intent(context,DeltaActivity.class);
	}
}
