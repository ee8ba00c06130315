/*
 * The service runs on the IntentService worker thread. It reads the current token, which may be
 * null, and reports it in one local broadcast whose action and flag key come from string
 * resources.
 */
package jp.co.obnonix.DeltaApp;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvirio.android_googleplay.DFFOperaOmniaj.R;

/**
 * Gets this install's push token from Firebase and hands it to DeltaActivity's receiver with a
 * REGISTRATION_COMPLETE broadcast.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		// The name only labels the IntentService worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String token = FirebaseInstanceId.getInstance().getToken();

		Intent registrationComplete = new Intent(getString(R.string.REGISTRATION_COMPLETE));
		// This flag is true only when a token exists; the token itself, null or not, still goes
		// under "token".
		registrationComplete.putExtra(getString(R.string.SENT_TOKEN_TO_SERVER), token != null);
		registrationComplete.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
