/*
 * Receives the alarms set by this package's LocalNotification, and makes the resulting
 * notifications open this package's DeltaActivity.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

import android.content.Context;
import android.content.Intent;

public class NotifyGuerrilla extends jp.co.obnonix.DeltaApp.NotifyGuerrilla {

	@Override
	protected Intent createDeltaActivityIntent(Context context) {
		return new Intent(context,DeltaActivity.class);
	}
}
