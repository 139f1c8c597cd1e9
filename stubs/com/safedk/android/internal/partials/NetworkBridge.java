/*
 * Stand-in for SafeDK's NetworkBridge (SafeDK runtime), the network gate and monitor of the instrumented SDKs. Every
 * SDK may use the network here; the requests it monitors go to the log.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class NetworkBridge {

    public static boolean isNetworkEnabled(String sdk) {
        return true;
    }

    public static void monitorRequest(String sdk, long startTime, String url) {
        Logger.d(sdk + "|SafeDK: Network> " + url + " took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public static void logWebviewLoadURLRequest(WebView webView, String url) {
        Logger.d("SafeDK: Network> " + webView + " loads " + url);
    }

    public static void logWebviewPageFinished(WebView webView, String url, String sdk) {
        Logger.d(sdk + "|SafeDK: Network> " + webView + " finished " + url);
    }
}
