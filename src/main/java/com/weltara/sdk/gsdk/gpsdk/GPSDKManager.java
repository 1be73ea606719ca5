/*
 * Static facade over GameProtect that keeps setup flags in static fields and forwards the
 * remaining calls unchanged. init reads those flags once to build a UserConfig from the context,
 * app id, region and sandbox choice, then passes it to GameProtect.init. For that reason,
 * setNativeTypeBundle only takes effect when it is called before init.
 */
package com.weltara.sdk.gsdk.gpsdk;

import android.content.Context;

import com.bytedance.gameprotect.GameProtect;
import com.bytedance.gameprotect.IEmulatorCallback;
import com.bytedance.gameprotect.UserConfig;

import java.util.Random;

public final class GPSDKManager {
	private static final String TAG = "GPSDKManager";

	/**
	 * init overwrites this with its own sandbox argument, so a value given to setSandbox before
	 * init does not survive the call.
	 */
	private static boolean mIsSandbox = false;
	private static boolean mIsDebug = false;
	private static boolean mIsNativeTypeBundle = false;

	private static boolean sInitialized = false;

	public static void setDebug(boolean isDebug) {
		mIsDebug = isDebug;
	}

	public static boolean isDebug() {
		return mIsDebug;
	}

	public static void setSandbox(boolean sandbox) {
		mIsSandbox = sandbox;
	}

	public static void setNativeTypeBundle(boolean isNativeTypeBundle) {
		mIsNativeTypeBundle = isNativeTypeBundle;
	}

	public static boolean isSandbox() {
		return mIsSandbox;
	}

	public static void init(Context context, String appId, int region, boolean sandbox) {
		setSandbox(sandbox);
		UserConfig.Builder builder = new UserConfig.Builder(context, appId);
		builder.setRegion(region);
		builder.setSandbox(sandbox);

		if (mIsNativeTypeBundle) {
			builder.setgpNativeType("BUNDLE");
		}

		GameProtect.init(builder.build());

		sInitialized = true;
	}

	public static void setUserInfo(int type, String value, long valid, String extra) {
		GameProtect.setUserInfo(type, value, valid, extra);
	}

	// value为空时赋一个随机值
	public static void setDeviceInfo(String key, String value) {
		String realValue = value;
		if (value == null || value.length() == 0) {
			// Masking with Long.MAX_VALUE clears the sign bit, so the text is always a
			// non-negative number; for example, a nextLong of -5 becomes 9223372036854775803.
			realValue = String.valueOf(new Random().nextLong() & Long.MAX_VALUE);
		}
		GameProtect.setDeviceInfo(key, realValue);
	}

	public static void isEmulator(IEmulatorCallback callback, long timeout) {
		GameProtect.isEmulator(callback, timeout);
	}

	public static void setPriority(int priority) {
		GameProtect.setPriority(priority);
	}

	public static void startGPInterface() {
		GameProtect.startGPInterface();
	}

	public static void reportRiskInfo(String mss) {
		GameProtect.reportRiskInfo(mss);
	}
}
