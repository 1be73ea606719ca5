/*
 * Stand-in for Firebase Cloud Messaging's MessagingAnalytics (firebase-messaging): the open of a
 * notification would go to Firebase Analytics, which cannot be had; the event is logged instead.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.util.Log;

public class MessagingAnalytics {
    public static void logNotificationOpen(Bundle extras) {
        Log.i("FirebaseMessaging", "notification open: " + extras);
    }
}
