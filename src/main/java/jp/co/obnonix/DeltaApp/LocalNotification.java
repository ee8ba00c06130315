/*
 * Schedules and cancels one-shot local notifications through AlarmManager. Set puts the message
 * and the request code into the broadcast intent from createGuerrillaNotificationIntent, then arms
 * a wake-up alarm that many seconds ahead. Cancel rebuilds the same intent and withdraws the
 * matching alarm. Subclasses override that factory so that the broadcast reaches their own
 * receiver.
 */
package jp.co.obnonix.DeltaApp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class LocalNotification {
	public static final String PUT_EXTRA_MESSAGE_KEY = "message";
	public static final String PUT_EXTRA_INTENTID_KEY = "intentId";
	private final long second = 1000;
	private final long minute = second * 60;
	private final long hour   = minute * 60;
	private final long day    = hour * 24;
	
	protected Context m_context;
	
	public LocalNotification(final Context context)
	{
		m_context = context;
	}

	private void ReleaseAlarm(AlarmManager alarmManager, int request_code, Intent intent)
	{
		// FLAG_NO_CREATE returns null when nothing is scheduled for this code, so cancelling an
		// unknown code does nothing. Matching ignores extras, so the bare intent from Cancel still
		// finds the one Set filled in.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, request_code, intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	private void SetAlarm(AlarmManager alarmManager, int time, int request_code, Intent intent) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, time);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so Set(msg, 60, 3)
		// after Set(other, 600, 3) leaves only the 60-second alarm carrying msg.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, request_code, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// A trigger time already past fires at once, so a time of 0 or less shows the notification
		// immediately.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	String convertSjisToUtfForNotice(final byte[] sjis_text)
	{
		String tmp = "";

		try {
			// Returns an empty string if the runtime lacks the Shift-JIS charset.
			tmp = new String( sjis_text, "Shift-JIS" );
		} catch(UnsupportedEncodingException e ) {
			tmp = "";
		}

		return tmp;
	}

	public void Cancel(int request_code)
	{
		AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = createGuerrillaNotificationIntent();
		ReleaseAlarm(alarmManager, request_code, intent);
	}

	public boolean Set(String msg, int time, int request_code)
	{
		AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = createGuerrillaNotificationIntent();
		intent.putExtra(PUT_EXTRA_MESSAGE_KEY, msg);
		intent.putExtra(PUT_EXTRA_INTENTID_KEY, request_code);
		SetAlarm(alarmManager, time, request_code, intent);
		return true;
	}

	protected Intent createGuerrillaNotificationIntent()
	{
		return new Intent(m_context, NotifyGuerrilla.class);
	}
}
