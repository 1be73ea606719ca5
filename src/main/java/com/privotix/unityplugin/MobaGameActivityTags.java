/*
 * Integer request codes and activity tags passed between activities; MainContext compares a
 * launcher tag against MAIN_KILL and UNITY_RESTART and sends MAIN_START_UNITY.
 */
package com.privotix.unityplugin;

public class MobaGameActivityTags {
    public static final int GOOGLE_DYNAMICDELIVERY_REQUEST_CODE = 8000;
    public static final int REQUEST_CATAPPULTPAY_BUY = 8001;
    public static final int REQUEST_SYSTEM_RECORD_SCREEN = 8500;

    public static final int MAIN_APP_UPDATE_FLOW = 7000;

    public static final int UNITY_KILL = 6000;
    public static final int MAIN_KILL = 600;
    public static final int UNITY_RESTART = 3000;
    public static final int MAIN_START_UNITY = 400;
}
