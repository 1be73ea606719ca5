package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Local pushes. Each push is an alarm, keyed by its name, that fires at its end_time (seconds since
 * the epoch) a broadcast carrying its arguments to PushNotifacationJobReceiver, or before Android O
 * to PushNotifacationAlarmReceiver; those show it. The scheduled names and end times are kept in
 * preferences, so that the removals reach pushes scheduled in an earlier run. Also holds the push
 * that launched the app, the notification ids, the click intent and the push channel.
 */
public class PushNotification {
    private static final String TAG = "PushNotification";
    private static final String PREFS = "__PushNotification__";

    private static PushNotification sInstance;
    private static int sNotifacationId = 0;
    private static int sRequestCode = 0;
    private static HashMap<String, String> sPendingIntentExtras = new HashMap<>();

    private Context mContext;
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static synchronized PushNotification getInstance() {
        if (sInstance == null) {
            sInstance = new PushNotification();
        }
        return sInstance;
    }

    /**
     * A click on a push reopens the launcher with the push's bundle (NotificationClickReceiver),
     * and the launcher hands its intent on to the game activity, which calls this.
     */
    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        Bundle bundle = intent == null ? null : intent.getBundleExtra(NotificationClickReceiver.BUNDLE);
        if (bundle != null) {
            setLaunchNotification(bundle.getString("name", ""));
        }
    }

    public void createPushNotifacation(HashMap<String, String> args) {
        Context context = context();
        String name = args.get("name");
        long endTime;
        try {
            endTime = Long.parseLong(args.get("end_time"));
        } catch (Exception e) {
            Utile.LogError(TAG, "createPushNotifacation, bad end_time: " + args);
            return;
        }
        Intent intent = pushIntent(context, name);
        for (Map.Entry<String, String> arg : args.entrySet()) {
            intent.putExtra(arg.getKey(), arg.getValue());
        }
        try {
            intent.putExtra("priority", Integer.parseInt(args.get("priority")));
        } catch (Exception e) {
            intent.removeExtra("priority");
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, endTime * 1000, pi);
        prefs(context).edit().putLong(name, endTime).apply();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "createPushNotifacation, name: " + name + ", end_time: " + endTime);
        }
    }

    public void removePushNotifacation(String name) {
        Context context = context();
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, pushIntent(context, name), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            alarmManager(context).cancel(pi);
            pi.cancel();
        }
        prefs(context).edit().remove(name).apply();
    }

    public void removeAllNotifacation() {
        for (String name : prefs(context()).getAll().keySet()) {
            removePushNotifacation(name);
        }
    }

    /** Removes the pushes that are due within the given hours from now. */
    public void removeTimecloseNotifacation(int hours) {
        long limit = System.currentTimeMillis() / 1000 + hours * 3600L;
        for (Map.Entry<String, ?> push : prefs(context()).getAll().entrySet()) {
            if ((Long) push.getValue() <= limit) {
                removePushNotifacation(push.getKey());
            }
        }
    }

    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    public void setLaunchNotification(String name) {
        mLaunchNotification = name == null ? "" : name;
    }

    public String getLaunchExtras() {
        return mLaunchExtras;
    }

    public void setLaunchExtras(String extras) {
        mLaunchExtras = extras == null ? "" : extras;
    }

    public static synchronized int incNotifacationId() {
        return ++sNotifacationId;
    }

    /** The extras that the next click intent carries beside the push's name. */
    public static synchronized void setHandleNotificationPendingIntentExtras(HashMap<String, String> extras) {
        sPendingIntentExtras = new HashMap<>(extras);
    }

    /** A click on the notification goes to NotificationClickReceiver with the push's fields. */
    public static synchronized PendingIntent getHandleNotificationPendingIntent(Context context, String name) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> extra : sPendingIntentExtras.entrySet()) {
            bundle.putString(extra.getKey(), extra.getValue());
        }
        bundle.putString("name", name);
        Intent intent = new Intent(context, NotificationClickReceiver.class).setAction("notification_clicked");
        intent.putExtra(NotificationClickReceiver.BUNDLE, bundle);
        return PendingIntent.getBroadcast(context, ++sRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The pushes' channel, string notification_channelid, made on first use from Android O. */
    public static String getChannelId(Context context) {
        int id = context.getResources().getIdentifier("notification_channelid", "string", context.getPackageName());
        String channelId = id != 0 ? context.getString(id) : context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(channelId) == null) {
                int appName = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                String channelName = appName != 0 ? context.getString(appName) : channelId;
                nm.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            }
        }
        return channelId;
    }

    private Context context() {
        return mContext != null ? mContext : Utile.getApplicationContext();
    }

    private static Intent pushIntent(Context context, String name) {
        Class<?> receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PushNotifacationJobReceiver.class : PushNotifacationAlarmReceiver.class;
        return new Intent(context, receiver).setAction(context.getPackageName() + ".push." + name);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reports a push's step to the report server, as "name|flags|testId|count|endTime|usrLabel";
     * the flags mark the step (|0|1|0|0|0| shown, |0|0|1|0|0| clicked, |0|0|0|1|0| opened the app).
     */
    public static class PushReporter {
        public static void report(Context context, String name, String flags, String testId, String count, String endTime, String usrLabel) {
            String basicInfo = Utile.GetSharedPreferences(context.getApplicationContext(), "reportBasicInfo");
            if (TextUtils.isEmpty(basicInfo) || "0".equals(basicInfo)) {
                basicInfo = SDKReportManager.getInstance().readBaseInfoFromCache(context);
            }
            SDKCommonReport.SendReport(basicInfo, "client_localpush_log", name + flags + testId + "|" + count + "|" + endTime + "|" + usrLabel);
        }
    }
}
