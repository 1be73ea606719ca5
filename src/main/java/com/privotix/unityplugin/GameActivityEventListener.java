package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Every callback is empty, so subclasses override only the events they need.
 */
public abstract class GameActivityEventListener
{
	public void onSplashPlayFinished()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{		
	}
}
