/*
 * Forwards info, warning and error messages to one static Logger set through SetLogService; while
 * none is set, including after passing null, every call is silently dropped.
 */
package com.weltara.sdk.service.crash;

import com.weltara.sdk.api.crash.Logger;

public class LogService {

    private static Logger logger;
    public static void SetLogService(Logger newLogger) {
        logger = newLogger;
    }

    public static void I(String tag, String msg) {
        if (logger == null) return;
        logger.I(tag, msg);
    }

    public static void W(String tag, String msg) {
        if (logger == null) return;
        logger.W(tag, msg);
    }

    public static void E(String tag, String msg) {
        if (logger == null) return;
        logger.E(tag, msg);
    }
}
