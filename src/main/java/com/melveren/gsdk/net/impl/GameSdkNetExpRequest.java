/*
 * Runs the experiment on an executor. start hands run to it once, and run walks a copy of the
 * targets, timing DNS with nanoTime and probing only the first resolved address. It then builds
 * the report while holding the object's lock, so doExtraCommand cannot change the extras while
 * they are copied. cancel only sets a flag, which is checked between targets and before the
 * callback, so a probe already under way still finishes.
 */
package com.melveren.gsdk.net.impl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The network experiment behind a diagnosis request: each target is resolved and probed for
 * reachability within the timeout, and the findings go to the callback as one JSON report,
 * {"reqType","netDetectType","multiNetAction","extra":{...},"results":[{"target","ips",
 * "dnsCost","reachable","rtt"}]} (times in ms; an unresolved target has "error"). A cancelled
 * request reports nothing; a request runs once.
 */
public class GameSdkNetExpRequest extends GameSdkDiagnosisRequest {
    private final GameSdkContext mContext;
    private final Callback mCallback;
    private final Executor mExecutor;
    private final int mRequestType;
    private final List<String> mTargets;
    private final int mNetDetectType;
    private final int mMultiNetAction;
    private final int mTimeoutMs;
    private final Map<String, String> mExtra = new LinkedHashMap<>();
    private volatile boolean mStarted;
    private volatile boolean mCancelled;

    GameSdkNetExpRequest(GameSdkContext context, Callback callback, Executor executor, int requestType,
                         List<String> targets, int netDetectType, int multiNetAction, int timeoutInMillis) {
        mContext = context;
        mCallback = callback;
        // Without an executor, the shared cached thread pool from GameSdkCommonUtil runs the work.
        mExecutor = executor != null ? executor : GameSdkCommonUtil.getCachedThreadPool();
        mRequestType = requestType;
        // Copied, so later changes to the caller's list do not affect the targets; null means no
        // targets and gives an empty results array.
        mTargets = targets != null ? new ArrayList<>(targets) : new ArrayList<>();
        mNetDetectType = netDetectType;
        mMultiNetAction = multiNetAction;
        // A zero or negative timeout becomes 10000 ms, e.g. 0 gives 10000 while 3000 stays 3000.
        mTimeoutMs = timeoutInMillis > 0 ? timeoutInMillis : 10000;
    }

    @Override
    public synchronized void start() {
        // start is synchronized, so two callers cannot both pass this check; a second call does
        // nothing.
        if (mStarted) {
            return;
        }
        mStarted = true;
        mExecutor.execute(() -> {
            String report = run();
            if (!mCancelled && mCallback != null) {
                mCallback.onNetDiagnosisRequestComplete(this, report);
            }
        });
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    @Override
    public synchronized void doExtraCommand(String cmd, String extra) {
        // A repeated cmd replaces its earlier value, and entries keep their insertion order in the
        // report.
        mExtra.put(cmd, extra);
    }

    private String run() {
        try {
            JSONArray results = new JSONArray();
            for (String target : mTargets) {
                if (mCancelled) {
                    break;
                }
                JSONObject result = new JSONObject().put("target", target);
                long start = System.nanoTime();
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(target);
                    // Converts nanoseconds to whole milliseconds, e.g. 2_500_000 ns gives 2.
                    result.put("dnsCost", (System.nanoTime() - start) / 1_000_000);
                    JSONArray ips = new JSONArray();
                    for (InetAddress address : addresses) {
                        ips.put(address.getHostAddress());
                    }
                    result.put("ips", ips);
                    long probe = System.nanoTime();
                    // Only the first address is probed. If getAllByName throws, for example for an
                    // unknown host, the catch records reachable false with the error.
                    boolean reachable = addresses[0].isReachable(mTimeoutMs);
                    result.put("reachable", reachable);
                    if (reachable) {
                        result.put("rtt", (System.nanoTime() - probe) / 1_000_000);
                    }
                } catch (Exception e) {
                    result.put("reachable", false).put("error", e.toString());
                }
                results.put(result);
            }
            synchronized (this) {
                return new JSONObject().put("reqType", mRequestType).put("netDetectType", mNetDetectType)
                        .put("multiNetAction", mMultiNetAction).put("extra", new JSONObject(mExtra))
                        .put("results", results).toString();
            }
        } catch (Exception e) {
            // Any exception while building the report yields an empty string, which start still
            // hands to the callback unless the request was cancelled.
            return "";
        }
    }
}
