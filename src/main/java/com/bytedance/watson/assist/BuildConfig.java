package com.bytedance.watson.assist;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.watson.assist";
    public static final String BUILD_TYPE = "release";
}
