/*
 * Stand-in for Glide's DiskCacheStrategy (an AAR): whether the fetched data is kept in the app's
 * disk cache and read from there next time.
 */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy(true);
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy(true);

    public final boolean cachesData;

    private DiskCacheStrategy(boolean cachesData) {
        this.cachesData = cachesData;
    }
}
