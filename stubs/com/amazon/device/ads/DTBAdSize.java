/*
 * Stand-in for com.amazon.device.ads.DTBAdSize of the Amazon Publisher Services SDK: a slot (its UUID) and the size
 * bid for; DTBInterstitialAdSize is a full-screen slot.
 */
package com.amazon.device.ads;

public class DTBAdSize {

    private final int mWidth;
    private final int mHeight;
    private final String mSlotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        mWidth = width;
        mHeight = height;
        mSlotUUID = slotUUID;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    String getSlotUUID() {
        return mSlotUUID;
    }

    boolean isInterstitial() {
        return false;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {

        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }

        @Override
        boolean isInterstitial() {
            return true;
        }
    }
}
