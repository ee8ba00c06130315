/*
 * Binds the base scheduler to this package, so that the alarms it sets are broadcast to this
 * package's NotifyGuerrilla receiver.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

import android.content.Context;
import android.content.Intent;

public class LocalNotification extends jp.co.obnonix.DeltaApp.LocalNotification {

	public LocalNotification(Context context) {
		super(context);
	}

	@Override
	protected Intent createGuerrillaNotificationIntent()
	{
		return new Intent(m_context, NotifyGuerrilla.class);
	}
}
