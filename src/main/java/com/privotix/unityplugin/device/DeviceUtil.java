/*
 * One snapshot of the device, screen and OS values that the reports send, read when it is built.
 * The values come from AndroidUtile; reloadPlayIds fetches the advertising id, which blocks, so
 * build and reload off the main thread. The last id found is also kept for getAdvertisingID.
 */
package com.privotix.unityplugin.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.GooglePlayServicesClient;

import java.util.Locale;

public class DeviceUtil {
    private static final String TAG = "MLSDK-DeviceUtil";

    private static volatile String sAdvertisingID = "";

    public String abi;
    public String deviceManufacturer;
    public String deviceName;
    public String hardwareName;
    public String deviceType;
    public String displayHeight;
    public String displayWidth;
    public String screenDensity;
    public String screenFormat;
    public String screenSize;
    public String country;
    public String language;
    public String buildName;
    public String osName;
    public String osVersion;
    public String playAdId;

    public DeviceUtil(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Locale locale = AndroidUtile.getLocale(configuration);
        int screenLayout = configuration.screenLayout;

        abi = AndroidUtile.GetABI();
        deviceManufacturer = AndroidUtile.getManufacturer();
        deviceName = AndroidUtile.getTelModel();
        hardwareName = AndroidUtile.getHardwareName();
        deviceType = AndroidUtile.getDeviceType(screenLayout);
        displayHeight = AndroidUtile.getDisplayHeight(displayMetrics);
        displayWidth = AndroidUtile.getDisplayWidth(displayMetrics);
        screenDensity = AndroidUtile.getScreenDensity(displayMetrics);
        screenFormat = AndroidUtile.getScreenFormat(screenLayout);
        screenSize = AndroidUtile.getScreenSize(screenLayout);
        country = AndroidUtile.getCountry(locale);
        language = AndroidUtile.getLanguage(locale);
        buildName = AndroidUtile.getBuildName();
        osName = AndroidUtile.getOsName();
        osVersion = AndroidUtile.getOsVersion();
    }

    /**
     * Up to three rounds, each asking Play services' client first and the service directly
     * second; playAdId stays null when neither answers.
     */
    public void reloadPlayIds(Context context) {
        playAdId = null;
        for (int i = 0; i < 3 && playAdId == null; ++i) {
            try {
                playAdId = GooglePlayServicesClient.getGooglePlayServicesInfo(context).getGpsAdid();
            } catch (Throwable t) {
                Log.w(TAG, "reloadPlayIds, getGooglePlayServicesInfo, Throwable: " + t.toString());
            }
            if (playAdId == null) {
                playAdId = AndroidUtile.getGPSAdId(context);
            }
        }
        if (playAdId != null && !playAdId.isEmpty()) {
            sAdvertisingID = playAdId;
        }
    }

    /**
     * The last advertising id that reloadPlayIds found; "" before one is found.
     */
    public static String getAdvertisingID() {
        return sAdvertisingID;
    }
}
