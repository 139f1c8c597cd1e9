package com.meldelix.sdk.mobileads.adquality;

public final class AdQualityConstants {

    /**
     * The duration reported when the ad quality SDK's initialization was not attempted.
     */
    public static final long AQ_INIT_NOT_ATTEMPTED_DURATION = -1L;

    private AdQualityConstants() {}
}
