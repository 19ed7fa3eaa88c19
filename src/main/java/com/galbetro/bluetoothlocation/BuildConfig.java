package com.galbetro.bluetoothlocation;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.galbetro.connection";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "3.0.1";
    public static final int VERSION_CODE = 8;
}
