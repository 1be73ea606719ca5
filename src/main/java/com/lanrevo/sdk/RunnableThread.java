/*
 * Gathers device, network, OS and advertising-id values into a string map and hands it to
 * DeviceInformation.SetParams, doing the slow lookups off the calling thread. The add helpers
 * normalize values so every key is present: null strings and negative numbers become "", and
 * booleans become "1" or "0". Identifier keys start empty. When masking is enabled, SetParams is
 * deferred to the mask-complete listener, which first overwrites android_id and gps_adid with
 * masked values. Otherwise the map is passed directly.
 */
package com.lanrevo.sdk;

import android.content.Context;
import android.util.Log;

import com.privotix.unityplugin.DeviceInformationSettings;
import com.privotix.unityplugin.device.DeviceUtil;
import com.privotix.unityplugin.AndroidUtile;

import java.util.HashMap;
import java.util.Map;

public class RunnableThread implements Runnable {
    private Context mContext;

    public RunnableThread(Context context) {
        mContext = context;
    }

    /**
     * A null value is stored as "" rather than skipped. Any exception from put is swallowed, so a
     * failing entry is simply left out.
     */
    private void addString(Map<String, String> mIMap, String key, String value) {
        try {
            if (value == null) {
                mIMap.put(key, "");
            } else {
                mIMap.put(key, value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Goes through addLong, so true is stored as "1" and false as "0"; null is stored as "".
     */
    private void addBoolean(Map<String, String> mIMap, String key, Boolean value) {
        if (value == null) {
            addString(mIMap, key, "");
        } else {
            addLong(mIMap, key, value ? 1 : 0);
        }
    }

    /**
     * Negative values are treated as unknown. For example, -1 is stored as "", while 0 is stored
     * as "0".
     */
    private void addLong(Map<String, String> mIMap, String key, long value) {
        if (value < 0) {
            addString(mIMap, key, "");
        } else {
            addString(mIMap, key, Long.toString(value));
        }
    }

    @Override
    public void run() {
        Log.d("DeviceInformation", "RunnableThread, run begin");
        {
            // 耗时操作，需要放在异步线程中
            DeviceUtil mDeviceUtil = new DeviceUtil(mContext);
            Map<String, String> mIMap = new HashMap<String, String>();
            // 添加数据
            // 1.user unique id
            addString(mIMap, "mac_md5", "");
            // These identifiers are placeholders. Only the masking path below replaces android_id;
            // the other three stay "".
            addString(mIMap, "android_id", "");
            addString(mIMap, "idfa", "");
            addString(mIMap, "idfv", "");
            // 2.device information
            addString(mIMap, "cpu_type", mDeviceUtil.abi);
            addString(mIMap, "device_manufacturer", mDeviceUtil.deviceManufacturer);
            addString(mIMap, "device_name", mDeviceUtil.deviceName);
            addString(mIMap, "hardware_name", mDeviceUtil.hardwareName);
            addString(mIMap, "device_type", mDeviceUtil.deviceType);
            addString(mIMap, "display_height", mDeviceUtil.displayHeight);
            addString(mIMap, "display_width", mDeviceUtil.displayWidth);
            addString(mIMap, "screen_density", mDeviceUtil.screenDensity);
            addString(mIMap, "screen_format", mDeviceUtil.screenFormat);
            addString(mIMap, "screen_size", mDeviceUtil.screenSize);
            addString(mIMap, "mcc", AndroidUtile.getMcc(mContext));
            addString(mIMap, "mnc", AndroidUtile.getMnc(mContext));
            // Goes through addLong, so a negative network type is stored as "".
            addLong(mIMap, "network_type", AndroidUtile.getNetworkType(mContext));
            // 3.os information
            addString(mIMap, "country", mDeviceUtil.country);
            addString(mIMap, "language", mDeviceUtil.language);
            addString(mIMap, "os_build", mDeviceUtil.buildName);
            addString(mIMap, "os_name", mDeviceUtil.osName);
            addString(mIMap, "os_version", mDeviceUtil.osVersion);
            // 4.play_ids, only used for GP/Android
            mDeviceUtil.reloadPlayIds(mContext);
            addString(mIMap, "gps_adid", mDeviceUtil.playAdId);
            if (DeviceInformationSettings.shouldMask()) {
                // Placeholder tokens keyed by mask name; they are handed to DeviceInformation
                // before masking starts.
                Map<String, String> maskParameters = new HashMap<>();
                maskParameters.put("mask_id_device_uniqueid", "{mlsdk_id_device_uniqueid}");
                maskParameters.put("mask_id_android_id", "{mlsdk_id_android_id}");
                maskParameters.put("mask_id_advertising_id", "{mlsdk_id_advertising_id}");
                maskParameters.put("mask_id_appset_id", "{mlsdk_id_appset_id}");
                maskParameters.put("mask_id_drm_id", "{mlsdk_id_drm_id}");
                maskParameters.put("mask_id_mac_address", "{mlsdk_id_mac_address}");
                DeviceInformation.SetMaskParameters(maskParameters);
                // The listener is installed before mask() is called so that completion can be
                // delivered to it. SetParams and the end log then happen only inside the listener,
                // so the map is not published until masking completes.
                DeviceInformationSettings.setMaskCompleteListener(new DeviceInformationSettings.MaskCompleteListener() {
                    @Override
                    public void onComplete(Map<String, String> maskedParams) {
                        // Merges the results into the same map object already given to
                        // SetMaskParameters. If a key is absent from maskedParams, get returns
                        // null and null is stored directly, unlike addString, which would store
                        // "".
                        maskParameters.putAll(maskedParams);
                        mIMap.put("android_id", maskedParams.get("mask_id_android_id"));
                        mIMap.put("gps_adid", maskedParams.get("mask_id_advertising_id"));
                        DeviceInformation.SetParams(mIMap);
                        Log.d("DeviceInformation", "RunnableThread, run end");
                    }
                });
                DeviceInformationSettings.mask();
            } else {
                // Without masking, gps_adid keeps the Play ad id read above, and android_id
                // remains "".
                DeviceInformation.SetParams(mIMap);
                Log.d("DeviceInformation", "RunnableThread, run end");
            }
        }
    }
}
