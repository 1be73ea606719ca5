/*
 * Base for splash video players: it keeps the host passed to init, and atomic playing and finished
 * flags that subclasses set and read.
 */
package com.privotix.unityplugin.splashvideo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSplashVideo implements ISplashVideo{

    protected ISplashVideoHost mHost;
    protected AtomicBoolean mIsSplashVideoPlaying = new AtomicBoolean(false);
    protected AtomicBoolean mIsSplashVideoFinished = new AtomicBoolean(false);

    @Override
    public void init(ISplashVideoHost host) {
        mHost = host;
    }
}
