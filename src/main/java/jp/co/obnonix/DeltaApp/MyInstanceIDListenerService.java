/*
 * When Firebase reports a refreshed instance ID token, this service starts
 * RegistrationIntentService so the new token is read and broadcast again.
 */
package jp.co.obnonix.DeltaApp;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	// トークンが更新されたら登録し直す
	@Override
	public void onTokenRefresh() {
		startService(createRegistrationIntent());
	}

	protected Intent createRegistrationIntent()
	{
		return new Intent(this, RegistrationIntentService.class);
	}
}
