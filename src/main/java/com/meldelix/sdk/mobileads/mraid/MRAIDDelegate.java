/*
 * Callback interface through which an MRAIDWebView hands its creative's commands and its load
 * outcome to the code hosting it. Most methods receive the view that issued the command;
 * reportAdConsent and showFacebookRequestDialog take none. Video playback and the Facebook request
 * dialog report their outcome later through the two nested callback interfaces.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the commands of an {@link MRAIDWebView}'s creative and its load results.
 */
public interface MRAIDDelegate {

  /**
   * Completion of an mraid.playVideo request.
   */
  interface PlayVideoCallback {
    /**
     * Receives the outcome of the playVideo call it was passed to, as a success flag plus an error
     * text.
     */
    void onComplete(boolean success, String error);
  }

  /**
   * Completion of a Facebook request dialog.
   */
  interface FacebookRequestDialogCallback {
    /**
     * Receives the dialog's outcome as a request id, a recipient list and an error text.
     */
    void onComplete(String requestId, List<String> to, String error);
  }

  void onLoaded(MRAIDWebView view);

  void onFailedToLoad(MRAIDWebView view);

  void close(MRAIDWebView view);

  void collapse(MRAIDWebView view);

  boolean expand(MRAIDWebView view);

  void credit(MRAIDWebView view, String payload, String signature);

  MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view);

  boolean showView(MRAIDWebView webView, View view);

  void hideView(MRAIDWebView webView, View view);

  void openMRAID(MRAIDWebView view, String url);

  void openURL(MRAIDWebView view, String url);

  boolean playVideo(MRAIDWebView view, String url, PlayVideoCallback callback);

  void proceed(MRAIDWebView view);

  void report(MRAIDWebView view, String type, JSONObject params);

  void reportAdConsent(JSONObject params);

  /**
   * resize is the only command that is also handed the MRAIDBridge.
   */
  boolean resize(MRAIDWebView view, JSONObject resizeProperties, MRAIDBridge bridge);

  boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback callback);

  boolean showFullscreenAd(MRAIDWebView view);

  void toast(MRAIDWebView view, String message, int durationSeconds);

  void useCustomClose(MRAIDWebView view, boolean useCustomClose);
}
