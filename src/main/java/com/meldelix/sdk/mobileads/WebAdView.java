package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Web view showing an HTML ad page.
 */
class WebAdView extends WebView {
  private static final String MIME_TYPE = "text/html";
  private static final String ENCODING = "UTF-8";

  @SuppressLint("SetJavaScriptEnabled")
  WebAdView(Context context) {
    super(context);
    getSettings().setJavaScriptEnabled(true);
  }

  /**
   * Enables or disables scrolling (and the scroll bars) of the page.
   */
  void setScrollingEnabled(boolean enabled) {
    setVerticalScrollBarEnabled(enabled);
    setHorizontalScrollBarEnabled(enabled);
    if (enabled) {
      setOnTouchListener(null);
    } else {
      setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Swallow the moves so the page cannot scroll; taps still reach it.
          return event.getAction() == MotionEvent.ACTION_MOVE;
        }
      });
    }
  }

  /**
   * Loads the HTML page; relative URLs resolve against baseUrl (may be null).
   */
  void loadHTMLData(String baseUrl, String html) {
    loadDataWithBaseURL(baseUrl, html, MIME_TYPE, ENCODING, null);
  }
}
