package com.meldelix.sdk.mobileads.mraid.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Opens a click's URL outside the app (browser, store, ...) with an ACTION_VIEW intent.
 */
public class URLRedirect {
  private static final String LOG_TAG = URLRedirect.class.getSimpleName();

  private final String mUrl;

  public URLRedirect(final String url) {
    mUrl = url;
  }

  /**
   * @return true if an activity was started for the URL
   */
  public boolean open(final Context context) {
    if (context == null || TextUtils.isEmpty(mUrl)) {
      AdLog.e(LOG_TAG, "Unable to open URL: " + mUrl);
      return false;
    }

    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      AdLog.e(LOG_TAG, "No activity found to open URL: " + mUrl);
      return false;
    }
  }
}
