// Stand-in for Google Play services' AdvertisingIdClient, which can't be had here: with Play
// services present it gives this device's advertising id, made once at random; without them it
// throws as the real one does.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static String deviceId;

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException,
            IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        // No main-thread check here; Play services' version throws IllegalStateException when
        // called on the main thread.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(availability);
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return new Info(deviceId, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
