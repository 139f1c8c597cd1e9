/*
 * Stand-in for com.google.android.gms.ads.VersionInfo of Google Mobile Ads (play-services-ads): a major.minor.micro
 * version of the SDK or of a mediation adapter.
 */
package com.google.android.gms.ads;

public class VersionInfo {

    private final int mMajor;
    private final int mMinor;
    private final int mMicro;

    public VersionInfo(int major, int minor, int micro) {
        mMajor = major;
        mMinor = minor;
        mMicro = micro;
    }

    public int getMajorVersion() {
        return mMajor;
    }

    public int getMinorVersion() {
        return mMinor;
    }

    public int getMicroVersion() {
        return mMicro;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mMicro;
    }
}
