/*
 * Stand-in for the AppLog SDK's settings, made by TeaConfigBuilder; see TeaAgent.
 */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.a;

public class TeaConfig {
    final Context context;
    final UrlConfig urlConfig;
    final a appContext;
    final AppLog.ILogEncryptConfig encryptConfig;
    final boolean anonymous;
    final int retryCount;

    TeaConfig(Context context, UrlConfig urlConfig, a appContext, AppLog.ILogEncryptConfig encryptConfig,
              boolean anonymous, int retryCount) {
        this.context = context;
        this.urlConfig = urlConfig;
        this.appContext = appContext;
        this.encryptConfig = encryptConfig;
        this.anonymous = anonymous;
        this.retryCount = retryCount;
    }
}
