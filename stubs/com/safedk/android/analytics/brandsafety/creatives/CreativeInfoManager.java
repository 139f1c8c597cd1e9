/*
 * Stand-in for SafeDK's brand-safety CreativeInfoManager (SafeDK runtime), which looks at the creatives an SDK
 * downloads or shows. Here it logs each one and hands the streams back unchanged.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {

    /** A response the SDK reads. */
    public static InputStream a(String sdk, String url, InputStream inputStream, Map<String, List<String>> headers) {
        Logger.d(sdk + "|SafeDK: Creative> reading " + url + " " + headers.get("Content-Type"));
        return inputStream;
    }

    /** A request body the SDK writes. */
    public static OutputStream a(String sdk, String url, OutputStream outputStream) {
        Logger.d(sdk + "|SafeDK: Creative> writing " + url);
        return outputStream;
    }

    /** A response the SDK received. */
    public static void a(String sdk, String url) {
        Logger.d(sdk + "|SafeDK: Creative> response from " + url);
    }

    /** Content the SDK loads into a WebView. */
    public static void a(String data, String webView, String sdk) {
        Logger.d(sdk + "|SafeDK: Creative> " + data.length() + " chars loaded into " + webView);
    }
}
