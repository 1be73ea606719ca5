/*
 * Bridges a Unity game to the HyperBoost client. init stores the Unity receiver names, then on a
 * single background thread fetches the client and attaches connection listeners. On success the
 * client is registered, mHyperBoostCallBack becomes its notifier and the init function receives
 * "true"; on failure it receives the error message instead. Every request method queues one client
 * call on that same thread and returns false at once, so the client's answer only reaches the
 * debug log. Because the executor runs tasks in submission order, requests issued after init run
 * after hyperBoostUnit has been assigned.
 */
package com.oppo.HyperBoost;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.ocs.base.common.ConnectionResult;
import com.oplus.ocs.base.common.api.OnConnectionFailedListener;
import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;
import com.oplus.ocs.hyperboost.HyperBoostCallback;
import com.oplus.ocs.hyperboost.HyperBoostUnit;
import com.oplus.ocs.hyperboost.HyperBoostUnitClient;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OplusS Hyperboost SDK
 */

public class HyperBoostImpl {
    /**
     * Gates every log line in the class, including the error log in SendUnityMessage; it is
     * public, so callers can switch it off at run time.
     */
    public boolean isDebug = true;
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference to an object whose fields are not yet written.
     */
    private static volatile HyperBoostImpl sInstance;
    /**
     * Created only inside getInstance together with sInstance, and shared by init and all request
     * methods, so instances must be obtained through getInstance before any of them is called.
     */
    private static ExecutorService executorService; // 静态线程池
    private String TAG = "HyperBoostImpl";
    /**
     * Stays null until the task queued by init has run; the request methods and
     * getHyperBoostVersion read it on the executor thread.
     */
    private HyperBoostUnitClient hyperBoostUnit = null;

    /**
     * 获取 HyperBoostImpl 单例对象
     *
     * @return HyperBoostImpl
     */
    public static HyperBoostImpl getInstance() {
        // The first check avoids taking the lock once the instance exists; the second, inside the
        // lock, stops two racing threads from each creating an instance and an executor.
        if (sInstance == null) {
            synchronized (HyperBoostImpl.class) {
                if (sInstance == null) {
                    sInstance = new HyperBoostImpl();
                    // A single-thread executor runs queued calls one at a time in submission
                    // order, which keeps the client calls serialised; the thread name makes them
                    // easy to find in thread dumps.
                    executorService = Executors.newSingleThreadExecutor(runnable ->
                    {
                        Thread thread = new Thread(runnable);
                        thread.setName("HyperBoostThread");
                        return thread;
                    });
                }
            }
        }
        return sInstance;
    }

    /**
     * These three names are static and overwritten on every init call; the listeners and the
     * callback read them when a message is delivered, not when they are created, so they always
     * use the latest values.
     */
    private static String mGameObjectName;
    private static String minitFunctionName;
    private static String mTemperatureFunctionName;

    /**
     * 初始化 OplusS  HyperBoost SDK 环境
     * Init the OplusS Hyperboost SDK environment
     *
     * @param context
     */

    public void init(final Activity context, String gameObjectName, String gameInitFuncitonName, String mVAPTFunctionName) {
        if (isDebug) {
            Log.d(TAG, " ,init gameObjectName:" + gameObjectName + " ,mVAPTFunctionName:" + gameInitFuncitonName);
        }

        // Stored before anything is queued, so even an immediate connection result finds the
        // receiver names in place.
        mGameObjectName = gameObjectName;
        minitFunctionName = gameInitFuncitonName;
        mTemperatureFunctionName = mVAPTFunctionName;
        // Runs when the client connects: it registers the client, installs mHyperBoostCallBack so
        // device results start arriving, and only after both steps tells Unity "true".
        OnConnectionSucceedListener l = new OnConnectionSucceedListener() {
            @Override
            public void onConnectionSucceed() {
                HyperBoostUnit.getHyperBoostClient(context).registerClient();
                HyperBoostUnit.getHyperBoostClient(context).registerNotifier(mHyperBoostCallBack);
                SendUnityMessage(mGameObjectName, minitFunctionName, "true");
            }
        };
        OnConnectionFailedListener f = new OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // The failure path sends the error text to the same init function, so the Unity
                // side receives either "true" or an error string on that one channel.
                SendUnityMessage(mGameObjectName, minitFunctionName, connectionResult.getErrorMessage());
            }
        };
        // Assignment and listener registration run off the caller's thread; any request queued
        // after this call is guaranteed to see hyperBoostUnit set, because the single thread
        // finishes this task first.
        executorService.execute(() -> {
            hyperBoostUnit = HyperBoostUnit.getHyperBoostClient(context);
            HyperBoostUnit.getHyperBoostClient(context).addOnConnectionSucceedListener(l);
            HyperBoostUnit.getHyperBoostClient(context).addOnConnectionFailedListener(f);
        });
    }

    /**
     * An instance field built at construction, so it is already non-null when the success listener
     * registers it; each ret is forwarded unchanged to the temperature function name given to
     * init.
     */
    private final HyperBoostCallback mHyperBoostCallBack = ret ->
    {
        if (isDebug) {
            Log.d(TAG, "receive ret from device: " + ret);
        }
        SendUnityMessage(mGameObjectName, mTemperatureFunctionName, ret);
    };

    /**
     * 获取OplusS Hyperboos版本号
     *
     * @return 版本号
     */

    public int getHyperBoostVersion() {
        // Runs on the executor and waits for the answer, so init's queued task has finished first
        // and hyperBoostUnit is set and visible.
        int ret;
        try {
            ret = executorService.submit(() -> hyperBoostUnit.getVersion()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }

        if (isDebug) {
            Log.d(TAG, "getHyperBoostVersion: " + ret);
        }

        return ret;
    }

    /**
     * 特殊的请求函数,用于扩展其它开发使用
     *
     * @param cmdString 自定义的一些功能
     *                  Special request functions used by other developers in the SDK
     * @return 始终返回 false，调用结果只在后台线程中写入日志
     */
    public boolean specificAction(String cmdString) {
        executorService.execute(() -> {
            // The boolean from the client is only logged; the method has already returned false to
            // its caller by the time this runs.
            boolean ret = hyperBoostUnit.specificAction(cmdString.toString());
            if (isDebug) {
                Log.d(TAG, "specificAction: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L0: 游戏启动完毕，在进入游戏大厅时请求
     * L0, Request when entering the game lobby until the game is fully started
     *
     * @return 始终返回 false
     */
    public boolean gameBootCompleted() {

        // Queued after init's task, so the client is in place; the client's result never reaches
        // the caller.
        executorService.execute(() -> {
            boolean ret = hyperBoostUnit.gameBootCompleted();
            if (isDebug) {
                Log.d(TAG, "gameBootCompleted: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L1: 开始游戏，游戏场景切换的前台时,在进入场景的时候
     * L1: Start the game, when the game scene is switched to the foreground and enters the scene.
     *
     * @return 始终返回 false
     */
    public boolean gameSceneStart() {

        // Queued behind any earlier request, so calls issued in the order scene start, scene end
        // run in that order.
        executorService.execute(() -> {
            boolean ret = hyperBoostUnit.gameSceneStart();
            if (isDebug) {
                Log.d(TAG, "gameSceneStart: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L1: 游戏场景切换的后台时,在退出场景的时候
     * L1, Game scene switches to backstage, when exiting the scene
     *
     * @return 始终返回 false
     */
    public boolean gameSceneEnd() {

        // Same fire-and-forget pattern as gameSceneStart; the return value below is fixed at
        // false.
        executorService.execute(() -> {
            boolean ret = hyperBoostUnit.gameSceneEnd();
            if (isDebug) {
                Log.d(TAG, "gameSceneEnd: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L2: 游戏loading动画开始，在loading动画刚开始时请求
     * L2, 游戏启动动画开始播放
     *
     * @param loadingTimeLimit loading动画最大限制时长
     * @return 始终返回 false
     */
    public boolean gameActionLoading(int uarch_pid, int loadingTimeLimit) {

        executorService.execute(() -> {
            // uarch_pid and loadingTimeLimit are passed to the client unchanged, with no range
            // check here.
            boolean ret = hyperBoostUnit.gameActionLoading(uarch_pid, loadingTimeLimit);
            if (isDebug) {
                Log.d(TAG, "gameActionLoading: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L2: 游戏多人对战厮杀开始
     * L2, 游戏多人对战厮杀开始
     *
     * @param burstGapTime 打斗请求加速的间隔时间
     * @return 始终返回 false
     */
    public boolean gameActionBurst(int uarch_pid, int burstGapTime) {

        executorService.execute(() -> {
            // burstGapTime goes to the client unchanged; no conversion or validation happens in
            // this class.
            boolean ret = hyperBoostUnit.gameActionBurst(uarch_pid, burstGapTime);
            if (isDebug) {
                Log.d(TAG, "gameActionBurst: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L2: 通知当前游戏的DDR负载类型
     *
     * @param fps 当前游戏值
     * @param ddr_type 表明解决DDR带宽瓶颈的类型
     * @return 始终返回 false
     */
    public boolean gameActionDdr(int fps, int ddr_type) {
        executorService.execute(() -> {
            // fps and ddr_type are forwarded as given; only the client's boolean result is logged.
            boolean ret = hyperBoostUnit.gameActionDdr(fps, ddr_type);
            if (isDebug) {
                Log.d(TAG, "gameActionDdr: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L2: 通知当前游戏的GPU负载类型
     *
     * @param fps 当前游戏值
     * @param gpuType 表明解决GPU带宽瓶颈的类型
     * @return 始终返回 false
     */
    public boolean gameActionGpu(int fps, int gpuType) {

        executorService.execute(() -> {
            // fps and gpuType are forwarded as given, mirroring gameActionDdr.
            boolean ret = hyperBoostUnit.gameActionGpu(fps, gpuType);
            if (isDebug) {
                Log.d(TAG, "gameActionGpu: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * L2: 游戏loading动画结束，在loading动画马上结束时请求
     * L2: The end of the game loading animation, when the loading animation
     *
     * @return 始终返回 false
     */
    public boolean gameActionEnd() {
        executorService.execute(() -> {
            // Meant to pair with gameActionLoading; the single thread keeps the end call after the
            // start when both are issued in that order.
            boolean ret = hyperBoostUnit.gameActionEnd();
            if (isDebug) {
                Log.d(TAG, "gameActionEnd: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * 游戏或者应用PID绑定Unity请求
     * 当前Unity线程绑定业务
     *
     * @param ulendDuration 时长
     * @param enable        true or false
     * @return 始终返回 false
     */
    public boolean gameActionBind(int ulendDuration, boolean enable) {

        executorService.execute(() -> {
            // ulendDuration and enable are forwarded unchanged; the caller still gets false
            // whatever the client answers.
            boolean ret = hyperBoostUnit.gameActionBind(ulendDuration, enable);
            if (isDebug) {
                Log.d(TAG, "gameActionBind: ---->" + ret);
            }
        });
        return false;
    }

    /**
     * Returns silently when the object or function name is null or empty. A null msg is replaced
     * by "". UnitySendMessage is then looked up and invoked by reflection as a static method, so
     * the class object passed as receiver is ignored. Any Throwable, such as the Unity class being
     * absent, is swallowed and logged only when isDebug is on.
     */
    private void SendUnityMessage(String object, String function, String msg) {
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
            if (isDebug) {
                Log.e(TAG, "SendUnityMessage, Throwable: " + th.toString());
            }
        }
    }

}
