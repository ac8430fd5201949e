package com.rensaria.launcher;

/** Auto-generated constants (mirrors android BuildConfig) */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.rensaria.launcher";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "7.1";
    public static final int VERSION_CODE = 16;
}
