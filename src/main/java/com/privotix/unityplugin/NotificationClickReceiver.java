/*
 * Handles a broadcast about a pushed notification: it reads an int type and a bundle of name,
 * end_time, test_id and usr_label strings, turning each missing value into an empty string, then
 * reports the event. For the notification_clicked action it then starts the app's launcher
 * activity with the same four strings attached under BUNDLE. notification_cancelled is only
 * logged, and any other action gets the report and nothing else.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class NotificationClickReceiver extends BroadcastReceiver
{
	public final static String TAG = "NotificationClickReceiver";

	public final static String TYPE = "type";

	/**
	 * Evaluates to "NotificationClickReceiver-bundle"; the incoming bundle and the one sent to the
	 * launcher activity use this same key.
	 */
	public final static String BUNDLE = TAG + "-bundle";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action == null)
		{
			action = "";
		}

		// An intent without this extra reads as -1.
		int type = intent.getIntExtra(TYPE, -1);
		Bundle bundle = intent.getBundleExtra(BUNDLE);
		String name = "";
		String endTime = "";
		String testId = "";
		String userLabel = "";
		if (bundle != null)
		{
			name = bundle.getString("name");
			name = name == null ? "" : name;

			endTime = bundle.getString("end_time");
			endTime = endTime == null ? "" : endTime;

			testId = bundle.getString("test_id");
			testId = testId == null ? "" : testId;

			userLabel = bundle.getString("usr_label");
			userLabel = userLabel == null ? "" : userLabel;
		}

		if (Utile.isDebug())
			Utile.LogDebug(TAG, "onReceive, "
			    + "action: " + action 
			    + ", type: " + type
			    + ", name: " + name
			    + ", test_id:" + testId
			    + ", end_time:" + endTime
			    + ", usr_label:" + userLabel
    );

		// Runs before the action check, so every broadcast is reported, including cancelled and
		// unknown actions; the flag string and "1" are fixed.
		PushNotification.PushReporter.report(context, name, "|0|0|1|0|0|", testId, "1", endTime, userLabel);
		
		if (action.equals("notification_clicked"))
		{
			if( Utile.isDebug() )
				Utile.LogDebug(TAG, "onReceive, notification_clicked");

			// Bring the app's launcher activity to the front with the push data attached.
			try
			{
				Context ac = context.getApplicationContext();

				String packageName = ac.getPackageName();

				PackageManager packageManager = ac.getPackageManager();
				// This is null when the package has no launcher activity; the NullPointerException
				// on the next line lands in the catch below and is only logged.
				Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
				ComponentName componentName = launchIntentForPackage.getComponent();
				String className = componentName.getClassName();

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK is needed because a receiver's context is not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setComponent(new ComponentName(packageName, className));

				Bundle b = new Bundle();
				b.putString("name", name);
				b.putString("end_time", endTime);
				b.putString("test_id", testId);
				b.putString("usr_label", userLabel);
				i.putExtra(BUNDLE, b);

				context.startActivity(i);

				// The CLOSE_SYSTEM_DIALOGS broadcast is sent only on API 29 and higher.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					Intent closeSystemDialogsIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
					context.sendBroadcast(closeSystemDialogsIntent);
				}
			}
			catch (Throwable e)
			{
				if( Utile.isDebug() )
					Utile.LogError(TAG, "onReceive, notification_clicked, Throwable: " + e.toString());
			}
		}
		else if (action.equals("notification_cancelled"))
		{
			if( Utile.isDebug() )
				Utile.LogDebug(TAG, "onReceive, notification_cancelled");
		}
	}
}
