package com.chartboost.mediation.unityadsadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.unityadsadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_UNITY_ADS_ADAPTER_VERSION = "4.4.7.1.1";
    public static final String FLAVOR = "remote";
}
