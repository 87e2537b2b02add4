package com.elvarex.casualengine.nativetools;

public final class BuildConfig {
    public static final boolean DEBUG = true;

    public static final String LIBRARY_PACKAGE_NAME = "com.elvarex.casualengine.nativetools";

    public static final String BUILD_TYPE = "debug";
}
