/*
 * Bridges a Unity game to the device's VturboManager network service and to Android's
 * ConnectivityManager for a second cellular data line. Static entry points keep one instance in
 * sInstance, ignore calls made before Init or after Quit, and forward to instance methods. Most
 * instance methods wrap a VturboManager call in a Runnable posted to a background HandlerThread,
 * then report the result to the named Unity game object through UnitySendMessage, often as
 * "|"-joined fields. ExecHandler is also the handler registered with VturboManager for events, and
 * it turns those messages into further Unity callbacks. ReadSystemInfo and ReadViceDataUsable
 * store mCanUseDualData and mViceSubId, which StartDualDataNetwork reads later, so those two must
 * finish first for it to request a network.
 */
package com.privotix.sdk.vivo;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.TelephonyNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vivo.vturbo.VturboManager;

public class VivoNetTurboSDK {
    private static final String TAG = "VivoNetTurboSDK";
    /**
     * Value that VturboManager's register and unregister calls return on success; listenEvents
     * sends "1" for it and "0" for any other value.
     */
    private static final int RESULT_CODE_SUCCESS = 0;

    private Activity mActivity;
    private String mGameObject;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    /**
     * When true, each step writes Log output; when false, the caught exceptions below pass with no
     * log at all.
     */
    private boolean mSandbox = false;
    private ConnectivityManager mCM;
    /**
     * Set only by readSystemInfo from the "support_dual_data" flag, and it stays false until that
     * read gets a non-null bundle.
     */
    private boolean mCanUseDualData;
    /**
     * Holds the last result of readViceDataUsable and is -1 before that; startDualDataNetwork
     * requests a network only when this is above 0.
     */
    private int mViceSubId = -1;
    /**
     * The single live instance; Init ignores repeat calls while it is set, and Quit clears it so a
     * later Init builds a fresh one.
     */
    private static VivoNetTurboSDK sInstance;

    private VivoNetTurboSDK() {}

    /**
     * Only the first call takes effect, so a second call with another activity or game object is
     * ignored until Quit has run.
     */
    public static void Init(Activity activity, boolean sandbox, String gameObject) {
        if (sInstance != null) {
            return;
        }
        sInstance = new VivoNetTurboSDK();
        sInstance.init(activity, sandbox, gameObject);
    }

    public static void CheckPermission(String code) {
        if (sInstance == null) {
            return;
        }
        sInstance.checkPermission(code);
    }

    public static void StartAuth(int cap) {
        if (sInstance == null) {
            return;
        }
        sInstance.startAuth(cap);
    }

    private static void ReadSdkVersion() {
        if (sInstance == null) {
            return;
        }
        sInstance.readSdkVersion();
    }

    public static void ListenEvents(int cap) {
        if (sInstance == null) {
            return;
        }
        sInstance.listenEvents(cap);
    }

    public static void NotifyAppToSystem(int cap, String jsonData) {
        if (sInstance == null) {
            return;
        }
        sInstance.notifyAppToSystem(cap, jsonData);
    }

    public static void ReadQoe() {
        if (sInstance == null) {
            return;
        }
        sInstance.readQoe();
    }

    public static void ReadCarrierInfo() {
        if (sInstance == null) {
            return;
        }
        sInstance.readCarrierInfo();
    }

    public static void ReadSystemInfo() {
        if (sInstance == null) {
            return;
        }
        sInstance.readSystemInfo();
    }

    public static void ReadViceDataUsable() {
        if (sInstance == null) {
            return;
        }
        sInstance.readViceDataUsable();
    }

    public static void StartDualDataNetwork() {
        if (sInstance == null) {
            return;
        }
        sInstance.startDualDataNetwork();
    }

    public static void StopDualDataNetwork() {
        if (sInstance == null) {
            return;
        }
        sInstance.stopDualDataNetwork();
    }

    /**
     * Runs synchronously on the calling thread, not on the worker, and returns false when there is
     * no instance.
     */
    public static boolean SupportDualWifi() {
        if (sInstance == null) {
            return false;
        }
        return sInstance.supportDualWifi();
    }

    /**
     * Returns -1 when there is no instance, the same value getDualWifiEnabledState gives when its
     * VturboManager call throws.
     */
    public static int GetDualWifiEnabledState() {
        if (sInstance == null) {
            return -1;
        }
        return sInstance.getDualWifiEnabledState();
    }

    public static void Quit() {
        if (sInstance == null) {
            return;
        }
        sInstance.quit();
        // quit runs before the reference is dropped, so every later static call is a no-op until
        // Init runs again.
        sInstance = null;
    }

    /**
     * Starts the worker thread whose looper backs mHandler; posted work and VturboManager events
     * then run there one at a time, in order.
     */
    private void init(Activity activity, boolean sandbox, String gameObject) {
        mActivity = activity;
        mSandbox = sandbox;
        mGameObject = gameObject;
        try {
            mHandlerThread = new HandlerThread("sdk-vapt-netturbo");
            mHandlerThread.start();
            // HandlerThread.getLooper waits for a started thread to create its looper, so null
            // here means the thread is no longer alive.
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                mHandler = new ExecHandler(looper, this);
            } else {
                // Looper not ready yet: retry shortly on the calling thread
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Looper looper = mHandlerThread.getLooper();
                        if (looper != null) {
                            mHandler = new ExecHandler(looper, VivoNetTurboSDK.this);
                        } else if (mSandbox) {
                            Log.d(TAG, "init, create handler failed");
                        }
                    }
                };
                Handler h = new Handler(Looper.myLooper());
                // Checks once more after 6 ms; if the looper is still null then, mHandler stays
                // null and later posts depend on the null checks in each method.
                h.postDelayed(r, 6L);
            }
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE; mCM is used only to
            // make and release the dual-data network request.
            mCM = (ConnectivityManager) activity.getSystemService("connectivity");
            if (mSandbox) {
                Log.d(TAG, "init, successfully");
            }
        } catch (Throwable e) {
            if (mSandbox) {
                Log.d(TAG, "init, Exception:" + e);
            }
        }
    }

    /**
     * Replies "1" or "0" to onCheckPermissionResult; if the VturboManager check throws, result
     * keeps its false default and the reply is "0".
     */
    private void checkPermission(String code) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    result = VturboManager.getInstance().checkPermission(code);
                } catch (Throwable e) {
                    if (mSandbox) {
                        Log.e(TAG, "checkPermission, 1, Exception:" + e);
                    }
                }
                try {
                    if (mSandbox) {
                        Log.d(TAG, "checkPermission, result:" + result);
                    }
                    UnityPlayer.UnitySendMessage(mGameObject, "onCheckPermissionResult", result ? "1" : "0");
                } catch (Exception e) {
                    if (mSandbox) {
                        Log.e(TAG, "checkPermission, 0, Exception:" + e);
                    }
                }
            }
        };
        // This method, unlike the others, handles a null mHandler: it retries once after 6 ms on
        // the caller's looper, and if the handler is still missing it replies "0" so Unity still
        // gets an answer.
        if (mHandler != null) {
            mHandler.post(r);
        } else {
            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        mHandler.post(r);
                    } else {
                        if (mSandbox) {
                            Log.d(TAG, "checkPermission, create handler failed");
                        }
                        UnityPlayer.UnitySendMessage(mGameObject, "onCheckPermissionResult", "0");
                    }
                }
            };
            Handler h = new Handler(Looper.myLooper());
            h.postDelayed(retry, 6L);
        }
    }

    /**
     * Posts with no null check, so it needs init to have created mHandler first.
     */
    private void startAuth(int cap) {
        AuthRunnable runnable = new AuthRunnable(cap, mGameObject, mSandbox);
        mHandler.post(runnable);
    }

    /**
     * Copies cap, game object and sandbox flag when it is built, so it holds no reference to the
     * SDK instance.
     */
    private static class AuthRunnable implements Runnable {
        private static final String TAG = "VivoNetTurboSDK_auth";
        private int mCap;
        private String mGameObject;
        private boolean mSandbox;

        private AuthRunnable(int cap, String gameObjectName, boolean sandbox) {
            this.mCap = cap;
            this.mGameObject = gameObjectName;
            this.mSandbox = sandbox;
        }

        @Override
        public void run() {
            try {
                String capStr = String.valueOf(mCap);
                int ret = VturboManager.getInstance().checkVTurboNetworkAuthenticated(mCap);
                if (mSandbox) {
                    Log.d(TAG, "startAuth, cap:" + mCap + ", ret:" + ret);
                }
                StringBuilder sb = new StringBuilder();
                sb.append(capStr);
                sb.append("|");
                // The reply has the form "<cap>|<1 or 0>", with 1 only when the check returns 0;
                // for example cap 4 with ret 0 sends "4|1", and ret -2 sends "4|0".
                sb.append(ret == 0 ? "1" : "0");
                String toUnityStr = sb.toString();
                UnityPlayer.UnitySendMessage(mGameObject, "onCheckVTurboNetworkAuthenticated" , toUnityStr);
            } catch (Throwable e) {
                if (mSandbox) {
                    Log.d(TAG, "startAuth, Exeption:" + e);
                }
            }
        }
    }

    private void readSdkVersion() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String version = VturboManager.getInstance().getVTurboNetworkVersion();
                    if (mSandbox) {
                        Log.d(TAG, "readSdkVersion, version:" + version);
                    }
                    // A null or empty version goes to Unity as "", so the reply always carries a
                    // string.
                    String toUnityStr = (!TextUtils.isEmpty(version)) ? version : "";
                    UnityPlayer.UnitySendMessage(mGameObject, "onGetVTurboNetworkVersion", toUnityStr);
                } catch (Throwable e) {
                    if (mSandbox) {
                        Log.d(TAG, "readSdkVersion, Exeption:" + e);
                    }
                }
            }
        };
        mHandler.post(r);
    }

    /**
     * Runs on the calling thread, not the worker. Cap 0 unregisters; any other cap registers
     * mHandler with that cap, so events then arrive in ExecHandler.handleMessage on the worker
     * thread.
     */
    private void listenEvents(int cap) {
        try {
            if (cap == 0) {
                int ret = VturboManager.getInstance().unregisterVTurboNetworkEvents(mHandler);
                UnityPlayer.UnitySendMessage(mGameObject, "onUnregisterVTurboNetworkEvents", ret == RESULT_CODE_SUCCESS ? "1" : "0");
            } else {
                int ret = VturboManager.getInstance().registerVTurboNetworkEvents(mHandler, cap);
                UnityPlayer.UnitySendMessage(mGameObject, "onRegisterVTurboNetworkEvents", ret == RESULT_CODE_SUCCESS ? "1" : "0");
            }
        } catch (Throwable e) {
            if (mSandbox) {
                Log.e(TAG, "listenEvents Exeption:" + e);
            }
        }
    }

    /**
     * Sends message code 100 to the reset notify and codes 101 to 103 to the QoE, preload and
     * carrier notifies. Other codes are ignored, and so are messages whose obj is not a Bundle.
     */
    private static class ExecHandler extends Handler {
        private static final String TAG = "ExecHandler";
        private VivoNetTurboSDK mTurboSDK;

        public ExecHandler(Looper looper, VivoNetTurboSDK turboSDK) {
            super(looper);
            this.mTurboSDK = turboSDK;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 100) {
                    mTurboSDK.onServiceResetNotify();
                } else if (msg.what == 101) {
                    if (msg.obj instanceof Bundle) {
                        mTurboSDK.onQoeInfoNotify((Bundle) msg.obj);
                    }
                } else if (msg.what == 102) {
                    if (msg.obj instanceof Bundle) {
                        mTurboSDK.onPreloadNotify((Bundle) msg.obj);
                    }
                } else if (msg.what == 103) {
                    if (msg.obj instanceof Bundle) {
                        mTurboSDK.onCarrierInfoNotify((Bundle) msg.obj);
                    }
                }
            } catch (Throwable e) {
                if (mTurboSDK.mSandbox) {
                    Log.d(TAG, "handleMessage, Exception:" + e);
                }
            }
        }
    }

    private void onServiceResetNotify() {
        try {
            if (mSandbox) {
                Log.d(TAG, "onServiceResetNotify");
            }
            // The reset event carries no data, so the payload is an empty string.
            UnityPlayer.UnitySendMessage(mGameObject, "onServiceResetNotify", "");
        } catch (Throwable e) {
            if (mSandbox) {
                Log.e(TAG, "onServiceResetNotify Exeption:" + e);
            }
        }
    }

    private void onQoeInfoNotify(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (mSandbox) {
            Log.d(TAG, "onQoeInfoNotify, bundle:" + bundle);
        }
        // A bundle with no "qoeLevel" key sends "-1" to Unity.
        int qoeLevel = bundle.getInt("qoeLevel", -1);
        UnityPlayer.UnitySendMessage(mGameObject, "onQoeInfoNotify" , String.valueOf(qoeLevel));
    }

    private void onPreloadNotify(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (mSandbox) {
            Log.d(TAG, "onPreloadNotify, bundle:" + bundle);
        }
        int scene = bundle.getInt("preloadScene", -1);
        String traceId = bundle.getString("preloadTraceId");
        StringBuilder sb = new StringBuilder();
        sb.append(scene);
        sb.append("|");
        // getString returns null for a missing trace id, and StringBuilder appends that as the
        // text "null"; for example scene 2 with no id gives "2|null".
        sb.append(traceId);
        String s = sb.toString();
        UnityPlayer.UnitySendMessage(mGameObject, "onPreloadNotify" , s);
    }

    private void onCarrierInfoNotify(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (mSandbox) {
            Log.d(TAG, "onCarrierInfoNotify bundle:" + bundle);
        }
        boolean carrierInfoSpeedLimit = bundle.getBoolean("carrierInfoSpeedLimit", false);
        long ambrUp = 0;
        long ambrDl = 0;
        // Bandwidth values are read only when the speed-limit flag is set and otherwise stay 0;
        // for example an unlimited line sends "0|0|0" and a limited one might send "1|5000|20000".
        if (carrierInfoSpeedLimit) {
            ambrUp = bundle.getLong("ambr_up", 0);
            ambrDl = bundle.getLong("ambr_dl", 0);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(carrierInfoSpeedLimit ? "1" : "0");
        sb.append("|");
        sb.append(ambrUp);
        sb.append("|");
        sb.append(ambrDl);
        String s = sb.toString();
        UnityPlayer.UnitySendMessage(mGameObject, "onCarrierInfoNotify" , s);
    }

    /**
     * Forwards only events 2, 3 and 10, and only with non-empty JSON; other events and empty JSON
     * get no Unity reply. The event number shows up only in the log, since each allowed event
     * makes the same notifySceneInfoToSystem call.
     */
    private void notifyAppToSystem(final int event, final String jsonData) {
        if (event == 2 || event == 3 || event == 10) {
            if (TextUtils.isEmpty(jsonData)) {
                return;
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        String ret = VturboManager.getInstance().notifySceneInfoToSystem(jsonData);
                        if (mSandbox) {
                            Log.d(TAG, "notifyAppToSystem, event:" + event + ", jsonData:" + jsonData + ", ret:" + ret);
                        }
                        // A null or empty result is sent as "".
                        String toUnityStr = !TextUtils.isEmpty(ret) ? ret : "";
                        UnityPlayer.UnitySendMessage(mGameObject, "onNotifyAppToSystem" , toUnityStr);
                    } catch (Throwable e) {
                        if (mSandbox) {
                            Log.e(TAG, "notifyAppToSystem Exception:" + e);
                        }
                    }
                }
            };
            mHandler.post(r);
        } else {
            if (mSandbox) {
                Log.d(TAG, "notifyAppToSystem, event unsupported");
            }
        }
    }

    private void readQoe() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = VturboManager.getInstance().getVTurboNetworkQoEInfo();
                    if (mSandbox) {
                        Log.d(TAG, "readQoe, bundle:" + bundle);
                    }
                    // "" tells Unity the service returned no bundle, unlike "-1", which means a
                    // bundle that lacks the level.
                    String toUnityStr = "";
                    if (bundle != null) {
                        int level = bundle.getInt("qoeLevel", -1);
                        toUnityStr = String.valueOf(level);
                    }
                    UnityPlayer.UnitySendMessage(mGameObject, "onReadQoe" , toUnityStr);
                } catch (Throwable e) {
                    if (mSandbox) {
                        Log.e(TAG, "readQoe Exception:" + e);
                    }
                }
            }
        };
        mHandler.post(r);
    }

    private void readCarrierInfo() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = VturboManager.getInstance().getVTurboNetworkCarrierInfo();
                    if (mSandbox) {
                        Log.d(TAG, "readCarrierInfo, bundle:" + bundle);
                    }
                    boolean carrierInfoSpeedLimit = false;
                    if (bundle != null) {
                        carrierInfoSpeedLimit = bundle.getBoolean("carrierInfoSpeedLimit", false);
                    }
                    long ambrUp = 0;
                    long ambrDl = 0;
                    // carrierInfoSpeedLimit can be true only when bundle is non-null, so these
                    // reads never touch a null bundle.
                    if (carrierInfoSpeedLimit) {
                        ambrUp = bundle.getLong("ambr_up", 0);
                        ambrDl = bundle.getLong("ambr_dl", 0);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(carrierInfoSpeedLimit ? "1" : "0");
                    sb.append("|");
                    sb.append(ambrUp);
                    sb.append("|");
                    sb.append(ambrDl);
                    String toUnityStr = sb.toString();
                    UnityPlayer.UnitySendMessage(mGameObject, "onReadCarrierInfo", toUnityStr);
                } catch (Throwable e) {
                    if (mSandbox) {
                        Log.e(TAG, "readCarrierInfo Exception:" + e);
                    }
                }
            }
        };
        mHandler.post(r);
    }

    private void readSystemInfo() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = VturboManager.getInstance().getVTurboNetworkSystemInfo();
                    if (mSandbox) {
                        Log.d(TAG, "readSystemInfo, bundle:" + bundle);
                    }
                    String toUnityStr = "";
                    if (bundle != null) {
                        int value = bundle.getBoolean("support_dual_data", false) ? 1 : 0;
                        // Stored for startDualDataNetwork. A null bundle leaves the earlier value
                        // in place and sends "".
                        mCanUseDualData = value == 1;
                        toUnityStr = value == 1 ? "1" : "0";
                    }
                    UnityPlayer.UnitySendMessage(mGameObject, "onReadSystemInfo" , toUnityStr);
                } catch (Throwable e) {
                    if (mSandbox) {
                        Log.e(TAG, "readSystemInfo Exception:" + e);
                    }
                }
            }
        };
        mHandler.post(r);
    }

    private void readViceDataUsable() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    int ret = VturboManager.getInstance().getVTurboNetworkCurProcDualDataUsable();
                    if (mSandbox) {
                        Log.d(TAG, "readViceDataUsable, ret:" + ret);
                    }
                    // The raw result is stored as the subscription id; startDualDataNetwork counts
                    // only values above 0 as usable.
                    mViceSubId = ret;
                    UnityPlayer.UnitySendMessage(mGameObject, "onReadViceDataUsable" , String.valueOf(ret));
                } catch (Exception e) {
                    if (mSandbox) {
                        Log.e(TAG, "readViceDataUsable err = " + e.getMessage());
                    }
                }
            }
        };
        mHandler.post(r);
    }

    /**
     * Sends "-1" when dual data is unsupported or the API level is below 30, "0" when it is
     * supported but mViceSubId is not above 0, and "1" otherwise.
     */
    private void startDualDataNetwork() {
        if (mSandbox) {
            Log.d(TAG, "startDualDataNetwork support dual data: " + mCanUseDualData + ", viceSubId = " + mViceSubId);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int ret = -1;
                // API level 30 is where TelephonyNetworkSpecifier, used below to pick the
                // subscription, was added.
                if (mCanUseDualData && Build.VERSION.SDK_INT >= 30) {
                    ret = 0;
                    if (mViceSubId > 0) {
                        // With false, this returns the stored callback if one exists, so repeated
                        // starts reuse one callback object, requested only once, until
                        // StopDualDataNetwork clears it.
                        ConnectivityManager.NetworkCallback existing = NetworkCallbackApi.getCallback(true, mSandbox);
                        ConnectivityManager.NetworkCallback back = NetworkCallbackApi.getCallback(false, mSandbox);
                        // existing is null exactly when no callback is held, and in that case back
                        // is the one just created. So the request is made only on the first start
                        // after a clean; later starts reuse the held callback.
                        if (back != null && existing == null) {
                            NetworkRequest.Builder builder = new NetworkRequest.Builder();
                            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            NetworkSpecifier networkSpecifier = new TelephonyNetworkSpecifier.Builder()
                                    .setSubscriptionId(mViceSubId).build();
                            builder.setNetworkSpecifier(networkSpecifier);
                            // The request stays active until stopDualDataNetwork unregisters this
                            // same callback object.
                            mCM.requestNetwork(builder.build(), back);
                        }
                        // Also 1 when a callback was already held and no new request was made.
                        ret = 1;
                    }
                }
                UnityPlayer.UnitySendMessage(mGameObject, "onstartDualDataNetwork" , String.valueOf(ret));
            }
        };
        mHandler.post(r);
    }

    /**
     * Does nothing below API 30 or when no callback is held. Otherwise it releases the request and
     * clears the holder so the next start requests again. It sends no Unity reply.
     */
    private void stopDualDataNetwork() {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ConnectivityManager.NetworkCallback back = NetworkCallbackApi.getCallback(true, mSandbox);
                if (back == null) {
                    return;
                }
                mCM.unregisterNetworkCallback(back);
                NetworkCallbackApi.clean();
            }
        };
        mHandler.post(r);
    }

    /**
     * Runs synchronously on the calling thread and returns false when the VturboManager call
     * throws.
     */
    private boolean supportDualWifi() {
        boolean ret = false;
        try {
            ret = VturboManager.getInstance().supportDualWifi(mActivity);
            if (mSandbox) {
                Log.d(TAG, "supportDualWifi, ret:" + ret);
            }
        } catch (Throwable e) {
            if (mSandbox) {
                Log.d(TAG, "getDualWifiEnabledState, Exception:" + e);
            }
        }
        return ret;
    }

    /**
     * Runs synchronously and returns -1 when the VturboManager call throws.
     */
    public int getDualWifiEnabledState() {
        int ret = -1;
        try {
            ret = VturboManager.getInstance().getDualWifiEnabledState(mActivity);
            if (mSandbox) {
                Log.d(TAG, "getDualWifiEnabledState, ret:" + ret);
            }
        } catch (Throwable e) {
            if (mSandbox) {
                Log.d(TAG, "getDualWifiEnabledState, Exception:" + e);
            }
        }
        return ret;
    }

    /**
     * Static holder for at most one network callback, shared by every SDK instance; start and stop
     * reach it from the worker thread.
     */
    private static class NetworkCallbackApi {
        private static ConnectivityManager.NetworkCallback callback;

        /**
         * With isClean true it only reads the held callback, which may be null. With false it
         * returns the held one, or creates and stores a new one.
         */
        private static ConnectivityManager.NetworkCallback getCallback(boolean isClean, boolean sandbox) {
            if (isClean) {
                return callback;
            }
            if (callback != null) {
                return callback;
            }
            return callback = new TestNetworkCallback(sandbox);
        }

        public static void clean() {
            callback = null;
        }

        /**
         * Reacts to availability and loss only by logging in sandbox mode, and does nothing else
         * with the network.
         */
        private static class TestNetworkCallback extends ConnectivityManager.NetworkCallback {
            private static final String TAG = "TestNetworkCallback";
            private boolean mSandbox;

            private TestNetworkCallback(boolean sandbox) {
                this.mSandbox = sandbox;
            }

            @Override
            public void onAvailable(Network network) {
                if (mSandbox) {
                    Log.d(TAG, "onAvailable network:" + network);
                }
            }

            @Override
            public void onLost(Network network) {
                if (mSandbox) {
                    Log.d(TAG, "onLost network:" + network);
                }
            }
        }
    }

    /**
     * Asks the worker looper to stop once the messages already due have run, then unregisters the
     * event handler. mHandler stays set, but Handler.post returns false after the looper quits, so
     * later work is not run.
     */
    public void quit() {
        try {
            mHandler.getLooper().quitSafely();
            VturboManager.getInstance().unregisterVTurboNetworkEvents(mHandler);
            if (mSandbox) {
                Log.d(TAG, "quit");
            }
        } catch (Throwable e) {
            if (mSandbox) {
                Log.d(TAG, "quit, Exception:" + e);
            }
        }
    }
}
