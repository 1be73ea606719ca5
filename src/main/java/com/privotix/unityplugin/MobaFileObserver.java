/*
 * Watches files or directories and forwards each event to a Unity object as
 * "watchedPath|event|name", calling method "onEvent". A static map keyed by path keeps exactly one
 * observer per path. Add stops and replaces any existing observer for that path, and Remove stops
 * it and drops it from the map.
 */
package com.privotix.unityplugin;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobaFileObserver extends FileObserver {
	private static final String TAG = "MobaFileObserver";
	/**
	 * Created lazily by the first Add. The map holds strong references, which keeps observers from
	 * being garbage collected, since a collected FileObserver stops delivering events.
	 */
	private static Map<String, MobaFileObserver> foMap;

	private String mPath;
	private String gameObject;

	public MobaFileObserver(String gameObject, String path) {
		super(path);
		this.gameObject = gameObject;
		mPath = path;
	}

	public MobaFileObserver(String gameObject, String path, int mask) {
		super(path, mask);
		this.gameObject = gameObject;
		mPath = path;
	}

	public static void Add(String gameObject, String path) {
		Add(gameObject, path, ALL_EVENTS);
	}

	/**
	 * Errors are swallowed and are logged only when Utile.isDebug() is true, so a failed Add is
	 * silent to the caller.
	 */
	public static void Add(String gameObject, String path, int mask) {
		try {
			if (foMap == null) {
				foMap = new HashMap<>();
			} else {
				try {
					MobaFileObserver tFo = foMap.get(path);
					if(tFo != null) {
						tFo.stopWatching();
					}
				} catch(Throwable ex) {
					if(Utile.isDebug()) {
						Log.d(TAG, "Add 0, Exception:" + ex.toString());
					}
				}
			}
			MobaFileObserver fo = new MobaFileObserver(gameObject, path, mask);
			foMap.put(path, fo);
			fo.startWatching();
		} catch (Throwable ex) {
			if(Utile.isDebug()) {
				Log.d(TAG, "Add, Exception:" + ex.toString());
			}
		}
	}

	/**
	 * Does nothing for a path that was never added or when no Add has happened yet.
	 */
	public static void Remove(String path) {
		try {
			if (foMap == null) {
				return;
			}
			MobaFileObserver fo = foMap.get(path);
			if (fo == null) {
				return;
			}
			fo.stopWatching();
			foMap.remove(path);
		} catch (Throwable ex) {
			if(Utile.isDebug()) {
				Log.d(TAG, "Remove, Exception:" + ex.toString());
			}
		}
	}

	@Override
	public void onEvent(int event, String path) {
		// A null or empty name becomes "", so the message always has three fields. For example,
		// event 2 on "a.txt" gives "mPath|2|a.txt".
		if (TextUtils.isEmpty(path)) {
			path = "";
		}
		String text = mPath + "|" + event + "|" + path;
		if(Utile.isDebug()) {
			Log.d(TAG, "onEvent, " + text);
		}
		UnityBridge.sendMessage(gameObject, "onEvent", text);
	}
}
