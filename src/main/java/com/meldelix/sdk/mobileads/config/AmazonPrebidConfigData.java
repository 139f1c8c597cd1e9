/*
 * Immutable holder of one ad unit's Amazon prebid settings, set once in the constructor and read
 * back through getters.
 */
package com.meldelix.sdk.mobileads.config;

/**
 * The Amazon prebid settings of one ad unit, from the zade_amazon EOS context.
 */
public class AmazonPrebidConfigData {

    /**
     * The placement name ties these settings to an ad placement; it is stored as passed, null
     * included.
     */
    private final String mAdPlacementName;
    private final String mAdUnit;
    private final String mAmazonAppId;
    private final String mAmazonUuId;
    /**
     * Height and width are kept exactly as given, with no range or sign check.
     */
    private final int mHeight;
    private final int mWidth;

    public AmazonPrebidConfigData(String adPlacementName, String adUnit, String amazonAppId, String amazonUuId,
                                  int height, int width) {
        mAdPlacementName = adPlacementName;
        mAdUnit = adUnit;
        mAmazonAppId = amazonAppId;
        mAmazonUuId = amazonUuId;
        mHeight = height;
        mWidth = width;
    }

    public String getAdPlacementName() {
        return mAdPlacementName;
    }

    public String getAmazonAppId() {
        return mAmazonAppId;
    }

    public String getAmazonUuId() {
        return mAmazonUuId;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }
}
