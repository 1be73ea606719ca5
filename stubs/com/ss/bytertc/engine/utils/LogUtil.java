/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the engine's log levels. See RTCEngine.
 */
package com.ss.bytertc.engine.utils;

public class LogUtil {
    /** How serious a log message is. */
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
}
