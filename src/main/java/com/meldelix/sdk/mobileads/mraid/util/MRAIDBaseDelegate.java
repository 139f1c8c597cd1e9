/*
 * Supplies default behaviour for three delegate callbacks. The supported features come from the
 * view's context, proceed simply closes the view, and toast turns a duration in seconds into one
 * of Toast's two fixed lengths.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.widget.Toast;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * Base Delegate class.
 */
public abstract class MRAIDBaseDelegate implements MRAIDDelegate {
  @Override
  public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view) {
    return new MRAIDSupportedFeatures(view.getContext());
  }

  @Override
  public void proceed(MRAIDWebView view) {
    close(view);
  }

  @Override
  public void toast(MRAIDWebView view, String message, int durationSeconds) {
    // Durations of 3 seconds or less give LENGTH_SHORT and anything longer gives LENGTH_LONG; for
    // example, 3 is short and 5 is long.
    int duration = (durationSeconds > 3) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    Toast.makeText(view.getContext(), message, duration).show();
  }
}
