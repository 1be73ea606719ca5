/*
 * Stand-in for the AppLog SDK's app-context interface (a vendor SDK that no registry serves): what
 * the host tells AppLog about the app; TeaAgent reads it into the device-register header.
 */
package com.ss.android.common;

import android.content.Context;

public interface a {
    Context getContext();

    String getStringAppName();

    String getAppName();

    String getVersion();

    String getChannel();

    String getTweakedChannel();

    int getVersionCode();

    int getUpdateVersionCode();

    int getManifestVersionCode();

    String getManifestVersion();

    int getAid();

    String getAbClient();

    String getAbFeature();

    long getAbFlag();

    String getAbGroup();

    String getAbVersion();

    String getDeviceId();

    String getFeedbackAppKey();
}
