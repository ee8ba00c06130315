/*
 * Points the base class's registration intent at this package's RegistrationIntentService, which
 * is a subclass that adds nothing.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

import android.content.Intent;

public class MyInstanceIDListenerService extends jp.co.obnonix.DeltaApp.MyInstanceIDListenerService {

	@Override
	protected Intent createRegistrationIntent()
	{
		return new Intent(this, RegistrationIntentService.class);
	}
}
