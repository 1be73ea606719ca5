/*
 * Wraps the Firebase Analytics bridge so the plugin keeps working when that bridge class is
 * absent. A static initializer tries once to load the Analytics class by name. Each public method
 * then looks up the matching static method on it and invokes it by reflection. Every method
 * returns quietly, or returns an empty string, when the class was not found or the call throws.
 * Errors are only logged in debug builds. FireBaseInit must run first so that FirebaseApp is set
 * up before the Analytics Init is invoked.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.firebase.FirebaseApp;

import java.lang.reflect.Method;

public class FireBase {

	static final String TAG = "MLSDK-FireBase";

	/**
	 * Stays null when the class cannot be loaded, and every method checks it before doing any
	 * reflection.
	 */
	private static Class<?> clazzAnalytics;

	static {

		// FirebaseAnalytics
		try {
			clazzAnalytics = Class.forName("com.privotix.unityplugin.firebase.Analytics");
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Log.d(TAG, "FirebaseAnalytics, Exception:" + e);
			}
		}
	}

	/**
	 * FirebaseApp.Init is called unguarded and before initAnalytics, so an exception thrown there
	 * propagates and Analytics never initialises.
	 */
	public static void FireBaseInit(Context context) {
		if( Utile.isDebug() ) {
			Utile.LogDebug( TAG, "FireBaseInit, context: " + context );
		}

		// FirebaseApp
		FirebaseApp.Init( context );

		// FirebaseAnalytics
		initAnalytics( context );
	}

	public static void LogEvent(String _eventName, String _jsonParams) {
		if(clazzAnalytics == null) {
			return;
		}
		try {
			// The method is looked up again on every call; parameter types must match the static
			// signature exactly or NoSuchMethodException is caught below.
			Method method = clazzAnalytics.getDeclaredMethod("LogEvent", String.class, String.class);
			method.invoke(null, _eventName, _jsonParams);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "LogEvent, Exception: " + e.toString());
			}
		}
	}

	/**
	 * Returns the invoked value only when it is non-empty; a missing class, a null or empty
	 * result, or any exception all yield "".
	 */
	public static String GetValue(String _keyName) {
		if(clazzAnalytics == null) {
			return "";
		}
		String defaultValue = "";
		try {
			Method method = clazzAnalytics.getDeclaredMethod("GetValue", String.class);
			// A non-String return value causes a ClassCastException here, which is caught and
			// turns into the empty default.
			String value = (String) method.invoke(null, _keyName);
			defaultValue = !TextUtils.isEmpty(value) ? value : defaultValue;
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetValue, Exception: " + e.toString());
			}
		}
		return defaultValue;
	}

	private static void initAnalytics(Context context) {
		if(clazzAnalytics == null) {
			return;
		}
		try {
			Method method = clazzAnalytics.getDeclaredMethod("Init", Context.class);
			method.invoke(null, context);

		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "initAnalytics, Exception: " + e.toString());
			}
		}
	}

	/**
	 * Nothing is returned here; any result of the invoked method is not read by this wrapper.
	 */
	public static void GetAppInstanceId(Context context, String gameObjectName) {
		if(clazzAnalytics == null) {
			return;
		}
		try {
			Method method  = clazzAnalytics.getDeclaredMethod("GetAppInstanceId", Context.class, String.class);
			method.invoke(null, context, gameObjectName);

		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetAppInstanceId, Exception: " + e.toString());
			}
		}
	}

	public static void SetCollectionEnabled(boolean _enabled) {
		if(clazzAnalytics == null) {
			return;
		}
		try {
			// The lookup uses the primitive boolean.class, so the target must declare a primitive
			// parameter; invoke autoboxes _enabled to match.
			Method method = clazzAnalytics.getDeclaredMethod("SetCollectionEnabled", boolean.class);
			method.invoke(null, _enabled);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "SetCollectionEnabled, Exception: " + e.toString());
			}
		}
	}

}
