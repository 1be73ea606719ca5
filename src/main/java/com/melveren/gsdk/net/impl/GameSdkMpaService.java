/*
 * Declares, without implementing them, the calls that drive multipath acceleration: callback
 * registration, init, address setting, start, stop and named commands.
 */
package com.melveren.gsdk.net.impl;

import java.util.List;

/**
 * The multipath acceleration service of a GameSdkContext (see GameSdkMpaServiceImpl).
 */
public abstract class GameSdkMpaService {

    public abstract void registerCallbacks(ICallback initCallback, ISetAddressCallback accAddressCallback, ICallback stopCallback);

    public abstract void init();

    public abstract void setAccAddress(List<String> addrList, String cookie, boolean isRetransmit);

    public abstract void start(String param);

    public abstract void stop(String param);

    public abstract void command(String name, String msg);

    public interface ICallback {
        void onFinish(boolean success, String msg);
    }

    /**
     * Unlike ICallback, this callback also passes back an address and a cookie, which match what
     * setAccAddress takes.
     */
    public interface ISetAddressCallback {
        void onFinish(boolean success, String addr, String cookie);
    }
}
