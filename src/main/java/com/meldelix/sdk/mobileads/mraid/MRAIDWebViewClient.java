package com.meldelix.sdk.mobileads.mraid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the mraid://, mraidext:// and mraidinternal:// commands of the page to the view's
 * {@link MRAIDBridge} and reports the page's load results to the {@link MRAIDWebView}.
 */
class MRAIDWebViewClient extends WebViewClient {

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    return ((MRAIDWebView) view).getBridge().overrideUrlLoading(url);
  }

  @Override
  public void onPageFinished(final WebView view, final String url) {
    super.onPageFinished(view, url);
    ((MRAIDWebView) view).onPageFinished(url);
  }

  @Override
  public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    final MRAIDWebView webView = (MRAIDWebView) view;
    if (!webView.isPageLoadComplete()) {
      webView.onFailedToStart();
    }
  }
}
