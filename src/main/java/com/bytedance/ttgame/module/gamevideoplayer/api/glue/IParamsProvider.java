package com.bytedance.ttgame.module.gamevideoplayer.api.glue;

import java.util.List;

/**
 * Declared in Java, as the player API is, so that Kotlin callers read its getters as properties
 * (p.channel, p.isCNRegion).
 */
public interface IParamsProvider {
    String getHostAid();
    boolean isCNRegion();
    int getHostVersionCode();
    String getHostVersionName();
    String getChannel();
    /**
     * The device id and both monitor URL lists may be null, so callers must handle absence.
     */
    String getDeviceId();
    List<String> getMonitorConfigUrls();
    List<String> getMonitorReportUrls();
}
