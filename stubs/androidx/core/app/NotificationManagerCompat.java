/*
 * Stand-in for androidx.core's NotificationManagerCompat (an AAR, not served here), handed on to
 * the platform's NotificationManager.
 */
package androidx.core.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void createNotificationChannel(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }
}
