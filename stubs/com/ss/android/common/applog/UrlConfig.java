/*
 * Stand-in for the AppLog SDK's server addresses (see TeaAgent): the event, real-time,
 * device-register and activation urls, the log-settings url, the success-rate urls, the config
 * url and the profile host. This stand-in sends only to the device-register urls.
 */
package com.ss.android.common.applog;

public class UrlConfig {
    private final String[] appLogUrls;
    private final String[] realtimeUrls;
    private final String[] registerUrls;
    private final String[] activeUrls;
    private final String settingsUrl;
    private final String[] successRateUrls;
    private final String configUrl;
    private final String profileHost;

    public UrlConfig(String[] appLogUrls, String[] realtimeUrls, String[] registerUrls, String[] activeUrls,
                     String settingsUrl, String[] successRateUrls, String configUrl, String profileHost) {
        this.appLogUrls = appLogUrls;
        this.realtimeUrls = realtimeUrls;
        this.registerUrls = registerUrls;
        this.activeUrls = activeUrls;
        this.settingsUrl = settingsUrl;
        this.successRateUrls = successRateUrls;
        this.configUrl = configUrl;
        this.profileHost = profileHost;
    }

    public String[] getRegisterUrls() {
        return registerUrls;
    }
}
