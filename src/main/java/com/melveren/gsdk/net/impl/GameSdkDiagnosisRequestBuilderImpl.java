/*
 * Collects the options for one diagnosis request. On build(), it passes them, together with the
 * stored callback and executor, to GameSdkContext.createNetDiagnosisRequest. Setters only store
 * their value and return this, so a later call to the same setter overrides an earlier one.
 */
package com.melveren.gsdk.net.impl;

import java.util.List;
import java.util.concurrent.Executor;

public class GameSdkDiagnosisRequestBuilderImpl extends GameSdkDiagnosisRequest.Builder {
    private static final String TAG = "GameSdkDiagnosisRequestBuilderImpl";

    private final GameSdkDiagnosisRequest.Callback mCallback;
    private final Executor mExecutor;
    private final GameSdkContext mGameSdkContext;
    /**
     * The caller's list is stored by reference, not copied, so changes made to it before build()
     * reach the request.
     */
    private List<String> mTargets;
    /**
     * Number fields stay zero and targets stays null when their setter is never called, and
     * build() passes those values through unchanged.
     */
    private int mNetDetectType;
    private int mReqType;
    private int mMultiNetAction;
    private int mTimeoutMs;


    GameSdkDiagnosisRequestBuilderImpl(GameSdkDiagnosisRequest.Callback appCallback, Executor executor, GameSdkContext gameSdkContext) {
        mGameSdkContext = gameSdkContext;
        mCallback = appCallback;
        mExecutor = executor;
    }

    @Override
    public GameSdkDiagnosisRequest.Builder setRequestType(int requestType) {
        mReqType = requestType;
        return this;
    }

    @Override
    public GameSdkDiagnosisRequest.Builder setTargets(List<String> targets) {
        mTargets = targets;
        return this;
    }

    @Override
    public GameSdkDiagnosisRequest.Builder setNetDetectType(int netDetectType) {
        mNetDetectType = netDetectType;
        return this;
    }


    @Override
    public GameSdkDiagnosisRequest.Builder setMultiNetAction(int multiNetAction) {
        mMultiNetAction = multiNetAction;
        return this;
    }

    @Override
    public GameSdkDiagnosisRequest.Builder setTimeout(int timeoutMillis) {
        mTimeoutMs = timeoutMillis;
        return this;
    }


    @Override
    public GameSdkDiagnosisRequest build() {
        // Nothing is reset after building, so repeated build() calls create separate requests with
        // the same settings.
        return mGameSdkContext.createNetDiagnosisRequest(mCallback, mExecutor, mReqType, mTargets, mNetDetectType, mMultiNetAction, mTimeoutMs);
    }
}
