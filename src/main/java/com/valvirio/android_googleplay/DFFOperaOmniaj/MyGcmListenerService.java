/*
 * Makes tapped push notifications from the base messaging service open this package's
 * DeltaActivity.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

import android.content.Intent;

public class MyGcmListenerService extends jp.co.obnonix.DeltaApp.MyGcmListenerService {
	@Override
	protected Intent createDeltaActivityIntent()
	{
		return new Intent(this, DeltaActivity.class);
	}
}
