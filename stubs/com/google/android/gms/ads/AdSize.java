/*
 * Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads: the size of a banner in density independent
 * pixels. The anchored adaptive size keeps the width it is given and takes the standard banner's aspect for its height,
 * at least 50, at most 90 and at most 15% of the screen's height in the current orientation. A width of zero or less
 * gives an invalid (0x0) size, which an ad view cannot load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        if (width <= 0) {
            return new AdSize(0, 0);
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int maxHeight = Math.min(90, Math.round(metrics.heightPixels / metrics.density * 0.15f));
        final int height = Math.max(50, Math.min(maxHeight, Math.round(width * 50 / 320f)));
        return new AdSize(width, height);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
