package com.zalvelor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalvelor.plus";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.19.0";
    public static final int VERSION_CODE = 19;
}
