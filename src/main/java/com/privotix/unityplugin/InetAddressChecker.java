/*
 * Tests on a background thread whether an address can be reached and reports the answer once per
 * check. check strips the address to a host, resolves it, tries InetAddress.isReachable, and falls
 * back to an HTTP request on the full address when that fails. The result goes to a one-shot Java
 * callback if one is set, otherwise to a Unity object as a JSON string. Both are told on the
 * worker thread, not on the thread that called check.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InetAddressChecker {
	public interface InetAddressCheckerCallback {
		void onNotify(boolean isReachable);
	}
/////////////////////////////////////////////////////////////
	private static final String TAG = "InetAddressChecker";
	private Context mContext = null;
	private String mAddress = "";
	/**
	 * Clamped to 4500 ms in the constructor and halved for each probe, so 8000 becomes 4500 and
	 * each probe waits up to 2250 ms.
	 */
	private int mTimeout = 5000;
	private InetAddress mInetAddress = null;
	/**
	 * Non-null while a check runs; volatile so the worker's reset is seen by the next caller of
	 * check.
	 */
	private volatile Thread mThread = null;
	private String mGameObjectName = "";
	private String mGameObjectMethodName = "";
	/**
	 * Takes precedence over the Unity target and is cleared each time it is used.
	 */
	private InetAddressCheckerCallback mInetAddressCheckerCallback = null;

	/**
	 * InetAddressChecker
	 * @param context Context
	 * @param address String
	 * @param timeout int: ms, max 4500 ms
	 */
	public InetAddressChecker(Context context, String address, int timeout) {
		mContext = context;
		mAddress = address;
		mTimeout = timeout;
		// Only an upper bound is applied; a negative value makes isReachable throw, which the
		// worker reports as a failed check.
		if (mTimeout > 4500) {
			mTimeout = 4500;
		}
	}
	/**
	 * 회신될 UnityGameObject 이름 설정
	 * @param name String
	 */
	public void SetUnityGameObjectName(String name) {
		mGameObjectName = name;
	}
	/**
	 * 회신될 UnityGameObject의 MessageCallback 함수명 설정
	 * @param name String
	 */
	public void SetUnityGameObjectMethodName(String name) {
		mGameObjectMethodName = name;
	}
	/**
	 * Java callback 등록 시킨다.
	 * @param pCallback InetAddressCheckerCallback
	 */
	public void SetJavaCallback(InetAddressCheckerCallback pCallback) {
		// A null argument leaves an earlier callback in place rather than clearing it.
		if (pCallback != null) {
			mInetAddressCheckerCallback = pCallback;
		}
	}
	/**
	 * 실행
	 * isReachable
	 */
	public void check() {
		// A null or empty address returns without any callback or message.
		if (mAddress == null || mAddress.isEmpty()) {
			return;
		}
		// Runs only one check at a time per instance. mThread is reset before the result is
		// told, so the callbacks, or any thread after them, can call check again.
		if (mThread != null) {
			return;
		}
		mThread = new Thread() {
			private boolean mIsReachable = false;

			@Override
			public void run() {
				try {
					// Failing to lower the priority only logs; the check carries on.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch(Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogWarn(TAG, "check, setThreadPriority Throwable: " + e.toString());
					}
				}

				try {
					// 스킴과 경로를 제거하여 호스트명만 남긴다.
					mInetAddress = InetAddress.getByName(hostOf(mAddress));
					String hostNameAndAddress = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";
					// Only half the timeout is spent here so the HTTP fallback can use the other
					// half.
					mIsReachable = mInetAddress.isReachable(mTimeout /2);

					// 도달 불가 시 HTTP 연결로 재확인
					if (!mIsReachable) {
						// The fallback can succeed even when the host does not answer
						// isReachable's probe.
						mIsReachable = isOnline();
					}

					if (mIsReachable) {
						if (Utile.isDebug()) {
							Utile.LogDebug(TAG, "check: " + hostNameAndAddress + ", Reachable: " + mIsReachable);
						}
					}
					else {
						if (Utile.isDebug()) {
							Utile.LogWarn(TAG, "check: " + hostNameAndAddress + ", Reachable: " + mIsReachable);
						}
					}

					mThread = null;
					OnCheckResult(true, "", mIsReachable);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "check, address: " + mAddress + ", Throwable: " + e.toString());
					}
					mThread = null;
					OnCheckResult(false, e.toString(), false);
				}
			}
		};
		mThread.setName(TAG);
		mThread.start();
	}
	private static String hostOf(String address) {
		String host = address.replace("http://", "").replace("https://", "");
		int end = host.indexOf('/');
		if (end >= 0) {
			host = host.substring(0, end);
		}
		return host;
	}
	/**
	 * Returns false without trying when no connected network is active. Only a 200 response counts
	 * as online; an address with no scheme, such as "example.com", fails to parse as a URL and
	 * also gives false.
	 */
	boolean isOnline() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) (new URL(mAddress).openConnection());
					urlConnection.setConnectTimeout(mTimeout /2);
					urlConnection.setReadTimeout(mTimeout /2);
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					if (Utile.isDebug()) {
						Utile.LogDebug(TAG, "isOnline, address: " + mAddress + ", responseCode: " + responseCode);
					}
					if (responseCode == 200) {
						urlConnection.disconnect();
						return true;
					}
					else {
						urlConnection.disconnect();
					}
				} catch(MalformedURLException e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				} catch(IOException e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				} catch(Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "isOnline, address: " + mAddress + ", Throwable: " + e.toString());
			}
		}
		return false;
	}

	//UnityGameObject 콜 + JavaCallback
	void OnCheckResult(boolean result, String errorMsg, boolean isReachable) {
		// Host fields are added only when mInetAddress is set; they go into the Unity message,
		// while the Java callback receives only isReachable.
		Map<String, String> map = new HashMap<String, String>();
		if (mInetAddress != null) {
			try {
				map.put("hostAddress", mInetAddress.getHostAddress());
				map.put("hostName", mInetAddress.getHostName());
			} catch (Throwable e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", ad, Throwable: " + e.toString());
				}
			}
		}
		if (mInetAddressCheckerCallback != null) {
			// Cleared before it is told, so that it may set itself again and check once more.
			InetAddressCheckerCallback callback = mInetAddressCheckerCallback;
			mInetAddressCheckerCallback = null;
			callback.onNotify(isReachable);
			return;
		}
		// result tells whether the check ran without throwing and isReachable is its answer; both
		// travel as the strings "true" or "false".
		String ss = "false";
		if (result) {
			ss = "true";
		}
		try {
			map.put("result", ss);
			map.put("errorMsg", errorMsg);
			ss = "false";
			if (isReachable) {
				ss = "true";
			}
			map.put("isReachable", ss);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", result, Throwable: " + e.toString());
			}
		}

		// If building the JSON fails, the Unity object still receives an empty string.
		String msg = "";
		try {
			msg = new JSONObject(map).toString();
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", json, Throwable: " + e.toString());
			}
		}
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "OnCheckResult, address: " + mAddress + ", msg: " + msg);
		}

		// Both the object name and the method name must be set, or nothing is sent.
		if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
			if (mGameObjectMethodName != null && !mGameObjectMethodName.isEmpty()) {
				UnityBridge.sendMessage(mGameObjectName, mGameObjectMethodName, msg);
			}
		}
	}
}
