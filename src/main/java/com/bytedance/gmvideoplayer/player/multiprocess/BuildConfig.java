package com.bytedance.gmvideoplayer.player.multiprocess;

public final class BuildConfig 
{
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.gmvideoplayer.player.multiprocess";

    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 290;
    public static final String VERSION_NAME = "0.0.2-alpha.70";

}
