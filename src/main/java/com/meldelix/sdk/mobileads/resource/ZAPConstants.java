/*
 * Groups public string constants, a client version string and four identifier strings, so callers
 * can refer to them by name.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants
{
    public static final String ClientVersion = "11.2.1";
    public static final String ZADE_SDK = "zade";
    public static final String GAM_SDK = "gam";
    public static final String STANDIN_AD = "standInAd";
    public static final String NETWORKS_INFO = "networksInfo";

}
