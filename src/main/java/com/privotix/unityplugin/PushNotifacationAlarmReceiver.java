/*
 * Retargets the incoming intent to PushNotifacationAlarmService in this package and starts it with
 * startWakefulService. A wake lock is held until the service calls completeWakefulIntent. For an
 * ordered broadcast it sets RESULT_OK. Failures are only printed.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class PushNotifacationAlarmReceiver extends WakefulBroadcastReceiver
{

  static final String TAG = "PushNotifacationAlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      // Logging has its own empty catch, so a logging failure cannot stop the service from
      // starting.
      Utile.LogDebug(TAG, "onReceive, context: " + context + ", intent: " + intent);
    }
    catch (Throwable e)
    {
    }
    try
    {
      ComponentName comp = new ComponentName(context.getPackageName(),
          PushNotifacationAlarmService.class.getName());
      // Start the service, keeping the device awake while it is launching.
      startWakefulService(context, (intent.setComponent(comp)));
      if (isOrderedBroadcast())
      {
        setResultCode(Activity.RESULT_OK);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
}
