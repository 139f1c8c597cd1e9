/*
 * Both methods scale by the display density read from the given context's resources.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

/**
 * Converts between pixels and density independent pixels.
 */
public class Dips {

  public static float pixelsToFloatDips(final float pixels, final Context context) {
    return pixels / context.getResources().getDisplayMetrics().density;
  }

  public static int dipsToIntPixels(final float dips, final Context context) {
    // Adding 0.5 before truncation rounds the result: 11 dips at density 1.5 is 16.5, which
    // becomes 17 pixels.
    return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}
