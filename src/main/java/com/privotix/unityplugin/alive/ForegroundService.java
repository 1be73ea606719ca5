/*
 * Runs a foreground service whose notification stays up while any notification id handed out by
 * New is still open. New records an id in a static set. Start sends the notification settings to
 * the service as Intent extras. onStartCommand builds the notification, calls startForeground and
 * acquires or releases a wake lock. Stop cancels the id's notification, and once the set is empty
 * it stops the service through the last created instance or through stopService. The static
 * methods are synchronized on the class, so set updates do not interleave.
 */
package com.privotix.unityplugin.alive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.MNotification;
import com.privotix.unityplugin.Utile;

import java.util.HashSet;
import java.util.Set;

public class ForegroundService extends Service {

  private static final String TAG = "ForegroundService_alive";

  private static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
  private static final String EXTRA_CLICK_ACTION = "extra_click_action";
  private static final String EXTRA_TITLE = "extra_title";
  private static final String EXTRA_MSG = "extra_msg";
  private static final String EXTRA_REMOTE_VIEW_ID = "extra_remote_view_id";
  private static final String EXTRA_APPEARANCE = "extra_appearance";
  private static final String EXTRA_ONGOING = "extra_ongoing";
  private static final String EXTRA_WAKELOCK = "extra_wakelock";

  /**
   * Holds the ids from New that have not yet been passed to Stop. It is created on first use and
   * reset to null when it empties.
   */
  private static Set<Integer> sRefSet;

  /**
   * Passes 0 to newNotificationIdIfNeed, the same value onStartCommand falls back to when the id
   * extra is missing. Adding an id that is already present does not change the set.
   */
  public synchronized static int New() {
    int notificationId = MNotification.newNotificationIdIfNeed(0);
    if (Utile.isDebug()) {
      Log.d(TAG, "New, notificationId:" + notificationId);
    }
    if (sRefSet == null) {
      sRefSet = new HashSet<Integer>();
    }
    sRefSet.add(notificationId);
    return notificationId;
  }

  /**
   * Does not add the id to sRefSet, so only ids obtained from New keep the service alive across
   * Stop calls. A null clickAction is stored as an empty string. Any failure is logged only in
   * debug builds.
   */
  public synchronized static void Start(Activity activity,
                                        int notificationId,
                                        String clickAction,
                                        String title,
                                        String msg,
                                        int remoteViewsId,
                                        int appearance,
                                        boolean isOngoing,
                                        boolean acquireWakeLock) {
    if (Utile.isDebug()) {
      Log.d(TAG, "Start, notificationId:" + notificationId
                     + "\ttitle:" + title
                     + "\tmsg:" + msg
                     + "\tremoteViewsId:" + remoteViewsId
                     + "\tappearances" + appearance
                     + "\tongoing:" + isOngoing
                     + "\tacquireWakeLock:" + acquireWakeLock);
    }
    try {
      if (clickAction == null) {
        clickAction = "";
      }
      Intent intent = new Intent(activity, ForegroundService.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.putExtra(EXTRA_CLICK_ACTION, clickAction);
      intent.putExtra(EXTRA_TITLE, title);
      intent.putExtra(EXTRA_MSG, msg);
      intent.putExtra(EXTRA_REMOTE_VIEW_ID, remoteViewsId);
      intent.putExtra(EXTRA_APPEARANCE, appearance);
      intent.putExtra(EXTRA_ONGOING, isOngoing);
      intent.putExtra(EXTRA_WAKELOCK, acquireWakeLock);
      // From API 26, a service started with startForegroundService must call startForeground soon
      // after; onStartCommand does this.
      if (Build.VERSION.SDK_INT >= 26) { // Build.VERSION_CODES.O
        activity.startForegroundService(intent);
      } else {
        activity.startService(intent);
      }
    } catch (Throwable e) {
      if (Utile.isDebug()) {
        Utile.LogError(TAG, "Start, Exception:" + e.toString());
      }
    }
  }

  /**
   * With ids 5 and 7 open from New, Stop(5) cancels notification 5 and keeps the service running.
   * Stop(7) then cancels 7, the set empties and becomes null, and the service is stopped. An id
   * not in the set is still cancelled, as long as the set is non-empty.
   */
  public synchronized static void Stop(Activity activity, int notificationId) {
    // Nothing to cancel when no id is open; the notification is then left as it is.
    if (sRefSet == null || sRefSet.isEmpty()) {
      return;
    }
    if (Utile.isDebug()) {
      Log.d(TAG, "Stop, notification:" + notificationId);
    }
    sRefSet.remove(notificationId);
    if (sRefSet.isEmpty()) {
      sRefSet = null;
    }
    try {
      NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);

      if (sRefSet == null) {
        // The recorded instance stops itself when one exists; otherwise an explicit stop intent is
        // sent.
        if (service != null) {
          service.stopSelf();
        } else {
          activity.stopService(new Intent(activity, ForegroundService.class));
        }
      }

    } catch (Throwable e) {
      if (Utile.isDebug()) {
        Utile.LogError(TAG, "Stop, Exception:" + e.toString());
      }
    }
  }

  /**
   * The instance most recently created, set in onCreate. Stop uses it to call stopSelf.
   */
  private static ForegroundService service;
  /**
   * Tracks whether this instance holds the wake lock, so each acquire or release happens only once
   * per change and onDestroy can release it.
   */
  private boolean mWakeLockAcquired = false;

  @Override
  public void onCreate() {
    super.onCreate();
    service = this;
  }

  @Override
  public void onDestroy() {
    if (mWakeLockAcquired) {
      AndroidUtile.ReleaseWakeLock(this, ForegroundService.class.getCanonicalName());
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      // A null intent carries no notification data, so nothing is shown.
      return START_NOT_STICKY;
    }

    int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
    // If the extra is missing, the id falls back to 0 before newNotificationIdIfNeed is applied,
    // the same input New uses.
    notificationId = MNotification.newNotificationIdIfNeed(notificationId);

    String clickAction = intent.getStringExtra(EXTRA_CLICK_ACTION);
    String title = intent.getStringExtra(EXTRA_TITLE);
    String msg = intent.getStringExtra(EXTRA_MSG); 
    int rViewId = intent.getIntExtra(EXTRA_REMOTE_VIEW_ID, -1);
    int appearance = intent.getIntExtra(EXTRA_APPEARANCE, 0);
    boolean isOngoing = intent.getBooleanExtra(EXTRA_ONGOING, false);
    boolean acquireWakeLock = intent.getBooleanExtra(EXTRA_WAKELOCK, false);
    if (Utile.isDebug()) {
      Log.d(TAG, "onStartCommand, notificationId:" + notificationId
                     + "\ttitle:" + title
                     + "\tmsg:" + msg
                     + "\tremoteViewId:" + rViewId
                     + "\tongoing:" + isOngoing
                     + "\tacquireWakeLock:" + acquireWakeLock);
    }

    // The latest command decides the state. A request to hold the lock acquires it once, passing
    // 2000L. A later command without that request releases it.
    if (acquireWakeLock) {
      if (!mWakeLockAcquired) {
        AndroidUtile.AcquireWakeLock(this, ForegroundService.class.getCanonicalName(), 2000L);
        mWakeLockAcquired = true;
      }
    } else {
      if (mWakeLockAcquired) {
        AndroidUtile.ReleaseWakeLock(this, ForegroundService.class.getCanonicalName());
        mWakeLockAcquired = false;
      }
    }

    try {
      Notification notification = MNotification.buildNotification(this,
                                                                  clickAction,
                                                                  title,
                                                                  msg,
                                                                  isOngoing,
                                                                  rViewId,
                                                                  appearance,
                                                                  notificationId);
      // Using the same id that Stop cancels means a repeat command for that id replaces the shown
      // notification instead of adding a second one.
      startForeground(notificationId, notification);
    } catch (Throwable e) {
      if (Utile.isDebug()) {
        Utile.LogError(TAG, "onStartCommand, Exception:" + e);
      }
    }
    // The system will not recreate the service after killing it.
    return START_NOT_STICKY;
  }

}
