/*
 * Stand-in for com.google.android.gms.ads.mediation.Adapter of Google Mobile Ads: the base class of a mediation
 * adapter, which tells its own version and the version of the network SDK it wraps.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.VersionInfo;

public abstract class Adapter {

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();
}
