// Stand-in for Firebase's RemoteMessage, written for this project: a push message built by the
// caller that delivers it.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: its data map and, when it has one, its notification title and body.
 */
public class RemoteMessage {

    /** The shown part of a push message. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only message: getNotification() is null. */
    public RemoteMessage(Map<String, String> data) {
        this.data = data;
        this.notification = null;
    }

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
