/*
 * Stand-in for the crash SDK's common parameters, read into each report's header; see Npth.
 */
package com.bytedance.crash;

import java.util.List;
import java.util.Map;

public interface ICommonParams {
    Map<String, Object> getCommonParams();

    List<String> getPatchInfo();

    String getSessionId();

    String getDeviceId();

    long getUserId();

    Map<String, Integer> getPluginInfo();
}
