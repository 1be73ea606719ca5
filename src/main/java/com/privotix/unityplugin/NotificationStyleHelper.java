/*
 * Builds and posts local notifications from a string map of arguments. The public two-argument
 * entry point checks the required keys and configures a NotificationCompat.Builder with content,
 * icon, channel and optional sound. It then passes that same builder to the three-argument
 * overload, which adds one of four layouts chosen by the "style" key, using images loaded from the
 * "notification" folder in the app's external files. When the overload returns null, the caller
 * falls back to a plain big-text layout before posting through NotificationManager. Errors are
 * caught and logged only in debug builds, so no failure propagates to the caller.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Map;

public class NotificationStyleHelper {
    private static final String TAG = "NotificationStyleHelper";

    /**
     * A first pass with inJustDecodeBounds reads only the image size into options, and the second
     * pass decodes pixels with the same options; BitmapFactory returns null when the file cannot
     * be decoded.
     */
    private static Bitmap decodeNotificationBitmap(String bitmapFilePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFilePath, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(bitmapFilePath, options);
    }

    public static Notification buildStyledNotification(Context context, Map<String, String> argMap, NotificationCompat.Builder builder) {
        try {
            Bitmap smallIcon = null;
            Bitmap bigIcon = null;
            int style = 0;

            if (argMap.containsKey("image") && !TextUtils.isEmpty(argMap.get("image"))) {
                // Only the last path segment of the argument is used, so "a/b/icon.png" is looked
                // up as icon.png inside the notification folder; a missing file leaves the icon
                // null.
                String path = context.getExternalFilesDir("") + "/notification/" + argMap.get("image").substring(argMap.get("image").lastIndexOf('/') + 1);
                File file = new File(path);
                if (file.exists()) {
                    smallIcon = decodeNotificationBitmap(path);
                }
            }

            if (argMap.containsKey("bigimage") && !TextUtils.isEmpty(argMap.get("bigimage"))) {
                String path = context.getExternalFilesDir("") + "/notification/" + argMap.get("bigimage").substring(argMap.get("bigimage").lastIndexOf('/') + 1);
                File file = new File(path);
                if (file.exists()) {
                    bigIcon = decodeNotificationBitmap(path);
                }
            }

            // A missing "style" key means style 0; a non-numeric value throws here, is caught
            // below, and makes the method return null.
            if (argMap.containsKey("style")) {
                style = Integer.parseInt(argMap.get("style"));
            }

            // Style 0 uses the small image as both large icon and expanded picture when it loaded,
            // and otherwise shows the body as big text.
            if (style == 0) {
                if (smallIcon != null) {
                    builder.setLargeIcon(smallIcon);
                    return builder.setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(smallIcon).bigPicture(smallIcon)).build();
                } else {
                    return builder.setStyle(new NotificationCompat.BigTextStyle().bigText(argMap.get("body"))).build();
                }

            } else if (style == 1) {
                String longBody = argMap.get("body");
                // Style 1 prefers "longbody" whenever the key exists, even if its value is null or
                // empty.
                if (argMap.containsKey("longbody")) {
                    longBody = argMap.get("longbody");
                }
                return builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longBody)).build();

            } else if (style == 2) {
                // Style 2 needs the big image; without it the method returns null and the caller
                // applies its default layout.
                if (bigIcon != null) {
                    builder.setLargeIcon(smallIcon);
                    return builder.setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(smallIcon).bigPicture(bigIcon)).build();
                } else {
                    return null;
                }

            } else if (style == 3) {
                String packageName = context.getPackageName();
                // The layout and view ids are resolved by name at runtime, so those named
                // resources must exist in the app package.
                int layoutId = context.getResources().getIdentifier("moba_custom_notification", "layout", packageName);

                RemoteViews smallContentView = new RemoteViews(packageName, layoutId);
                // Night mode is read from the current configuration; text is white in dark mode
                // and black otherwise.
                boolean isDarkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                int titleIconId = context.getResources().getIdentifier("custom_not_title", "id", packageName);
                int contentIconId = context.getResources().getIdentifier("custom_not_content", "id", packageName);
                int bgIconId = context.getResources().getIdentifier("custom_not_bg", "id", packageName);

                smallContentView.setTextViewText(titleIconId, argMap.get("title"));
                smallContentView.setTextViewText(contentIconId, argMap.get("body"));
                smallContentView.setTextColor(contentIconId, isDarkTheme ? Color.WHITE : Color.BLACK);
                smallContentView.setTextColor(titleIconId, isDarkTheme ? Color.WHITE : Color.BLACK);
                // Only the collapsed view gets the background bitmap; the expanded view carries
                // the text alone.
                if (smallIcon != null) {
                    smallContentView.setImageViewBitmap(bgIconId, smallIcon);
                }

                RemoteViews bigContentView = new RemoteViews(packageName, layoutId);
                bigContentView.setTextViewText(titleIconId, argMap.get("title"));
                bigContentView.setTextViewText(contentIconId, argMap.get("body"));
                bigContentView.setTextColor(contentIconId, isDarkTheme ? Color.WHITE : Color.BLACK);
                bigContentView.setTextColor(titleIconId, isDarkTheme ? Color.WHITE : Color.BLACK);

                // The custom views replace the standard content inside a DecoratedCustomViewStyle
                // frame, and the large icon is cleared.
                return builder.setCustomContentView(smallContentView)
                        .setCustomBigContentView(bigContentView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setLargeIcon(null).build();
            }

            // Any style value other than 0 to 3 yields null, so the caller's default layout
            // applies.
            return null;
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "buildStyledNotification, Throwable: " + t.toString());
            }
            return null;
        }
    }

    public static void buildStyledNotification(Context context, Map<String, String> argMap) {
        try {
            // title, body and channel_id must all be present as keys; otherwise nothing is posted.
            if (!argMap.containsKey("title") || !argMap.containsKey("body") || !argMap.containsKey("channel_id")) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "buildStyledNotification, missing required fields: " + argMap);
                }
                return;
            }

            final String title   = argMap.get("title");
            final String body    = argMap.get("body");
            final String channel = argMap.get("channel_id");

            String name = "defaultName";
            if (argMap.containsKey("name")) {
                name = argMap.get("name");
            }

            // The small icon is the drawable named "not" in the app package, looked up at runtime.
            int notificationIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
            PendingIntent contentIntent = PushNotification.getHandleNotificationPendingIntent(context, name);
            int notificationId = PushNotification.incNotifacationId();

            NotificationCompat.Builder builder = null;
            // From API 26 the builder is bound to the given channel; older devices have no
            // channels and instead get default sound and lights with private lockscreen
            // visibility.
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new NotificationCompat.Builder(context, channel);
                builder.setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(title)
                        .setSmallIcon(notificationIcon)
                        .setGroup("_NOTIFACATIONS_")
                        .setChannelId(channel)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(title)
                        .setSmallIcon(notificationIcon)
                        .setGroup("_NOTIFACATIONS_")
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }

            if (argMap.containsKey("sound")) {
                String soundUri = argMap.get("sound");
                // An empty value or "0" leaves the builder's sound as it was.
                if (!TextUtils.isEmpty(soundUri) && !"0".equals(soundUri)) {
                    try {
                        Uri uri = Uri.parse(soundUri);
                        builder.setSound(uri);
                    } catch (Exception ex) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "buildStyledNotification, invalid sound: " + ex.toString());
                        }
                    }
                }
            }

            // The overload mutates this same builder, so the content, icon and sound set above
            // carry into every style.
            Notification notification = buildStyledNotification(context, argMap, builder);
            if (notification == null) {
                // This fallback replaces any style the overload may have set before it failed.
                notification = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).build();
            }

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The id was taken once per call from PushNotification.incNotifacationId before
                // the builder was set up.
                notificationManager.notify(notificationId, notification);
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "buildStyledNotification (full), Throwable: " + t.toString());
            }
        }
    }
}
