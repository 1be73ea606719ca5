package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

/**
 * Every callback is empty, so subclasses override only the events they need. MobaGameUnityActivity
 * calls them for each listener added through AddGameActivityEventListener, passing itself as the
 * activity; the splash videos call onSplashPlayFinished.
 */
public abstract class GameActivityEventListener
{
	public void onNewIntent(Activity activity, Intent intent)
	{
	}

	public void onStart(Activity activity)
	{
	}

	public void onRestart(Activity activity)
	{
	}

	public void onResume(Activity activity)
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
	}

	public void onSplashPlayFinished(Activity activity)
	{
	}
}
