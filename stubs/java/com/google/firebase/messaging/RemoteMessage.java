/*
 * Stand-in for Firebase's push message: a notification (title, body) and its data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Notification mNotification;
    private final Map<String, String> mData;

    public RemoteMessage(String title, String body, Map<String, String> data) {
        // The constructor always builds a notification. Firebase's getNotification gives null for
        // a message sent without one.
        mNotification = new Notification(title, body);
        mData = data;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
