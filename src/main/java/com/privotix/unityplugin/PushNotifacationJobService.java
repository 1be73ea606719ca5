/*
 * Runs a scheduled job that turns the string extras of its JobParameters into a local
 * notification, one second after the job starts. onStartJob posts a Runnable to a Handler and
 * returns true, so the job stays open until that Runnable, or the image-download callback it
 * starts, calls jobFinished. The Runnable checks title and body, reports the push through
 * PushNotification.PushReporter, and stops if the app is in the foreground. Otherwise it hands two
 * maps to PushNotification and NotificationStyleHelper. Last, when the pushWriterSwitch preference
 * reads "0", it appends the push name and time to a log kept in shared preferences.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PersistableBundle;

import com.privotix.unityplugin.utils.ImageDownloader;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As a JobService, the system calls onStartJob and onStopJob on the app's main thread.
 */
public class PushNotifacationJobService extends JobService {
    private static final String TAG = "PushNotifacationJobService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Walks the running-process list and returns true only when an entry with exactly this process
     * name has IMPORTANCE_FOREGROUND; a missing ActivityManager or a null list both give false.
     */
    public boolean isAppOnForeground(String processName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null){
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        if (appProcessInfoList == null){
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            if (appProcess.processName.equals(processName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        // Handler() binds to the calling thread's Looper; since onStartJob runs on the main
        // thread, the Runnable also runs there, after the delay set below.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    Context context = getApplicationContext();
                    if (context == null){
                        return ;
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager == null) {
                        return ;
                    }

                    String packageName = context.getPackageName();

                    // The extras are the PersistableBundle attached when the job was scheduled;
                    // without them there is nothing to show.
                    PersistableBundle pb = params.getExtras();
                    if (pb == null){
                        return ;
                    }
                    // 推送的name
                    String name = pb.getString("name");
                    // A missing name becomes "defaultName", so the report, both maps and the
                    // pushed-id log always get a value.
                    if (name == null){
                        name = "defaultName";
                    }

                    String title = pb.getString("title");
                    // Title and body are both required, and an empty string counts as missing.
                    if (title == null || title.isEmpty()){
                        return ;
                    }

                    String body = pb.getString("body");
                    if (body == null || body.isEmpty()){
                        return ;
                    }

                    // Optional fields default to an empty string, so the isEmpty checks below
                    // decide whether each key goes into the maps; priority defaults to 0 and is
                    // added only when positive.
                    String imageUrl = pb.getString("pic_addr", "");
                    String imageLocalPath = pb.getString("pic_addr_local", "");
                    String endTime = pb.getString("end_time", "");
                    String testId = pb.getString("test_id", "");
                    String usrLabel = pb.getString("usr_label", "");

                    String style = pb.getString("style", "");
                    String bigImage = pb.getString("bigimage", "");
                    String longBody = pb.getString("longbody", "");
                    String channelId = pb.getString("channel_id", "");
                    String sound = pb.getString("sound", "");
                    String linkurl = pb.getString("linkurl", "");
                    int priority = pb.getInt("priority", 0);

                    final boolean isAppInForeground = AndroidUtile.isAppInForeground(PushNotifacationJobService.this, getPackageName());

                    // The delivery is reported before the foreground check, so it is sent even
                    // when no notification is shown.
                    PushNotification.PushReporter.report(context.getApplicationContext(), name, "|0|1|0|0|0|",
                            testId, "1", endTime, usrLabel);

                    // With the app in the foreground, the job shows no notification.
                    if (isAppInForeground) {
                        jobFinished(params, false);
                        return;
                    }

                    // Passed to PushNotification.setHandleNotificationPendingIntentExtras; unlike
                    // dataNotif it always carries end_time, test_id and usr_label, and it has
                    // channel_id only when the extras supplied one. The pic_addr URL is stored
                    // under the key "image".
                    HashMap<String, String> notificationData = new HashMap<>();
                    notificationData.put("name", name);
                    notificationData.put("title", title);
                    notificationData.put("body", body);
                    notificationData.put("end_time", endTime);
                    notificationData.put("test_id", testId);
                    notificationData.put("usr_label", usrLabel);
                    if (!style.isEmpty()) {
                        notificationData.put("style", style);
                    }
                    if (!imageUrl.isEmpty()) {
                        notificationData.put("image", imageUrl);
                    }
                    if (!bigImage.isEmpty()) {
                        notificationData.put("bigimage", bigImage);
                    }
                    if (!longBody.isEmpty()) {
                        notificationData.put("longbody", longBody);
                    }
                    if (!sound.isEmpty()) {
                        notificationData.put("sound", sound);
                    }
                    if (priority > 0) {
                        notificationData.put("priority", String.valueOf(priority));
                    }
                    if (!channelId.isEmpty()) {
                        notificationData.put("channel_id", channelId);
                    }
                    if (!linkurl.isEmpty()) {
                        notificationData.put("linkurl", linkurl);
                    }
                    PushNotification.setHandleNotificationPendingIntentExtras(notificationData);

                    // The map NotificationStyleHelper renders; it is captured by the download
                    // callback, so it must stay effectively final (never reassigned).
                    Map<String, String> dataNotif = new HashMap<>();
                    dataNotif.put("title", title);
                    dataNotif.put("body", body);
                    dataNotif.put("name", name);
                    if (!style.isEmpty()) {
                        dataNotif.put("style", style);
                    }
                    if (!imageUrl.isEmpty()) {
                        dataNotif.put("image", imageUrl);
                    }
                    if (!bigImage.isEmpty()) {
                        dataNotif.put("bigimage", bigImage);
                    }
                    if (!longBody.isEmpty()) {
                        dataNotif.put("longbody", longBody);
                    }
                    if (!sound.isEmpty()) {
                        dataNotif.put("sound", sound);
                    }
                    if (priority > 0) {
                        dataNotif.put("priority", String.valueOf(priority));
                    }
                    if (!channelId.isEmpty()) {
                        dataNotif.put("channel_id", channelId);
                    } else {
                        // With no channel in the extras, PushNotification supplies one, so
                        // dataNotif always has channel_id.
                        channelId = PushNotification.getChannelId(context);
                        dataNotif.put("channel_id", channelId);
                    }

                    // Holds zero, one or two URLs: pic_addr first, then bigimage.
                    List<String> imageUrls = new ArrayList<String>();
                    if (!imageUrl.isEmpty()){
                        imageUrls.add(imageUrl);
                    }
                    if (!bigImage.isEmpty()){
                        imageUrls.add(bigImage);
                    }

                    // Final copies so the anonymous callback below can capture them.
                    final JobParameters jobParams = params;
                    final Context context2 = context;
                    // Without images, the notification is built and the job finished right away on
                    // this thread.
                    if (imageUrls.isEmpty()) {
                        NotificationStyleHelper.buildStyledNotification(context, dataNotif);
                        jobFinished(jobParams, false);
                    } else {
                        // Images go to notification/ under the app's external files directory, and
                        // the third argument evaluates to 7000. Building and jobFinished wait for
                        // OnFinish, so the notification appears only after the downloads end.
                        ImageDownloader.downloadImages(imageUrls, context.getExternalFilesDir("") + "/notification/", 4*1000+3*1000, new ImageDownloader.DownloadCallback() {
                            public void OnFinish() {
                                NotificationStyleHelper.buildStyledNotification(context2, dataNotif);
                                jobFinished(jobParams, false);
                            }
                        });
                    }

                    // Runs right after the download starts, without waiting for OnFinish. It has
                    // its own try, so a failure here never reaches the outer catch that ends the
                    // job.
                    try {
                        String pushWriterSwitch = Utile.GetSharedPreferences(context.getApplicationContext(), "pushWriterSwitch");

                        if (pushWriterSwitch.equals("0")) {
                            String PushIds = Utile.GetSharedPreferences(context.getApplicationContext(), "PushNotificatonActivityHavePushedPushIds");
                            // Example: name "daily" with currentTimeMillis 5000 gives "daily-5;".
                            String OnePushData = name + "-" + (System.currentTimeMillis()/1000)+";";
                            // The stored list is kept URL-encoded as UTF-8, so it is decoded,
                            // appended to and re-encoded. Entries accumulate, and nothing here
                            // trims them.
                            PushIds = URLDecoder.decode(PushIds, "UTF8");
                            PushIds = PushIds + OnePushData;
                            PushIds = URLEncoder.encode(PushIds, "UTF8");
                            Utile.SetSharedPreferences(context.getApplicationContext(), "PushNotificatonActivityHavePushedPushIds", PushIds);
                        }
                    } catch (Exception e) {
						if (Utile.isDebug()) Utile.LogError(TAG, "onStartJob, commit SharedPreferences to disk Exception: " + e.toString());
                    }
                } catch (Exception e) {
                    // Any exception outside the inner try ends the job with jobFinished(params,
                    // false), which asks for no reschedule.
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    e.printStackTrace();
                    jobFinished(params, false);
                }

            }
        };

        // The Runnable starts 1000 ms after onStartJob returns.
        int lastDelayMillis = 1000;
        handler.postDelayed(r, lastDelayMillis);

        if (Utile.isDebug()) Utile.LogDebug(TAG, "onStartJob");
        // Returning true tells the scheduler the work goes on after this method returns; the job
        // ends only through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "onStopJob");
        // Returning false asks the scheduler not to reschedule a job stopped before it finished.
        return false;
    }

}
