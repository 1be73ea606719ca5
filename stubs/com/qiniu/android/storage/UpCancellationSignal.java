/*
 * Stand-in for the Qiniu Android SDK's cancellation signal (an Android library no registry here
 * serves): asked before each piece of the file is sent.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
