/*
 * A foreground service that receives the screen-capture permission result in its start intent
 * through the extras requestCode, resultCode and data. It posts a notification, whose title and
 * text come from n_title and n_content or fall back to defaults, and only then hands the capture
 * result to QiniuShortVideo. START_REDELIVER_INTENT asks the system to restart it with the last
 * intent if it is killed. A null intent makes it stop itself after 10 ms.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class RecordScreenService extends Service {

    public RecordScreenService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no capture grant, so the service stops on the main thread shortly
        // after.
        if (intent == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();

                }
            }, 10);
            return START_REDELIVER_INTENT;
        }

        // A missing extra reads as -1.
        int requestCode = intent.getIntExtra("requestCode", -1);
        int resultCode = intent.getIntExtra("resultCode", -1);
        Intent intentQ = intent.getParcelableExtra("data");

        String nTitle = intent.getStringExtra("n_title");
        String nContent = intent.getStringExtra("n_content");

        if(nTitle == null||nTitle.equals("")){
            nTitle = "record screen";
        }

        if(nContent==null||nContent.equals("")){
            nContent = "is running......";
        }

        // Going foreground first matters, because recent Android versions need a running
        // foreground service before media projection can be used.
        createNotificationChannel(nTitle, nContent);

        QiniuShortVideo.getInstance().startRecordScreen(requestCode, resultCode, intentQ);
        return START_REDELIVER_INTENT;
    }

    private void createNotificationChannel(String nTitle, String nContent) {
        String packageName = getPackageName();
        // The drawable named "not" is found at runtime by name; the result is 0 if the app has no
        // such resource.
        int notIcon =  getResources().getIdentifier("not", "drawable", packageName);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        NotificationChannel notificationChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new NotificationChannel("channel_record_screen", "recorder", NotificationManager.IMPORTANCE_DEFAULT) : null;

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "channel_record_screen");
        notification.setContentTitle(nTitle)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), notIcon))
                .setSmallIcon(notIcon)
                .setContentText(nContent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
        ;

        if (notificationChannel != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // FLAG_IMMUTABLE exists only from Android M, so older versions use no flags.
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), flags));
        Notification not = notification.build();
        // The fixed id 10001 means a repeated start replaces the same notification instead of
        // adding another.
        startForeground(10001, not);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
