/*
 * Shared helpers for the location plugin. It forwards strings to Unity by calling
 * UnityPlayer.UnitySendMessage through reflection, holds a global debug flag that gates all log
 * output, and provides InetAddressChecker. InetAddressChecker decides on its own thread whether an
 * address is reachable, first by ICMP/echo and then by an HTTP request. It then notifies a
 * one-shot callback.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class LBSUtil {
    private static final String TAG = "LBSUtil";

    /**
     * Returns without sending if either name is null or empty. Reflection keeps this class free of
     * a compile-time dependency on the Unity player. Any failure, including a missing class, is
     * caught and logged with Log.e, which ignores the debug flag.
     */
    public static void sendMessage(String UnityGameObjectName, String UnityFunctionName, String text) {
        if (UnityGameObjectName == null || UnityGameObjectName.isEmpty()) {
            return;
        }
        if (UnityFunctionName == null || UnityFunctionName.isEmpty()) {
            return;
        }

        try {
            Class<?> loCSharpClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (loCSharpClass != null) {
                Method loUnitySendMessage = loCSharpClass.getDeclaredMethod(
                        "UnitySendMessage", new Class<?>[]{String.class, String.class, String.class});
                loUnitySendMessage.setAccessible(true);
                loUnitySendMessage.invoke(null, UnityGameObjectName,
                        UnityFunctionName, text);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "sendMessage, Throwable: " + ex.toString());
        }
    }

    /**
     * A single static flag shared by every caller; it starts false, so the Log helpers print
     * nothing until SetDebug(true).
     */
    private static boolean isDebug = false;


    public static boolean isDebug() {
        return isDebug;
    }

    public static void SetDebug(boolean isDebug) {
        LBSUtil.isDebug = isDebug;
    }


    public static void LogDebug(String TAG, String text) {
        if (isDebug()) {
            Log.d(TAG, text);
        }
    }

    public static void LogWarn(String TAG, String text) {
        if (isDebug()) {
            Log.w(TAG, text);
        }
    }

    public static void LogError(String TAG, String text) {
        if (isDebug()) {
            Log.e(TAG, text);
        }
    }

    public interface InetAddressCheckerCallback {
         void onNotify(boolean Reachable);
    }

    /**
     * Each instance runs at most one check at a time and notifies its callback at most once for
     * each SetJavaCallback.
     */
    public static class InetAddressChecker {
        private static final String TAG = "InetAddressChecker";

        private Context mContext;
        private String  mAddress;
        private int     mTimeout;
        private InetAddress mInetAddress = null;
        private Thread      mThread = null;
        private InetAddressCheckerCallback  mInetAddressCheckerCallback = null;
        public InetAddressChecker(Context context, String address, int timeout) {
            mContext = context;
            mAddress = address;
            mTimeout = timeout;
            // Timeouts above 4500 ms are clamped; the budget is later split in half between the
            // reachability probe and the HTTP connect.
            if(mTimeout > 4500) {
                mTimeout = 4500;
            }
        }

        /**
         * A null callback is ignored and any earlier callback is kept.
         */
        public void SetJavaCallback(InetAddressCheckerCallback callback) {
            if(callback != null) {
                mInetAddressCheckerCallback = callback;
            }
        }

        /**
         * Returns without calling the callback when the address is empty or a check is already
         * running, so the caller gets no notification in those cases.
         */
        public void check() {
            if(mAddress == null || mAddress.isEmpty()) {
                return;
            }
            if(mThread != null) {
                return;
            }
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ex) {
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogWarn(TAG, "check, setThreadPriority Throwable: " + ex.toString());
                        }
                    }
                    try {
                        mInetAddress = InetAddress.getByName(mAddress.replace("http://","").replace("https://","").split("/")[0]);
                        final String hostName = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";
                        // Uses half the timeout. With 4500 ms, the probe gets 2250 ms, and the
                        // HTTP fallback in isOnline gets the other 2250 ms as its connect timeout.
                        boolean isOnline = mInetAddress.isReachable(mTimeout / 2);
                        if(!isOnline) {
                            isOnline = isOnline();
                        }
                        if(isOnline) {
                            if(LBSUtil.isDebug()) {
                                LBSUtil.LogDebug(TAG, "check: " + hostName + ", Reachable: " + isOnline);
                            }
                        } else {
                            if(LBSUtil.isDebug()) {
                                LBSUtil.LogWarn(TAG, "check: " + hostName + ", Reachable: " + isOnline);
                            }
                        }
                        OnCheckResult(true, "", isOnline);
                    } catch (Throwable ex) {
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogError(TAG, "check, address: " + mAddress + ", Throwable: " + ex.toString());
                        }
                        OnCheckResult(false, ex.toString(), false);
                    }
                    // Clearing the thread allows check to run again, but OnCheckResult has already
                    // cleared the callback, so a new check notifies only after SetJavaCallback is
                    // called again.
                    mThread = null;
                }
            };
            mThread.setName(TAG);
            mThread.start();
        }

        /**
         * Requires an active, connected network and then issues a request to mAddress. It returns
         * true only for HTTP 200, and every other code or exception gives false.
         */
        boolean isOnline() {
            try {
                ConnectivityManager CM = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkinfo = CM.getActiveNetworkInfo();
                if ((networkinfo != null) && networkinfo.isConnected()) {
                    // 尝试用 HTTP 连接目标地址
                    HttpURLConnection con = null;
                    try {
                        URL url = new URL(mAddress);
                        con = (HttpURLConnection) url.openConnection();
                        con.setConnectTimeout(mTimeout / 2);
                        con.setReadTimeout(mTimeout / 2);
                        con.connect();
                        int responseCode = con.getResponseCode();
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogDebug(TAG, "isOnline, address: " + mAddress + ", responseCode: " + responseCode);
                        }
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            return true;
                        }
                    } catch (MalformedURLException e) {
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                        }
                    } catch (IOException e) {
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                        }
                    } catch (Throwable ex) {
                        if(LBSUtil.isDebug()) {
                            LBSUtil.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + ex.toString());
                        }
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            } catch (Throwable ex) {
                if(LBSUtil.isDebug()) {
                    LBSUtil.LogError(TAG, "isOnline, address: " + mAddress + ", Throwable: " + ex.toString());
                }
            }
            return false;
        }
        /**
         * Only isOnline reaches the callback. Clearing it afterwards makes the notification
         * one-shot.
         */
        void OnCheckResult(boolean isSuccess, String error, boolean isOnline) {
            if(mInetAddressCheckerCallback != null) {
                mInetAddressCheckerCallback.onNotify(isOnline);
                mInetAddressCheckerCallback = null;
            }
        }
    }
}
