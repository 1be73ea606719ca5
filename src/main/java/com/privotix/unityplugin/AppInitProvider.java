/*
 * Android creates content providers declared in the manifest and calls their onCreate before the
 * Application's onCreate, so this provider runs AppInfo setup early in process start. Any
 * Throwable from AppInfo.Init is logged and swallowed, and onCreate still returns true. The data
 * methods serve nothing: they return null or zero rows.
 */
package com.privotix.unityplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class AppInitProvider extends ContentProvider {
    private static final String TAG = "MobaGame-AppInitProvider";

    public boolean onCreate() {
        init();
        return true;
    }

    private void init() {
        try {
            AppInfo.Init(getContext(), false);
        } catch (Throwable e) {
            Log.e(TAG, "init, AppInfo.Init, Throwable: " + e.toString());
        }
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        return null;
    }

    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }


    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
