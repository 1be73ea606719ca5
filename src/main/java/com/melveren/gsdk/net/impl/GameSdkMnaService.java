package com.melveren.gsdk.net.impl;

import java.util.List;

/**
 * The mobile network acceleration service of a GameSdkContext (see GameSdkMnaServiceImpl).
 */
public abstract class GameSdkMnaService {

    public abstract boolean isEnabled();

    public abstract void start(int serviceType, String url, List<String> ipList, long timeoutMs, int checkFre, String gameName, ICallback callback);

    public abstract void stop(ICallback callback);

    public interface ICallback {
        void onFinished(boolean result, String msg);
    }
}
