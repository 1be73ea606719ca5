/*
 * Reaches a reporting client class through reflection: one method reads its private static debug
 * flag, and two others call its static log and error methods. The class and member are looked up
 * again on every call. Any failure, such as the class being absent, is logged under TAG and
 * swallowed, so the flag reads false and sends do nothing. LogExtraInfo carries optional metrics
 * passed along with a log.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SDKReportClientBridge
{
	private static final String TAG = "SDKReportClientBridge";

	public static boolean IsDebugMode()
	{
		try
		{
			Field appKeyField = Class.forName("com.lanrevo.sdk.SDKReportClient").getDeclaredField("mIsDebugMode");
			appKeyField.setAccessible(true);
			// get(null) works only because the field is static; a null value throws here and the
			// method returns false.
			return Boolean.parseBoolean(appKeyField.get(null).toString());
		} catch (Throwable e)
		{
			Log.e(TAG, "IsDebugMode, Throwable: " + e.toString());
		}
		return false;
	}

	public static void SendLog(String logText, LogExtraInfo logExtraInfo)
	{
		try
		{
			// The lookup matches parameter types exactly, so the target must accept this nested
			// LogExtraInfo class, or the log is dropped.
			Method logMethod = Class.forName("com.lanrevo.sdk.SDKReportClient").getDeclaredMethod("SendLog", String.class, LogExtraInfo.class);
			logMethod.setAccessible(true);
			logMethod.invoke(null, logText, logExtraInfo);
		} catch (Throwable e)
		{
			Log.e(TAG, "SendLog, Throwable: " + e.toString());
		}
	}

	public static void SendError(String errorText)
	{
		try
		{
			Method logMethod = Class.forName("com.lanrevo.sdk.SDKReportClient").getDeclaredMethod("SendError", String.class);
			logMethod.setAccessible(true);
			logMethod.invoke(null, errorText);
		} catch (Throwable e)
		{
			Log.e(TAG, "SendError, Throwable: " + e.toString());
		}
	}

	public static class LogExtraInfo
	{
		public long mUnzipTotalTimeMS;
		public String mUnzipErrorFile;

		public int mFreeDiskspace;
		public int mTotalDiskspace;
		public int mPackageSize;
		public int mAppSize;
		public int mDataSize;
		public int mCacheSize;

		public String mUnzipVersion;
		public int mCPUMaxFreq;
		public int mSystemMemory;
		public int mAvailableMemory;
		public int mPSSBegin;
		public int mPSSEnd;
		public int mThreadCount;

		/**
		 * Unset fields default to zero or empty text rather than null.
		 */
		public LogExtraInfo()
		{
			mUnzipTotalTimeMS = 0;
			mUnzipErrorFile = "";
			mFreeDiskspace = 0;
			mTotalDiskspace = 0;
			mPackageSize = 0;
			mAppSize = 0;
			mDataSize = 0;
			mCacheSize = 0;
			mUnzipVersion = "";
			mCPUMaxFreq = 0;
			mSystemMemory = 0;
			mAvailableMemory = 0;
			mPSSBegin = 0;
			mPSSEnd = 0;
			mThreadCount = 0;
		}
	}
}
