/*
 * Stand-in for the Adjust SDK's logger interface (an AAR no registry here serves): the methods
 * that an app's logger implements.
 */
package com.adjust.sdk;

public interface ILogger {
    void verbose(String message, Object... parameters);

    void debug(String message, Object... parameters);

    void info(String message, Object... parameters);

    void warn(String message, Object... parameters);

    void warnInProduction(String message, Object... parameters);

    void error(String message, Object... parameters);

    void Assert(String message, Object... parameters);

    void lockLogLevel();

    void setLogLevel(LogLevel logLevel, boolean isProductionEnv);

    void setLogLevelString(String logLevelString, boolean isProductionEnv);
}
