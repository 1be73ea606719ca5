/*
 * Static front for masking device identifiers, forwarding every call to the one API implementation
 * registered with setAPI. With no implementation registered, masking is treated as not required:
 * shouldMask returns false and getMaskStatus reports MASK_STATUS_NOT_REQUIRED. Listener
 * registration and mask are then logged as failures and ignored. The status progression and the
 * device information map belong to the implementation.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.util.Map;

public class DeviceInformationSettings {

    private static final String TAG = "DeviceInfoSettings";

    ////////// public //////////////////////////////////////////////////////////
    public final static int MASK_STATUS_NOT_REQUIRED = -1;
    /**
     * Values an API implementation reports through getMaskStatus, in order from not started to
     * finish.
     */
    public final static int MASK_STATUS_NOT_STARTED = 0;
    public final static int MASK_STATUS_PREPARE = 1;
    public final static int MASK_STATUS_STARTED = 2;
    public final static int MASK_STATUS_FINISH = 3;

    /**
     * Brace-wrapped placeholder tokens, one per identifier kind, each sharing its suffix with a
     * mask_id_ key below.
     */
    public static final String placeholder_id_drm_id = "{mlsdk_id_drm_id}";
    public static final String placeholder_id_android_id = "{mlsdk_id_android_id}";
    public static final String placeholder_id_appset_id = "{mlsdk_id_appset_id}";
    public static final String placeholder_id_device_uniqueid = "{mlsdk_id_device_uniqueid}";
    public static final String placeholder_id_advertising_id = "{mlsdk_id_advertising_id}";
    public static final String placeholder_id_mac_address = "{mlsdk_id_mac_address}";

    public static final String mask_id_drm_id = "mask_id_drm_id";
    public static final String mask_id_android_id = "mask_id_android_id";
    public static final String mask_id_appset_id = "mask_id_appset_id";
    public static final String mask_id_device_uniqueid = "mask_id_device_uniqueid";
    public static final String mask_id_advertising_id = "mask_id_advertising_id";
    public static final String mask_id_mac_address = "mask_id_mac_address";

    /**
     * Receives a map of device information when masking completes; when and how it is called is up
     * to the API implementation.
     */
    public interface MaskCompleteListener {
        void onComplete(Map<String, String> deviceInfoMap);
    }

    /**
     * Replaces any earlier implementation; passing null turns masking off for every method here.
     */
    public static void setAPI(API api) {
        sApi = api;
    }

    public static boolean shouldMask() {
        if (sApi == null) {
            return false;
        }
        return true;
    }

    public static int getMaskStatus() {
        if (sApi == null) {
            return MASK_STATUS_NOT_REQUIRED;
        }
        return sApi.getMaskStatus();
    }


    public static void setMaskCompleteListener(MaskCompleteListener listener) {
        if (sApi == null) {
            Log.e(TAG, "setMaskCompleteListener failed");
            return;
        }
        sApi.setMaskCompleteListener(listener);
    }

    public static void mask() {
        if (sApi == null) {
            Log.e(TAG, "mask failed");
            return;
        }
        sApi.mask();
    }


    ////////// private //////////////////////////////////////////////////////////
    private static API sApi;

    /**
     * The abstract members are package-private, so implementations must be declared in
     * com.privotix.unityplugin.
     */
    public static abstract class API {

        abstract void mask();

        abstract void setMaskCompleteListener(MaskCompleteListener listener);

        abstract int getMaskStatus();
    }

}
