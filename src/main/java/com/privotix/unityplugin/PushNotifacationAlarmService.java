/*
 * Handles each intent on the IntentService worker thread. It checks the extras, reports delivery,
 * and posts a notification only when the app is not in the foreground, with a picture when an
 * image address is given. Before posting, it stores end_time, test_id and usr_label through
 * PushNotification, and DoSendNotification builds the tap PendingIntent for each notification.
 * When the preference switch is "0", it appends the push name and time to a URL-encoded list in
 * shared preferences. The finally block releases the wake lock for any non-null intent.
 */
package com.privotix.unityplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class PushNotifacationAlarmService extends IntentService {

    static final String TAG = "PushNotifacationAlarmService";

    /**
     * Cleared at each start command and set to the body of the most recently posted notification.
     */
    private static String notifacationText = "";

    public PushNotifacationAlarmService() {
        super("PushNotifacationAlarmService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at each start, before super queues the intent for
        // onHandleIntent.
        resetNotifacation();
        return super.onStartCommand(intent, flags, startId);

    }

    private void resetNotifacation() {
        notifacationText = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) return;

            Context ac = getApplicationContext();
            if (ac == null) return;

            NotificationManager myNM = (NotificationManager) ac
                    .getSystemService(NOTIFICATION_SERVICE);
            if (myNM == null) return;

            // Each early return posts nothing, and finally still runs. The name defaults to
            // "defaultName", and the title and body must both be non-empty.
            Bundle b = intent.getExtras();
            if (b == null) return;

            String name = b.getString("name");
            name = name == null ? "defaultName" : name;

            String title = b.getString("title");
            if (title == null || title.isEmpty()) return;

            String body = b.getString("body");
            if (body == null || body.isEmpty()) return;

            String pic_addr = b.getString("pic_addr", "");

            String pic_addr_local = b.getString("pic_addr_local", "");

            String endTime = b.getString("end_time", "");

            String testId = b.getString("test_id", "");
            String userLabel = b.getString("usr_label", "");

            boolean isAppInForeground = AndroidUtile.isAppInForeground(this, this.getPackageName());

            // Reporting happens before the foreground check, so deliveries are reported even when
            // nothing is shown.
            PushNotification.PushReporter.report(ac.getApplicationContext(), name, "|0|1|0|0|0|", testId, "1", endTime, userLabel);

            // In the foreground nothing is posted and the pushed-id list is not updated.
            if (isAppInForeground) return;

            HashMap<String, String> extras = new HashMap<>();
            extras.put("end_time", endTime);
            extras.put("test_id", testId);
            extras.put("usr_label", userLabel);
            // These values are stored before either posting path runs.
            PushNotification.setHandleNotificationPendingIntentExtras(extras);

            if (pic_addr.isEmpty() && pic_addr_local.isEmpty()) {
                DoSendNotification(ac, myNM, name, title, body, null);
            } else {
                final String notificationName = name;
                // The local address is passed before the remote one. Either result posts a
                // notification, and a null bitmap falls back to the text style.
                PushNotifacationManager.GetImage(pic_addr_local, pic_addr, new PushNotifacationManager.ImageResult() {
                    @Override
                    public void OnImageResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            DoSendNotification(ac, myNM, notificationName, title, body, bitmap);
                        } else {
                            DoSendNotification(ac, myNM, notificationName, title, body, null);
                        }
                    }
                });
            }

            try {
                String pushWriterSwitch = Utile.GetSharedPreferences(ac.getApplicationContext(), "pushWriterSwitch");
                if (pushWriterSwitch.equals("0")) {
                    // Append "name-seconds;" to the URL-encoded list of pushed ids.
                    String old = Utile.GetSharedPreferences(ac.getApplicationContext(), "PushNotificatonActivityHavePushedPushIds");
                    old = URLDecoder.decode(old, "UTF8");
                    // Example: an empty list, name "sale" and 1700000000 seconds give
                    // "sale-1700000000;", which is stored encoded as "sale-1700000000%3B".
                    old = old + name + "-" + System.currentTimeMillis() / 1000 + ";";
                    old = URLEncoder.encode(old, "UTF8");

                    Utile.SetSharedPreferences(ac.getApplicationContext(), "PushNotificatonActivityHavePushedPushIds", old);
                }
            } catch (Exception e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "onHandleIntent, commit SharedPreferences to disk Exception: " + e.toString());
            }

        } catch (Exception e) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
            e.printStackTrace();
        } finally {
            // Ends the wake lock that PushNotifacationAlarmReceiver took to start this.
            if (intent != null) {
                // Without this call, the wake lock taken by startWakefulService would stay held.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }

    }

    private void DoSendNotification(Context ac, NotificationManager myNM, String name, String title, String body, Bitmap b) {
        // The ID is the key passed to notify, and posting with an ID that is already showing
        // replaces that notification.
        int ID = PushNotification.incNotifacationId();
        notifacationText = body;

        // Looks up a drawable named "not" in this package; getIdentifier returns 0 when there is
        // none.
        int icon = ac.getResources().getIdentifier("not", "drawable", ac.getPackageName());
        PendingIntent contentIntent = PushNotification.getHandleNotificationPendingIntent(ac, name);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this.getApplicationContext());
        nb
                .setContentIntent(contentIntent).setAutoCancel(true).setContentTitle(title).setContentText(body).setTicker(title).setSmallIcon(icon)
                .setGroup("_NOTIFACATIONS_")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setDefaults(
                        NotificationCompat.DEFAULT_SOUND |
                        NotificationCompat.DEFAULT_LIGHTS);
        Notification notif;

        // With a bitmap, the expanded view shows it as both the big picture and the large icon.
        // Without one, the full body is shown as big text.
        if (b != null) {
            notif = nb.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(b).bigLargeIcon(b)).build();
        } else {
            notif = nb.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).build();
        }
        myNM.notify(ID, notif);
    }

}
