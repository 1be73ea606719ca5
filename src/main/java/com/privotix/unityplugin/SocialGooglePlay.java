/*
 * Gives Unity static entry points for Google sign-in, leaderboards and achievements, and sends
 * sign-in results back to a Unity object as messages. Init may set the client ID.
 * InitSocialGooglePlay then stores the activity and the target object name and builds the one
 * SocialGooglePlayHelper that every other method forwards to. Each forwarding method does nothing
 * until that helper exists, so InitSocialGooglePlay must run first. Init must run before it for a
 * custom client ID to take effect, because the helper receives the ID only when it is constructed.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

// SDK+社交平台插件
public class SocialGooglePlay
{
	private static final String TAG = "MLSDK-SocialGooglePlay";
	
	// 全局上下文
	private static Context mContext;	
	private static String mUnityGameObject = "";
	
	// 有关错误信息
	private static final String ERROR_UNINIT = "ERROR_UNINIT";
	private static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";

	private static SocialGooglePlayHelper mSocialGooglePlayHelper;
	
	// Google Play Web client ID
	private static String mClientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
	
	/* 参数含义：
	{
		“clientId”：googleplay客户端ID
	}*/
	public static void Init(Map<String, Object> parameters)
	{
		// A null map is logged and ignored, and the current client ID stays as it was.
		if (parameters == null)
		{
			if (Utile.isDebug())
				Utile.LogError(TAG + ", Init, Error: parameters is null");
			return;
		}

		String clientId = "";
		// If the key is present, its value is turned into text with toString. If the key is
		// absent, clientId stays empty.
		if (parameters.containsKey("clientId"))
		{
			clientId = parameters.get("clientId").toString();
		}

		if (Utile.isDebug())
			Utile.LogDebug(TAG + ", Init, clientId: " + clientId);

		// Only a non-empty ID replaces mClientId, so passing an empty string keeps the previous
		// value.
		if (clientId != null && !clientId.isEmpty())
			mClientId = clientId;
	}
			
	// 初始化社交平台
	public static void InitSocialGooglePlay(Activity activity, String sendMessageTarget)
	{		
		// Both fields are static and are overwritten on every call. The listener below reads
		// mUnityGameObject when a callback fires, not when the listener is registered.
		mContext = activity;		
		mUnityGameObject = sendMessageTarget;
		
		// Each call replaces the helper, so sign-in state held by an earlier helper is dropped.
		mSocialGooglePlayHelper = new SocialGooglePlayHelper(activity, mClientId);
		mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayHelper.SignInListener() {
			@Override
			public void onSignInSucceeded(String email, String id, String idToken) {
				// With no target name, the result is dropped without any message.
				if (mUnityGameObject == null || mUnityGameObject.isEmpty())
					return;
				// Token type, email, account and token go out as separate messages before
				// OnSignInSucceeded, which carries an empty payload and closes the sequence.
				UnityBridge.sendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
				UnityBridge.sendMessage(mUnityGameObject, "OnSetEmail", email);
				UnityBridge.sendMessage(mUnityGameObject, "OnSetAccount", id);
				UnityBridge.sendMessage(mUnityGameObject, "OnSetToken", idToken);
				UnityBridge.sendMessage(mUnityGameObject, "OnSignInSucceeded", "");
			}

			@Override
			public void onSignInFailed(String errorMsg) {
				if (errorMsg == null)
					errorMsg = "Unkhown Error";
				if (mUnityGameObject == null || mUnityGameObject.isEmpty())
					return;
				// A failure also reports the token type first, then the error text.
				UnityBridge.sendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
				UnityBridge.sendMessage(mUnityGameObject, "OnSignInFailed", errorMsg);
			}

			@Override
			public void onSignInSilently(String email, String id, String idToken) {
				if (mUnityGameObject == null || mUnityGameObject.isEmpty())
					return;
				UnityBridge.sendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
				UnityBridge.sendMessage(mUnityGameObject, "OnSetEmail", email);
				UnityBridge.sendMessage(mUnityGameObject, "OnSetAccount", id);
				UnityBridge.sendMessage(mUnityGameObject, "OnSetToken", idToken);
				// This sends the same data sequence as a normal success but ends with
				// OnLightLoginSuccess, so the receiver can tell the two paths apart.
				UnityBridge.sendMessage(mUnityGameObject, "OnLightLoginSuccess", "");
			}
		});
	}

	// 判断是否安装了Google Play Service, 该服务是Google Play的底层支持服务
	public static boolean isGooglePlayServicesAvailable() {
		// Before InitSocialGooglePlay runs, mContext is null. Any Throwable from the check is
		// logged and reported as false, and so is any status other than SUCCESS.
		try {
			return GoogleApiAvailability.getInstance()
							.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
		} catch (Throwable ex) {
			if (Utile.isDebug())
				Utile.LogError(TAG + ", isGooglePlayServicesAvailable, Throwable: " + ex.toString());
		}
		return false;
	}

    public static void CheckAuthenticated()
    {
		// This and every later forwarding method returns without effect while the helper has not
		// been built.
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.checkAuthenticated();
	}
	
	// 登录
	public static void Login()
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.signIn();
	}

	// 登出
	public static void Logout()
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.signOut();
	}
	
	// 提交分数
	public static void SubmitScore(String leaderboardName, String score)
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.submitScore(leaderboardName, score);
	}
	
	// 显示指定排行榜
	// 空则显示所有的排行榜
	public static void ShowLeaderboard(String leaderboardName)
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.showLeaderboard(leaderboardName);
	}
	
	// 解锁成就
	public static void UnlockAchievement(String name)
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.unlockAchievement(name);
	}
	
	// 显示成就列表
	public static void ShowAchievements()
	{
		if(mSocialGooglePlayHelper == null)
			return;

		mSocialGooglePlayHelper.showAchievements();
	}
	
	// 资源返回给helper 处理
	public static void OnActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if(mSocialGooglePlayHelper == null)
			return;

		// The helper only logs these values.
		mSocialGooglePlayHelper.onActivityResult(requestCode, responseCode, intent);
	}
}
