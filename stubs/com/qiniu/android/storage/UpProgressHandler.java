/*
 * Stand-in for the Qiniu Android SDK's progress callback (an Android library no registry here
 * serves): the share of the file sent so far, 0 to 1.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
