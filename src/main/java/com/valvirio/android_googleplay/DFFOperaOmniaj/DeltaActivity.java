/*
 * Overrides two factory hooks of the base activity so that it targets this package's
 * RegistrationIntentService and uses this package's LocalNotification.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

import android.content.Intent;

public class DeltaActivity extends jp.co.obnonix.DeltaApp.DeltaActivity{
	@Override
	protected Intent createPushNotificationIntent()
	{
		return new Intent(this, RegistrationIntentService.class);
	}

	@Override
	protected LocalNotification createGuerrillaNotification() {
		return new LocalNotification(getApplicationContext());
	}
}
