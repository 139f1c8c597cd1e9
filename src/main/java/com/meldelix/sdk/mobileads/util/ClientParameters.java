/*
 * Holds the identifiers supplied for a client; values are set once in the constructor and only
 * read through getters afterwards.
 */
package com.meldelix.sdk.mobileads.util;

public class ClientParameters {
    private int mClientId;
    private String mAppId;
    private String mAppVersion;
    private String mUnityVersion;

    /**
     * clientId is the last argument, after the three strings.
     */
    public ClientParameters (String appId, String appVersion, String unityVersion, int clientId) {
        mAppId = appId;
        mAppVersion = appVersion;
        mUnityVersion = unityVersion;
        mClientId = clientId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getUnityVersion() {
        return mUnityVersion;
    }

    public String getAppId() {
        return mAppId;
    }

    public int getClientId() {
        return mClientId;
    }
}
