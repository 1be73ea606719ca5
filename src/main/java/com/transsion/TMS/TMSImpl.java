/*
 * Static bridge from a Unity game to TMSManager. Init creates the manager once and starts the
 * service on a lazily created single-thread executor. RegisterCallBack stores the Unity receiver
 * names and forwards each systemCallback to Unity as "type;flag". Action requests are queued on
 * the executor, return at once (the boolean ones always return false) and only log the manager's
 * result. Query methods call the manager directly on the caller's thread and fall back to false,
 * 0.0f or "" while Init has not run. IsPrimaryCellularNetwork works without the manager, reading
 * network capabilities through the Unity current activity.
 */
package com.transsion.TMS;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.tms.sdk.TMSConnectionListener;
import com.transsion.tms.sdk.TMSManager;
import com.transsion.tms.sdk.aidl.ITMSCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transsion TMS SDK
 */

public class TMSImpl {
    /**
     * Null until Init; every method checks it, so calls made before Init either do nothing or
     * return the fallback value.
     */
    private static TMSManager mManager;
    private static final String TAG = "TMSImpl";
    /**
     * When on, query methods call the manager twice, once to build the log line and once for the
     * returned value.
     */
    private static boolean isdebug = true;
    /**
     * The receiver names are static and read when each systemCallback arrives, so a later
     * RegisterCallBack call redirects messages that are already flowing.
     */
    private static String mGameObjectName;
    private static String mGAMEFuncitonName;
    private static ExecutorService executorService; // 静态线程池

    /**
     * Builds the executor on first use and builds a fresh one if the current one has been shut
     * down, so queued work always has a live thread named TMSThread.
     */
    private static ExecutorService GetTMSThread() {
        if (null == executorService || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor(runnable ->
            {
                Thread thread = new Thread(runnable);
                thread.setName("TMSThread");
                return thread;
            });
        }
        return executorService;
    }

    /**
     * Reads UnityPlayer's static currentActivity field by reflection; returns null if the class or
     * field is missing or inaccessible, and logs the failure.
     */
    private static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            Class<?> U3DPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (U3DPlayerClass != null) {
                Field currentActivity = null;
                currentActivity = U3DPlayerClass.getDeclaredField("currentActivity");
                currentActivity.setAccessible(true);
                activity = (Activity) currentActivity.get(null);
            }
        } catch (Throwable th) {
            Log.e(TAG, "getCurrentActivity, Throwable: " + th.toString());
        }
        return activity;
    }

    /**
     * 初始化 TMS 服务
     *
     * @return 1
     */
    public static synchronized int Init(Activity activity) {
        // Synchronized, so concurrent calls cannot both see mManager as null and create two
        // managers; a second call returns 1 without doing anything.
        try {
            // 初始化完成，直接返回
            if (mManager != null) {
                return 1; // init already
            }

            // Assigned synchronously before startTMS is queued, so query methods see a non-null
            // manager at once, even while the service is still starting.
            mManager = TMSManager.getTMSManager(activity);
            GetTMSThread().execute(() ->
            {
                // The callback given to startTMS ignores every result; game-facing results reach
                // Unity only through the callback set up by RegisterCallBack.
                if (mManager != null) {
                    // TMS 运行结果回调
                    ITMSCallback.Stub callBack = new ITMSCallback.Stub() {
                        @Override
                        public void systemCallback(String type, String flag) {
                        }
                    };

                    // TMS 通道连接监听
                    TMSConnectionListener connectionListener = new TMSConnectionListener() {
                        // All three connection events are only logged; none of them resets
                        // mManager or retries the connection.
                        @Override
                        public void onConnected() {
                            if (isdebug) {
                                Log.d(TAG, "Init onConnected");
                            }
                        }

                        @Override
                        public void onDisconnected() {
                            if (isdebug) {
                                Log.d(TAG, "Init onDisconnected");
                            }
                        }

                        @Override
                        public void onServerBindFail() {
                            if (isdebug) {
                                Log.d(TAG, "Init onServerBindFail");
                            }
                        }
                    };

                    // Runs on TMSThread, so Init returns before the service is started.
                    mManager.startTMS(connectionListener, callBack);

                    if (isdebug) {
                        Log.d(TAG, "Init startInit");
                    }
                }
            });
        } catch (Throwable th) {
        }
        // Returns 1 in every case, including when getTMSManager threw and the exception was
        // swallowed above.
        return 1; // Android set init ok
    }

    /**
     * 注册游戏回调
     *
     * @param gameObjectName     对象名称
     * @param callBackFucitonSta 回调函数
     * @return boolean
     */
    public static boolean RegisterCallBack(String gameObjectName, String callBackFucitonSta) {
        // The names are stored before mManager is checked, so they are kept even when this call
        // returns false; the callback itself is only registered when Init has already run.
        mGameObjectName = gameObjectName;
        mGAMEFuncitonName = callBackFucitonSta;
        if (mManager != null) {
            if (isdebug) {
                Log.d(TAG, "registerCallBack ret: mGameObjectName :" + mGameObjectName + " mGAMEFuncitonName :" + mGAMEFuncitonName);
            }
            // Registration happens synchronously on the caller's thread, and the manager's own
            // boolean result is returned, unlike the queued request methods.
            return mManager.registerCallBack(new ITMSCallback.Stub() {
                @Override
                public void systemCallback(String type, String flag) {
                    // type and flag are joined with a semicolon; for example type "A" with flag
                    // "B" reaches Unity as "A;B".
                    String msg = type + ";" + flag;
                    if (isdebug) {
                        Log.d(TAG, "systemCallback ret: " + msg);
                    }
                    SendUnityMessage(mGameObjectName, mGAMEFuncitonName, msg);
                }
            });
        } else {
            if (isdebug) {
                Log.d(TAG, "registerCallBack mManager= null ");
            }
            return false;
        }
    }

    /**
     * 请求加速
     *
     * @param event    请求唯一标志
     * @param duration 加速时长 单位秒
     * @param perf     参数
     * @return boolean
     */
    public static boolean requestBoost(String event, int duration, String perf) {
        // The manager's answer is only logged; callers always receive false immediately.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.requestBoost(event, duration, perf);
                if (isdebug) {
                    Log.d(TAG, "requestBoost type: " + event + " time :" + duration + " level :" + perf + " ret :" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 线程绑定
     *
     * @param event  请求唯一标志
     * @param perf 线程 id
     * @return boolean
     */
    public static boolean requestBindCpu(String event, int perf) {
        // event and perf are passed unchanged; the result is only visible in the debug log.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.requestBindCpu(event, perf);
                if (isdebug) {
                    Log.d(TAG, "requestBindCpu type: " + event + " tid :" + perf + " ret:" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 取消线程绑定
     *
     * @param event 线程 id
     * @return boolean
     */
    public static boolean requestUnbindCpu(int event) {
        // Runs after any earlier queued bind request, because the single thread preserves
        // submission order.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.requestUnbindCpu(event);
                if (isdebug) {
                    Log.d(TAG, "requestUnbindCpu tid: " + event + " ret:" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 取消所有请求的任务
     *
     * @return boolean
     */
    public static boolean cancelAllRequest() {
        // Queued like the other requests, so it cancels only what the manager already holds once
        // this task runs.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.cancelAllRequest();
                if (isdebug) {
                    Log.d(TAG, "cancelAllRequest: ret:" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 取消单个请求的任务
     *
     * @param event 请求唯一标志
     * @return boolean
     */
    public static boolean cancelRequest(String event) {
        // event should match the one used for the request it cancels; this class performs no
        // lookup of its own.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.cancelRequest(event);
                if (isdebug) {
                    Log.d(TAG, "cancelRequest: " + event + " ret :" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 主动请求添加预加载资源
     *
     * @param packageName      请求标志
     * @param callerId         用户标志
     * @param ignoreForeground 忽略前台判断
     * @return boolean
     */
    public static boolean requestResource(String packageName, int callerId, boolean ignoreForeground) {
        // All three arguments go to the manager unchanged; the log labels are informational only.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.requestResource(packageName, callerId, ignoreForeground);
                if (isdebug) {
                    Log.d(TAG, "requestResource: " + packageName + " time :" + callerId + " issync: " + ignoreForeground + " ret :" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 远端配置刷新
     *
     * @param uid 请求唯一标志
     * @return boolean
     */
    public static boolean requestRefreshMode(int uid) {
        // uid is forwarded unchanged and the result is only logged.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.requestRefreshMode(uid);
                if (isdebug) {
                    Log.d(TAG, "requestRefreshMode: " + uid + " ret :" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 设置应用网络加速状态
     *
     * @param networkControl 应用网络加速状态
     * @param packageName    包名
     * @return boolean
     */
    public static boolean switchAppNetWorkAccelerated(boolean networkControl, String packageName) {
        // The state change is applied asynchronously; an isAppNetWorkAccelerated call made right
        // after may run before this task.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                boolean ret = mManager.switchAppNetWorkAccelerated(networkControl, packageName);
                if (isdebug) {
                    Log.d(TAG, "switchAppNetWorkAccelerated: " + networkControl + " pkgName :" + packageName + " ret :" + ret);
                }
            }
        });
        return false;
    }

    /**
     * 获取应用网络加速状态
     *
     * @return boolean
     */
    public static boolean isAppNetWorkAccelerated() {
        // Answers synchronously on the caller's thread; false is returned both when the manager
        // says no and when Init has not run.
        if (mManager != null) {
            boolean ret = mManager.isAppNetWorkAccelerated();
            if (isdebug) {
                Log.d(TAG, "isAppNetWorkAccelerated: " + ret);
            }
            return ret;
        }
        return false;
    }

    /**
     * 判断应用是否支持网络加速
     *
     * @param packageName 包名
     * @return boolean
     */
    public static boolean isAcceleratedEnabled(String packageName) {
        // Called directly rather than queued, so the answer may not reflect switch requests still
        // waiting on TMSThread.
        if (mManager != null) {
            boolean ret = mManager.isAcceleratedEnabled(packageName);
            if (isdebug) {
                Log.d(TAG, "isAcceleratedEnabled: " + packageName + " ret :" + ret);
            }
            return ret;
        }
        return false;
    }

    /**
     * 返回提供方法是否支持，TMS 服务端的功能，方法必须要在Init之后调用才可以
     *
     * @return boolean
     */
    public static boolean isSupportAccelerate() {
        // With logging on, isSupportAccelerate is invoked once for the log and again for the
        // return value.
        if (isdebug && mManager != null) {
            Log.d(TAG, "isSupportAccelerate: " + mManager.isSupportAccelerate());
        }
        if (mManager != null) {
            return mManager.isSupportAccelerate();
        }
        return false;
    }

    /**
     * 游戏应用必须在初始化完成后调用上传游戏进程名称
     *
     * @param packages 包名 ; 分割
     */
    public static void uploadAppInfo(String packages) {
        // The semicolon-separated package string is passed to the manager exactly as received;
        // nothing is split here.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                mManager.uploadAppInfo(packages);
                if (isdebug) {
                    Log.d(TAG, "uploadAppInfo: " + packages);
                }
            }
        });
    }

    /**
     * 当应用的重要页面启动完成之后，请调用此方法
     */
    public static void appStartCompleted() {
        // Queued on TMSThread like the other actions, so it runs after any earlier requests.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                mManager.appStartCompleted();
                if (isdebug) {
                    Log.d(TAG, "appStartCompleted");
                }
            }
        });
    }

    /**
     * 获取服务版本号
     *
     * @return String
     */
    public static String getServerVersion() {
        // An empty string stands for "no manager yet"; with logging on the manager is asked twice.
        if (mManager != null) {
            if (isdebug) {
                Log.d(TAG, "getServerVersion: " + mManager.getServerVersion());
            }
            return mManager.getServerVersion();
        }
        return "";
    }


    /**
     * 获取SDK版本号
     *
     * @return String
     */
    public static String getSDKVersion() {
        // Same fallback as getServerVersion: "" when Init has not run.
        if (mManager != null) {
            if (isdebug) {
                Log.d(TAG, "getSDKVersion: " + mManager.getSDKVersion());
            }
            return mManager.getSDKVersion();
        }
        return "";
    }

    public static void restartTMS() {
        if (isdebug) {
            Log.d(TAG, " ,restartTMS:");
        }
        // Restart is queued, so it runs after every request already waiting on TMSThread.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                mManager.restartTMS();
            }
        });
    }

    public static void stopTMS() {
        if (isdebug) {
            Log.d(TAG, " ,stopTMS:");
        }
        // Stopping does not clear mManager, so later query methods still call the stopped manager
        // rather than returning their fallbacks.
        GetTMSThread().execute(() ->
        {
            if (mManager != null) {
                mManager.stopTMS();
            }
        });
    }

    public static boolean isLowRamDevice() {
        if (isdebug && mManager != null) {
            Log.d(TAG, " ,isLowRamDevice:" + mManager.isLowRamDevice());
        }
        // false is returned both for a manager answer of false and when Init has not run.
        if (mManager != null) {
            return mManager.isLowRamDevice();
        }
        return false;
    }

    public static float getDeviceTemperature(String temPath) {
        if (isdebug && mManager != null) {
            Log.d(TAG, " ,getDeviceTemperature:" + mManager.getDeviceTemperature(temPath));
        }
        // temPath is forwarded unchanged; the 0.0f fallback cannot be told apart from a real
        // reading of zero.
        if (mManager != null) {
            return mManager.getDeviceTemperature(temPath);
        }
        return 0.0f;
    }

    public static boolean isSupportFeatureByType(String technologyType) {
        if (isdebug && mManager != null) {
            Log.d(TAG, " ,isSupportFeatureByType:" + mManager.isSupportFeatureByType(technologyType));
        }
        // technologyType is forwarded unchanged; with logging on the manager is asked twice.
        if (mManager != null) {
            return mManager.isSupportFeatureByType(technologyType);
        }
        return false;
    }

    public static void startVibrator(String packageName, int type, int flag, int pattern, int frameDuration) {
        if (isdebug) {
            Log.d(TAG, " ,startVibrator:");
        }

        // Unlike the other actions, this runs synchronously on the caller's thread and is skipped
        // silently when Init has not run.
        if (mManager != null) {
            mManager.startVibrator(packageName, type, flag, pattern, frameDuration);
        }
    }

    public static boolean setMultilinkEnabledByPhone(boolean enabled) {
        // With logging on, setMultilinkEnabledByPhone is invoked twice with the same argument,
        // once for the log and once for the return value.
        if (isdebug && mManager != null) {
            Log.d(TAG, " ,setMultilinkEnabledByPhone:" + mManager.setMultilinkEnabledByPhone(enabled));
        }

        if (mManager != null) {
            return mManager.setMultilinkEnabledByPhone(enabled);
        }
        return false;
    }

    // 获取当前手机是否支持双网通模式切换
    public static boolean isDualDataEnabledSupport() {

        // Answers synchronously; the else branch logs the missing manager when logging is on and
        // returns false.
        if (mManager != null) {
            if (isdebug) {
                Log.d(TAG, " ,isDualDataEnabledSupport:" + mManager.isDualDataEnabledSupport());
            }
            return mManager.isDualDataEnabledSupport();
        } else {
            if (isdebug) {
                Log.d(TAG, " ,isDualDataEnabledSupport: mManager is null");
            }
            return false;
        }
    }

    // 请求切换双网通网络
    public static boolean requestDualPsNetwork(boolean requestStatus) {
        // result keeps false when there is no manager, so false covers both a refused switch and a
        // missing Init.
        boolean result = false;
        if (mManager != null) {
            result = mManager.setDualPatternModeEnabled(requestStatus);
            if (isdebug) {
                Log.d(TAG, " ,requestDualPsNetwork:" + result);
            }
        } else {
            if (isdebug) {
                Log.e(TAG, "requestDualPsNetwork, mManager is null");
            }
        }

        return result;
    }

    /**
     * Returns true when the network's first valid subscription id differs from the default data
     * subscription. Any failure along the way returns false: no current activity, reflection
     * errors, or an older platform. The check needs API level R or newer and an extension version
     * of at least 12 for the value 34, because getSubscriptionIds is reached by reflection.
     */
    public static boolean IsPrimaryCellularNetwork(Network l_net) {
        boolean bRet = false;
        try {
            Activity activity = getCurrentActivity();
            ConnectivityManager connectivityManager = (ConnectivityManager) (activity.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(l_net);
            // Capabilities are null for a network the system no longer knows, which counts as not
            // primary.
            if (capabilities == null) return false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                Class<?> sdkExtensionsClass = Class.forName("android.os.ext.SdkExtensions");
                Method getVersionMethod = sdkExtensionsClass.getMethod("getExtensionVersion", int.class);
                int version = (int) getVersionMethod.invoke(null, 34);
                if (version >= 12) {
                    // get all subscription IDs
                    Object subIdsObject = NetworkCapabilities.class.getMethod("getSubscriptionIds").invoke(capabilities);
                    if (subIdsObject instanceof Set) {
                        Set<?> subIds = (Set<?>) subIdsObject;
                        // Stays -1 when no id in the set is valid; then the comparison below
                        // returns true unless the default data subscription is also -1.
                        int networkSubId = -1;
                        for (Object subId : subIds) {

                            if (subId instanceof Integer) {
                                int subIdInt = (Integer) subId;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && SubscriptionManager.isValidSubscriptionId(subIdInt)) {
                                    networkSubId = subIdInt;
                                    break;
                                }
                            }
                        }

                        // Example: ids {2} with default data subscription 1 give true; ids {1}
                        // with default 1 give false.
                        if (networkSubId != SubscriptionManager.getDefaultDataSubscriptionId()) {
                            bRet = true;
                        }
                    }
                }
            }
        } catch (Throwable th) {

        }

        return bRet;
    }

    /**
     * Skips delivery when the object or function name is null or empty, sends "" for a null msg,
     * and invokes UnitySendMessage statically by reflection. Any Throwable is caught so a missing
     * Unity class never reaches the TMS callback thread; it is logged only when isdebug is on.
     */
    private static void SendUnityMessage(String object, String function, String msg) {
        if (TextUtils.isEmpty(object)) {
            return;
        }

        if (TextUtils.isEmpty(function)) {
            return;
        }

        try {
            String szMsg = msg;
            if (msg == null) {
                szMsg = "";
            }

            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clazz.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(clazz, object, function, szMsg);
        } catch (Throwable th) {
            if (isdebug) {
                Log.e(TAG, "SendUnityMessage, Throwable: " + th.toString());
            }
        }
    }

}
