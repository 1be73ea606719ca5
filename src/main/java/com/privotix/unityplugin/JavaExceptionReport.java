/*
 * Forwards Java-side error reports to a Unity object as JSON with className, functionName and info
 * keys. Init must run first with a non-empty object and method name, stored on the single instance
 * from getInstance; until then Report drops everything silently.
 */
package com.privotix.unityplugin;

import java.util.HashMap;

import org.json.JSONObject;

public class JavaExceptionReport {
	private static String TAG = "JavaExceptionReport";
	private String mGameObjectName = null;
	private String mFunctionName = null;

	private static JavaExceptionReport mInstance = null;
	
	public static JavaExceptionReport getInstance() {
		if (mInstance == null) {
			synchronized (JavaExceptionReport.class) {
				if (mInstance == null) {
					mInstance = new JavaExceptionReport();
				}
			}
		}
		return mInstance;
	}

	public void Init(String goName, String fncName) {
		mGameObjectName = goName;
		mFunctionName = fncName;
	}

	public void	Report(String className, String functionName, String info) {
		// Either name missing or empty drops the report without logging.
		if(mGameObjectName == null || mGameObjectName.isEmpty() || mFunctionName == null || mFunctionName.isEmpty())
			return;
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("className" , className);
		hm.put("functionName" , functionName);
		hm.put("info" , info);

		// A JSON failure leaves the message empty, and that empty message is still sent.
		String message = "";
		try {
			message = (new JSONObject(hm)).toString();		
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "Report, Json Exception: " + e);
			}
		}

		try {
			UnityBridge.sendMessage(mGameObjectName, mFunctionName, message);
		} catch(Exception e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "Report, UnitySendMessage Exception: " + e);
			}
		}
	}
}
