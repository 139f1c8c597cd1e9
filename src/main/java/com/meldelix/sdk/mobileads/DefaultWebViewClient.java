package com.meldelix.sdk.mobileads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Base web view client of the SDK's ad web views: logs the page's load errors.
 */
class DefaultWebViewClient extends WebViewClient {
  private static final String LOG_TAG = DefaultWebViewClient.class.getSimpleName();

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    AdLog.e(LOG_TAG, "Error " + errorCode + " (" + description + ") loading " + failingUrl);
  }
}
