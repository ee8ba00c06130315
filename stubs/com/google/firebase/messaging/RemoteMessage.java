// Stand-in for Firebase Cloud Messaging's RemoteMessage, which can't be had here: the message's
// notification is read from the extras that the MESSAGING_EVENT intent carries.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        return new Notification(data);
    }

    public static class Notification {
        static final String KEY_BODY = "gcm.notification.body";

        private final Bundle data;

        Notification(Bundle data) {
            this.data = data;
        }

        public String getBody() {
            return data.getString(KEY_BODY);
        }
    }
}
