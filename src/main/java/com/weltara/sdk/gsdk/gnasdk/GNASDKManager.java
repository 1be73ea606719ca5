/*
 * Wraps the TTNet diagnosis and game-monitoring services behind a process-wide singleton that
 * holds one current diagnosis request and one monitoring flag. createNetDiagnosisRequest builds a
 * request from string parameters and stores it. The start, cancel, extra-command and extra-info
 * calls then act on that stored request, and only log and return when none exists. monitorBegin,
 * doDiagnosisDuringGaming and monitorEnd share mIsMonitoring under the instance lock, so calls
 * made outside a begin/end pair are dropped. The sandbox flag only controls whether these failures
 * are written to the log.
 */
package com.weltara.sdk.gsdk.gnasdk;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.gsdk.ttnet.diagnosis.IDiagnosisCallback;
import com.bytedance.gsdk.ttnet.diagnosis.IDiagnosisRequest;
import com.bytedance.gsdk.ttnet.diagnosis.TTGameDiagnosisService;
import com.bytedance.gsdk.ttnet.diagnosis.TTNetDiagnosisService;

import java.util.Arrays;
import java.util.HashMap;

import org.chromium.gsdk.engine.GameSdkAbsAdapter;
import org.chromium.gsdk.engine.GameSdkClient;

public final class GNASDKManager {
    private static final String TAG = "GNASDKManager";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GNASDKManager sInstance = null;

    /**
     * Read before every error or warning log in this class; when false, failures here are
     * swallowed without any log output.
     */
    private boolean mIsSandbox = false;
    /**
     * Holds the most recent successfully created request, and each create replaces it. A failed
     * create leaves the previous request in place, because the assignment is never reached.
     */
    private IDiagnosisRequest mDiagnosisRequest = null;
    /**
     * True only between a monitorBegin whose service call returned normally and the next
     * monitorEnd; read and written only inside synchronized(this).
     */
    private boolean mIsMonitoring = false;

    public static GNASDKManager getInstance() {
        if (sInstance == null) {
            synchronized (GNASDKManager.class) {
                if (sInstance == null) {
                    sInstance = new GNASDKManager();
                }
            }
        }
        return sInstance;
    }

    public void setSandbox(boolean isSandbox) {
        mIsSandbox = isSandbox;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * Hands the adapter straight to the game SDK client; in this module the Unity bridge's Init
     * calls it with an adapter that supplies app and device identity.
     */
    public void init(GameSdkAbsAdapter gameSdkAbsAdapter) {
        GameSdkClient.tryInitGameSdk(gameSdkAbsAdapter);
    }

    /**
     * 注意：
     * 1.创建TTNet网络诊断请求。
     * 2.当Target和Targets都不为空的时候，优先使用Targets。
     *
     * @param parameters
     * reqType（int）                     请求类型，默认为1
     * target（String）                   网络诊断的目标地址
     * targets（String）                  网络诊断的目标地址，多个地址使用"|"分隔，
     * netDetectType（int）               探测类型，默认为1
     * multiNetAction（int）              探测行为，默认为0
     * timeout（int）                     超时时长，默认是10000ms
     *
     * @return 是否创建成功
     */
    public boolean createNetDiagnosisRequest(HashMap<String, String> parameters) {
        // Stays false unless a request object is assigned. Any exception, such as from a null map
        // or a non-numeric value like timeout "5s", makes the method return false.
        boolean ret = false;
        try {
            // Absent keys fall back to the documented defaults. Integer.parseInt throws
            // NumberFormatException on non-integer text, which lands in the catch below.
            int reqType = parameters.get("reqType") != null ? Integer.parseInt(parameters.get("reqType")) : 1;
            String target = parameters.get("target") != null ? parameters.get("target") : "";
            String targets = parameters.get("targets") != null ? parameters.get("targets") : "";
            int netDetectType = parameters.get("netDetectType") != null ? Integer.parseInt(parameters.get("netDetectType")) : 1;
            int multiNetAction = parameters.get("multiNetAction") != null ? Integer.parseInt(parameters.get("multiNetAction")) : 0;
            int connTimeOut = parameters.get("timeout") != null ? Integer.parseInt(parameters.get("timeout")) : 10000;

            // The split pattern escapes the pipe because a bare "|" is an empty regex alternation.
            // With it, "a.com|b.com" becomes [a.com, b.com], and multiNetAction is ignored on this
            // branch.
            if (!TextUtils.isEmpty(targets)) {
                // target是多个，优先使用
                mDiagnosisRequest = TTNetDiagnosisService.createRequest(reqType, Arrays.asList(targets.split("\\|")), netDetectType, connTimeOut);
            } else if (multiNetAction != 0) {
                // Chosen only when no targets are given and multiNetAction is nonzero; for
                // example, {target: "x", multiNetAction: "2"} uses this five-argument overload.
                mDiagnosisRequest = TTNetDiagnosisService.createRequest(reqType, target, netDetectType, multiNetAction, connTimeOut);
            } else {
                // With neither targets nor target supplied, target stays the empty string and is
                // still passed on.
                mDiagnosisRequest = TTNetDiagnosisService.createRequest(reqType, target, netDetectType, connTimeOut);
            }
            ret = true;
        } catch (Throwable throwable) {
            if (isSandbox()) {
                Log.e(TAG, "CreateRequest, Throwable: " + throwable.toString());
            }
        }
        return ret;
    }

    /**
     * 发起诊断请求，需在{@link #createNetDiagnosisRequest}后调用.
     *
     * @param callback 诊断结果回调
     */
    public void startNetDiagnosisRequest(IDiagnosisCallback callback) {
        // Without a stored request the callback is never invoked, so a caller waiting on it gets
        // no result.
        if (this.mDiagnosisRequest == null) {
            if (isSandbox()) {
                Log.e(TAG, "startMelveRenDiagnosisRequest, mDiagnosisRequest is null");
            }
            return;
        }

        mDiagnosisRequest.start(callback);
    }

    /**
     * 取消诊断请求。
     */
    public void cancelNetDiagnosisRequest() {
        if (this.mDiagnosisRequest == null) {
            if (isSandbox()) {
                Log.e(TAG, "cancelMelveRenDiagnosisRequest, mDiagnosisRequest is null");
            }
            return;
        }

        mDiagnosisRequest.cancel();
    }

    /**
     * 对当前诊断请求执行附加命令，需在{@link #createNetDiagnosisRequest}后调用
     */
    public void doExtraCommandNetDiagnosisRequest(String key, String value) {
        if (this.mDiagnosisRequest == null) {
            if (isSandbox()) {
                Log.e(TAG, "doExtraCommandNetDiagnosisRequest, mDiagnosisRequest is null");
            }
            return;
        }

        mDiagnosisRequest.doExtraCommand(key, value);
    }

    /**
     * 设置额外信息，需在{@link #createNetDiagnosisRequest}后调用
     */
    public void setUserExtraInfo(String extraInfo) {
        if (this.mDiagnosisRequest == null) {
            if (isSandbox()) {
                Log.e(TAG, "setUserExtraInfo, mDiagnosisRequest is null");
            }
            return;
        }

        mDiagnosisRequest.setUserExtraInfo(extraInfo);
    }

    /**
     * 上报用户日志
     */
    public void reportUserLog(String log) {
        // A static service call that depends on neither a created request nor the monitoring
        // state.
        TTNetDiagnosisService.reportUserLog(log);
    }

    /**
     * 开始端到端游戏监控。
     * 一次游戏只需要调用一次{@link #monitorBegin}和一次{@link #monitorEnd}，期间可调用{@link #doDiagnosisDuringGaming}。
     * 注意：游戏已经处于监控中时，如果再开始新的监控，会直接return掉，不会开始新的端到端监控。
     *
     * @param taskId 一次游戏请求的任务id
     * @param params json字符串
     */
    public void monitorBegin(String taskId, String params) {
        // The lock makes the mIsMonitoring check and the begin call atomic, so two concurrent
        // begins cannot both start monitoring.
        synchronized (this) {
            if (this.mIsMonitoring) {
                if (this.mIsSandbox) {
                    Log.w(TAG, "monitorBegin, is monitoring...");
                }
                return;
            }

            try {
                TTGameDiagnosisService.inst().monitorBegin(taskId, params);

                // Set only after the service call returns, so a begin that throws leaves
                // monitoring off and can be retried.
                this.mIsMonitoring = true;
            } catch (Throwable throwable) {
                if (this.mIsSandbox) {
                    Log.e(TAG, "monitorBegin, Throwable: " + throwable.toString());
                }
            }
        }
    }

    /**
     * 游戏进行过程中的诊断，仅在监控中有效
     *
     * @param params 传给TTGameDiagnosisService的参数
     */
    public void doDiagnosisDuringGaming(String params) {
        synchronized (this) {
            // Calls made before monitorBegin or after monitorEnd are silently dropped, with no log
            // even in sandbox mode.
            if (!this.mIsMonitoring) {
                return;
            }

            try {
                TTGameDiagnosisService.inst().doDiagnosisDuringGaming(params);
            } catch (Throwable throwable) {
                if (this.mIsSandbox) {
                    Log.e(TAG, "doDiagnosisDuringGaming, Throwable: " + throwable.toString());
                }
            }
        }
    }

    /**
     * 结束游戏监控，params为空时调用无参的monitorEnd
     *
     * @param params 传给TTGameDiagnosisService的参数，可为空
     **/
    public void monitorEnd(String params) {
        synchronized (this) {
            if (!this.mIsMonitoring) {
                return;
            }

            try {
                // TextUtils.isEmpty treats null and "" alike, so both select the no-argument
                // overload.
                if (TextUtils.isEmpty(params)) {
                    TTGameDiagnosisService.inst().monitorEnd();
                } else {
                    TTGameDiagnosisService.inst().monitorEnd(params);
                }
            } catch (Throwable throwable) {
                if (this.mIsSandbox) {
                    Log.e(TAG, "monitorEnd, Throwable: " + throwable.toString());
                }
            }

            // Cleared even when the end call throws, so a failed end never blocks the next
            // monitorBegin.
            this.mIsMonitoring = false;
        }
    }
}
