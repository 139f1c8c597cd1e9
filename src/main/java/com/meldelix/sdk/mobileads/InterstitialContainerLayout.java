package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The black root layout of the interstitial containers, holding the ad view, its overlays and the close button.
 */
class InterstitialContainerLayout extends RelativeLayout {

  InterstitialContainerLayout(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
  }
}
