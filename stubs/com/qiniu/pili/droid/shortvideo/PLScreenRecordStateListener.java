/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): a screen recording's progress, told by PLScreenRecorder.
 */
package com.qiniu.pili.droid.shortvideo;

public interface PLScreenRecordStateListener {
    void onError(int errorCode);

    void onReady();

    void onRecordStarted();

    void onRecordStopped();
}
