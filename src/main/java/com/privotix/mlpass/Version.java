/*
 * Exposes fixed build-date, build-number and SDK-version strings as static getters, each returning
 * a constant literal.
 */
package com.privotix.mlpass;

/**
 * MLSDK版本信息。
 */
public final class Version {

    /**
     * 构建日期
     */
    public static String getBuildDate() {
        String tmp = "2026.05.18-22:34:15";
        return tmp;
    }

    /**
     * 构建版本号
     */
    public static String getBuildVersion() {
        String tmp = "37252";
        return tmp;
    }

    /**
     * SDK版本号
     */
    public static String getSDKVersion() {
        String tmp = "3.0.1";
        return tmp;
    }
}
