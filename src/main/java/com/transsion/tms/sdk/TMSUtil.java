/*
 * Groups the constants of the TMS SDK: string codes for resource types, boost types and levels,
 * CPU core kinds, temperature sources, feature names, system events and status levels, plus
 * integer refresh modes.
 */
package com.transsion.tms.sdk;

public class TMSUtil {
    public static final String SDK_VERSION = "1.2.5";

    public static final String RESOURCE_TYPE_CPU = "5";
    public static final String RESOURCE_TYPE_MEM = "6";
    public static final String RESOURCE_TYPE_IO = "7";

    public static final String BOOST_TYPE_BURST_CPU = "1";
    public static final String BOOST_TYPE_LONG_CPU = "2";
    public static final String BOOST_TYPE_GPU = "3";
    public static final String BOOST_TYPE_DDR = "4";

    public static final String BOOST_LEVEL_NORMAL = "1";
    public static final String BOOST_LEVEL_MEDIUM = "2";
    public static final String BOOST_LEVEL_HIGH = "3";

    public static final String CPU_CORE_BIG = "0";
    public static final String CPU_CORE_LITTLE = "1";

    /**
     * The temperature, feature and event type values are words, while the other string codes are
     * numbers written as strings.
     */
    public static final String TEMP_TYPE_BATTERY = "battery";
    public static final String TEMP_TYPE_SKIN = "skin";

    public static final String FEATURE_TYPE_MULTILINK = "multilink";
    public static final String FEATURE_TYPE_VIBRATE = "vibrate";
    public static final String FEATURE_TYPE_SCENE = "scene";

    public static final String SYSTEM_EVENT_TYPE_THERMAL = "thermal";
    public static final String SYSTEM_EVENT_TYPE_LOW_BATTERY = "low_battery";

    public static final String SYSTEM_STATUS_LEVEL_LOW = "1";
    public static final String SYSTEM_STATUS_LEVEL_HIGH = "2";

    /**
     * These are the only int codes in the class, and they are numbered 1 to 3 rather than by rate.
     */
    public static final int REFRESH_MODE_60 = 1;
    public static final int REFRESH_MODE_90 = 2;
    public static final int REFRESH_MODE_120 = 3;
}
