/*
 * Starts the game's SDKs at process launch. Android creates this content provider and calls
 * onCreate before Application.onCreate, and onCreate brings up the optional thread pool, then the
 * SDK module registry, then AppInfo, in that order. The provider itself serves no data.
 */
package com.privotix.unityplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.bytedance.ttgame.module.crash.api.RocketMini;

public class UnityInitProvider extends ContentProvider
{
    private static final String TAG = "MobaGame-UnityInitProvider";

    @Override
    public boolean onCreate()
    {
        initXThreadPool();
        // The game SDK's module registry, given the application as its context, finds the
        // modules' services through the manifest's meta-data.
        RocketMini.INSTANCE.initAfterAttachBaseContext(getContext());
        init();
        return true;
    }

    /**
     * Finds the pool class and its static Init(Context) by reflection, so a build without the pool
     * only logs a warning; a failure inside Init is logged the same way.
     */
    private void initXThreadPool()
    {
        // optional dependency, looked up by reflection
        try
        {
            Class<?> xThreadPoolClass = Class.forName("com.privotix.sdk.xthreadpool.XThreadPool");
            java.lang.reflect.Method initMethod = xThreadPoolClass.getDeclaredMethod("Init", Context.class);
            initMethod.invoke(null, getContext());
        }
        catch (Throwable e)
        {
            Log.w(TAG, "initXThreadPool, not found");
        }
    }

    /**
     * Failures in AppInfo.Init are logged and swallowed, so onCreate still returns true and app
     * startup continues.
     */
    private void init()
    {
        try
        {
            AppInfo.Init(getContext(), true);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "init, AppInfo.Init, Throwable: " + e.toString());
        }
    }

    /**
     * Each data operation is a stub: getType, query and insert return null, and delete and update
     * report zero rows.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
