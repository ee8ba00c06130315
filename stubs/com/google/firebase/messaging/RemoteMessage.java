// Stand-in for Firebase Cloud Messaging's RemoteMessage, which can't be had here: the message's
// notification is read from the extras that the MESSAGING_EVENT intent carries; a message with no
// "gcm.notification." extra has only a data payload and no notification.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        for (String key : data.keySet()) {
            if (key.startsWith(Notification.PREFIX)) return new Notification(data);
        }
        return null;
    }

    public static class Notification {
        static final String PREFIX = "gcm.notification.";
        static final String KEY_BODY = PREFIX + "body";

        private final Bundle data;

        Notification(Bundle data) {
            this.data = data;
        }

        public String getBody() {
            return data.getString(KEY_BODY);
        }
    }
}
