/*
 * Builds and posts Android status-bar notifications and routes their clicks back to native code.
 * Callers may first register per-id sound and vibration flags and a RemoteViews handler, then call
 * buildNotification and pass its result to notify with the same id. buildNotification reads those
 * per-id settings once, resets the flags, picks or creates a channel whose id encodes appearance,
 * sound and vibration, and wraps a PendingIntent that carries the click action. cancel removes the
 * notification and its flags, so that id starts again from the default sound and vibration
 * settings.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Android使用statusbarNotification发系统通知，<br>
 * 此类用于构建并发送系统通知
 */
public class MNotification {

    private static final String TAG = "MNotification";

    public static final int APPEARANCE_DEFAULT = 0;
    public static final int APPEARANCE_HEADS_UP = 1;

    public interface RemoteViewHandler {
        void handle(RemoteViews remoteViews);
    }

    /**
     * 消息点击事件接收broadcast receiver
     */
    public static class MNotificationClickHandler extends BroadcastReceiver {

        private static final String TAG = "mnch";

        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent's action must equal the package name plus ".mnch", so broadcasts with any
            // other action are ignored.
            if (intent == null)
                return;

            try {
                final String action = intent.getAction();
                final String targetAction = context.getPackageName() + "." + TAG;
                if (!targetAction.equals(action))
                    return;

                final String clickAction = intent.getStringExtra("m_click_action");
                if (Utile.isDebug()) Log.d(TAG, "onReceive, click_action:" + clickAction);

                if (!TextUtils.isEmpty(clickAction)) {
                    // The native callback is not run inside onReceive. It is posted to the Looper
                    // of the thread that created this Handler, and its failures are caught
                    // separately from the outer try.
                    final Handler handler = new Handler();
                    handler.post(() -> {
                        try {
                            NativeLogin.nativeOnNotificationClick(clickAction);
                        } catch (Throwable t) {
                            if (Utile.isDebug())
                                Log.d(TAG, "onReceive, Exception:" + t.toString());
                        }
                    });
                }

            } catch (Throwable t) {
                if (Utile.isDebug())
                    Log.d(TAG, "onReceive, Exception:" + t.toString());
            }

        }
    }

    // notification recent id
    private static int _lastNotificationId = 0x1000;
    /**
     * Each build increments this request code, so every PendingIntent is distinct and
     * FLAG_UPDATE_CURRENT cannot overwrite the click action of an earlier notification.
     */
    private static int _requestCode = 0x400;

    private static String getChannelId(Context context, int appearance, boolean sound, boolean vibration) {

        String channelId = PushNotification.getChannelId(context);

        // The suffixes make one channel per combination. For example, if the base id is "c", a
        // heads-up notification with sound off and vibration on uses "c_hu_ns_v".
        channelId += (appearance == APPEARANCE_HEADS_UP ? "_hu" : "_nhu");

        channelId += (sound ? "_s" : "_ns");

        channelId += (vibration ? "_v" : "_nv");

        return channelId;
    }

    public static int newNotificationIdIfNeed(int id) {

        // An id of zero or less is replaced with the next counter value. The first such call
        // returns 0x1001 (4097). Positive ids are returned unchanged.
        if (id <= 0) {
            id = (++_lastNotificationId);
        }

        return id;
    }

    public static void setSound(int id, boolean sound) {
        sSoundMap.put(id, sound);
    }

    public static void setVibration(int id, boolean vibration) {
        sVibrationMap.put(id, vibration);
    }

    public static Notification buildNotification(Context context,
                                                 String clickAction,
                                                 String title,
                                                 String text,
                                                 boolean ongoing,
                                                 int remoteViewResId,
                                                 int appearance,
                                                 int id
    ) {

        Notification notification = null;

        try {

            final Class<?> cls = MobaGameMainActivityWithExtractor.class;
            final Intent intent = new Intent(context, cls);
            intent.putExtra("m_click_action", clickAction);
            final PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    (++_requestCode),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent
                            .FLAG_UPDATE_CURRENT
            );

            // getIdentifier returns 0 when no drawable named "not" exists, and that 0 is then
            // passed as the small icon.
            int smallIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());

            if (TextUtils.isEmpty(title)) {
                int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                if (appNameId > 0) {
                    title = context.getString(appNameId);
                } else {
                    Log.e(TAG, "onStartCommand, R.string.app_name not found");
                }
            }

            // retrieve sound and vibration flag from map
            boolean useSound = !sSoundMap.containsKey(id) || Boolean.TRUE.equals(sSoundMap.get(id));
            boolean useVibration = !sVibrationMap.containsKey(id) || Boolean.TRUE.equals(sVibrationMap.get(id));

            // put false to avoid the same notification vibrate twice
            sSoundMap.put(id, false);
            sVibrationMap.put(id, false);

            final String channelId = getChannelId(context, appearance, useSound, useVibration);

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 26 and later, the channel controls sound, vibration and importance. The app
            // cannot change a channel's settings once it is created, so each combination needs its
            // own channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                boolean gotoFront = false;

                if (appearance == APPEARANCE_HEADS_UP) {
                    channelImportance = NotificationManager.IMPORTANCE_HIGH;
                    gotoFront = true;
                }

                // create channel if not exists
                if (null == nm.getNotificationChannel(channelId)) {

                    final int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                    // The channel name repeats the channel id's suffixes. gotoFront is true only
                    // for heads-up, so the name's first suffix matches the id's.
                    String channelName = context.getResources().getString(appNameId);
                    channelName += (gotoFront ? "_hu" : "_nhu");
                    channelName += (useSound ? "_s" : "_ns");
                    channelName += (useVibration ? "_v" : "_nv");

                    NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            channelImportance);

                    if (!useSound)
                        channel.setSound(null, null);

                    if (!useVibration)
                        channel.setVibrationPattern(null);

                    nm.createNotificationChannel(channel);
                }

            }

            // This priority applies only below API 26, where no channel exists. On newer versions,
            // the channel importance set above takes effect.
            final int priority = appearance == APPEARANCE_HEADS_UP
                    ? NotificationCompat.PRIORITY_HIGH
                    : NotificationCompat.PRIORITY_DEFAULT;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(contentIntent)
                    .setPriority(priority)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(ongoing);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                // Below API 26, sound and vibration are turned off on the notification itself, and
                // the LED light is also cleared.
                if (!useSound) {
                    builder.setSound(null);
                    builder.setLights(Color.TRANSPARENT, 0, 0);
                }

                if (!useVibration) {
                    builder.setVibrate(null);
                    builder.setLights(Color.TRANSPARENT, 0, 0);
                }

            }

            if (remoteViewResId > 0) {

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), remoteViewResId);

                // A registered handler may customize the view, and it is removed after use so it
                // runs only once for this id.
                final RemoteViewHandler handler = getRemoteViewHandler(id);
                if (handler != null) {
                    handler.handle(remoteViews);
                    removeRemoteViewHandler(id);
                }

                builder.setCustomContentView(remoteViews);
            }

            notification = builder.build();

        } catch (Throwable t) {
            if (Utile.isDebug())
                Log.e(TAG, "buildNotification, Exception:" + t.toString());
        }

        // The result is null if any step threw. notify then receives null.
        return notification;
    }

    public static void notify(Context context, int id, Notification notification) {
        try {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already shown replaces that notification. Any exception
            // is swallowed and is logged only in debug builds.
            nm.notify(id, notification);
        } catch (Throwable t) {
            if (Utile.isDebug())
                Log.e(TAG, "notify, Exception:" + t.toString());
        }
    }

    /**
     * 取消通知消息
     * @param act   Activity当前窗口
     * @param id    通知Id
     */
    public static void cancel(Activity act, int id)
    {
        try {
            if (Utile.isDebug()) Log.d(TAG, "cancel, id:" + id);
            final NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
            sSoundMap.remove(id);
            sVibrationMap.remove(id);
        } catch (Throwable t) {
            if (Utile.isDebug())
                Log.d(TAG, "cancel, Exception:" + t.toString());
        }
    }

    /**
     * These three methods are synchronized on the class. The map is created on the first put, and
     * before that a get returns null and a remove does nothing.
     */
    public static synchronized RemoteViewHandler getRemoteViewHandler(Integer id) {

        if (sRemoteViewHandlers == null) {
            return null;
        }

        return sRemoteViewHandlers.get(id);
    }

    public static synchronized void putRemoteViewHandler(Integer id, RemoteViewHandler handler) {

        if (sRemoteViewHandlers == null) {
            sRemoteViewHandlers = new HashMap<Integer, RemoteViewHandler>();
        }

        sRemoteViewHandlers.put(id, handler);
    }

    public static synchronized void removeRemoteViewHandler(Integer id) {

        if (sRemoteViewHandlers == null) {
            return;
        }

        sRemoteViewHandlers.remove(id);
    }

    /**
     * These maps are keyed by notification id, are set by setSound and setVibration, are reset to
     * false by each build and are cleared by cancel.
     */
    private static Map<Integer, Boolean> sSoundMap = new HashMap<Integer, Boolean>();
    private static Map<Integer, Boolean> sVibrationMap = new HashMap<Integer, Boolean>();
    private static Map<Integer, RemoteViewHandler> sRemoteViewHandlers = null;
}
