/*
 * Stand-in for the AppLog SDK's settings builder; see TeaAgent. The GAID timeout is kept only:
 * there is no advertising id to wait for (see AdvertisingIdClient).
 */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.a;

public class TeaConfigBuilder {
    private final Context context;
    private final UrlConfig urlConfig;
    private final a appContext;
    private AppLog.ILogEncryptConfig encryptConfig;
    private boolean anonymous;
    private int retryCount = 1;
    private long gaidTimeOut;

    private TeaConfigBuilder(Context context, UrlConfig urlConfig, a appContext) {
        this.context = context;
        this.urlConfig = urlConfig;
        this.appContext = appContext;
    }

    public static TeaConfigBuilder create(Context context, boolean autoActive, UrlConfig urlConfig, a appContext) {
        return new TeaConfigBuilder(context, urlConfig, appContext);
    }

    public TeaConfigBuilder setEncryptConfig(AppLog.ILogEncryptConfig config) {
        encryptConfig = config;
        return this;
    }

    public TeaConfigBuilder setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
        return this;
    }

    public TeaConfigBuilder setRetryCount(int count) {
        retryCount = count;
        return this;
    }

    public TeaConfigBuilder setGaidTimeOut(long millis) {
        gaidTimeOut = millis;
        return this;
    }

    public TeaConfig build() {
        return new TeaConfig(context, urlConfig, appContext, encryptConfig, anonymous, retryCount);
    }
}
