/*
 * Pluggable sink that ReportManager forwards typed log records to.
 */
package com.privotix.unityplugin.report;

public interface ILogReporter {
    boolean isBreakOldReport();
    void report(String type, String message, boolean isOnlyETL);
}
