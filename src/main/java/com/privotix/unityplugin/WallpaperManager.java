/*
 * Static entry points called from Unity that pass work to the Wallpaper singleton and report back
 * to Unity through UnitySendMessage. mGameObjectName and mDebug are shared by every method. Both
 * callbacks read mGameObjectName when they fire, so SetCallback needs to run before progress
 * arrives if Unity is to hear it. Clearing and applying the wallpaper use the platform
 * android.app.WallpaperManager directly.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public final class WallpaperManager 
{
	private static final String TAG = "WallpaperManager";
	
	/**
	 * Stays empty until SetCallback gets a non-null name. While it is empty, the callbacks still
	 * log but send nothing to Unity.
	 */
	private static String mGameObjectName = "";
	private static boolean mDebug = false;
	
	public static void SetDebug(boolean debug)
	{
		mDebug = debug;
		
		Wallpaper.getInstance().setDebug(debug);
	}
	
	public static void SetCallback(String gameObjectName, String parameters)
	{
		// A null name keeps the earlier target rather than clearing it. The parameters string is
		// only logged.
		if (gameObjectName != null)
		{
			mGameObjectName = gameObjectName;
		}
		
		if (mDebug)
		{
			Utile.LogDebug(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", parametersJson: " + parameters);
		}
	}
	
	public static void CreateLiveWallpaper(String parametersJson)
	{
		if (mDebug)
		{			
			Utile.LogDebug(TAG, "CreateLiveWallpaper, parametersJson: " + parametersJson);
		}

		Wallpaper.getInstance().createLiveWallpaper(UnityPlayer.currentActivity, parametersJson, new Wallpaper.ProgressCallback(){
			public void onNotify(float f)
			{
				if (mDebug)
				{			
					Utile.LogDebug(TAG, "CreateLiveWallpaper, ProgressCallback: " + f);
				}

				if (mGameObjectName != null && mGameObjectName.isEmpty() == false)
				{
					// The progress float is sent as text, so 0.5f reaches Unity as "0.5".
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLiveWallpaperProgress", String.valueOf(f));
				}
			}
		}, new Wallpaper.CompletedCallback(){
			public void onNotify(boolean succeeded, String errorMsg)
			{
				if (mDebug)
				{			
					Utile.LogDebug(TAG, "CreateLiveWallpaper, CompletedCallback, succeeded: " + succeeded + ", errorMsg: " + errorMsg);
				}

				if (mGameObjectName != null && mGameObjectName.isEmpty() == false)
				{
					// The succeeded flag is only logged; Unity receives errorMsg alone.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLiveWallpaperCompleted", errorMsg);
				}
			}
		});
	}
	
	public static void Cancel()
	{
		if (mDebug)
		{			
			Utile.LogDebug(TAG, "Cancel");
		}

		Wallpaper.getInstance().cancel();
	}
	
	public static String GetWallpaperFolderPath(Activity activity)
	{
		return Wallpaper.getInstance().getWallpaperFolderPath(activity);
	}
	
	public static String GetWallpaperVideoFilePath(Activity activity)
	{
		// Returns the File's absolute path as a string for Unity.
		return Wallpaper.getInstance().getWallpaperVideoFile(activity).getAbsolutePath();
	}
	
	public static String GetWallpaperCacheFolderPath(Activity activity, String pack)
	{
		return Wallpaper.getInstance().getWallpaperCacheFolderPath(activity, pack);
	}
	
	public static String GetWallpaperVideoCacheFilePath(Activity activity, String pack)
	{
		return Wallpaper.getInstance().getWallpaperVideoCacheFile(activity, pack).getAbsolutePath();
	}
	
	public static boolean ClearWallpaper(Activity activity)
	{
		if (mDebug)
		{
			Utile.LogDebug(TAG, "ClearWallpaper, activity: " + activity);
		}
		
		try
		{
			// Any Throwable from clear() is caught and turned into a false return.
			android.app.WallpaperManager.getInstance(activity).clear();
		}
		catch (Throwable e)
		{
    		if (mDebug)
    		{
    			Utile.LogError(TAG, "ClearWallpaper, Throwable: " + e.toString());
    		}
    		
			return false;
		}
		
		return true;
	}

	public static boolean SetLiveWallpaper(Activity activity)
	{
		if (mDebug)
		{
			Utile.LogDebug(TAG, "SetLiveWallpaper, activity: " + activity);
		}

		try
		{
			// Targets MyVideoWallpaperService inside this app's own package. The
			// change-live-wallpaper intent asks the system to show it for the user to apply, so
			// true only means the activity was started.
			ComponentName componentName = new ComponentName(activity.getPackageName(), MyVideoWallpaperService.class.getName());
			Intent intent = new Intent(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
    		if (mDebug)
    		{
    			Utile.LogError(TAG, "SetLiveWallpaper, Throwable: " + e.toString());
    		}
    		
			return false;
		}

		return true;
	}
}
