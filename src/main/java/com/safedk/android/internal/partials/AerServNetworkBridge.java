/*
 * Mediates network calls made for the com.aerserv.sdk package. Each URL, connectivity and WebView
 * method first asks NetworkBridge whether network is enabled for that package; if not, URL calls
 * throw IOException, connectivity queries return null or false, and WebView loads are skipped
 * without error. Permitted connection calls take a start time before the real call and pass it
 * with the URL string to NetworkBridge.monitorRequest afterwards, and the stream and response-code
 * calls also hand the URL to CreativeInfoManager. webViewOnPageFinished is the one method without
 * the enabled check.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AerServNetworkBridge {

    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(ConnectivityManager targetInstance) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            return targetInstance.getActiveNetworkInfo();
        } else {
            // Null is what getActiveNetworkInfo itself returns when no network is active, so a
            // blocked package sees the device as offline.
            return null;
        }
    }

    public static boolean networkInfoIsConnectedOrConnecting(NetworkInfo targetInstance) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->networkInfoIsConnectedOrConnecting(Landroid/net/NetworkInfo;)Z");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            return targetInstance.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    public static URLConnection urlOpenConnection(URL targetInstance) throws IOException {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->urlOpenConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            return targetInstance.openConnection();
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static void urlConnectionConnect(URLConnection targetInstance) throws IOException {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->urlConnectionConnect(Ljava/net/URLConnection;)V");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            // The timestamp is taken before connect so the monitored duration covers connection
            // setup.
            long connectStartTime = System.currentTimeMillis();
            targetInstance.connect();
            // Reached only if connect returns normally; a failed connect throws past this line and
            // no request is recorded.
            NetworkBridge.monitorRequest("com.aerserv.sdk", connectStartTime, targetInstance.getURL().toString());
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException{
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {

            // The start time precedes the header and stream calls below, which connect implicitly
            // if connect was not called earlier.
            long connectStartTime = System.currentTimeMillis();

            // queries the connection's "connected" state
            ((Boolean) g.a(targetInstance, "connected")).booleanValue();

            String urlString = targetInstance.getURL().toString();
            Map<String, List<String>> headers = targetInstance.getHeaderFields();

            // The caller receives the stream returned by CreativeInfoManager.a for this package,
            // URL, raw stream and headers; getInputStream is evaluated as an argument, so an
            // IOException from it skips monitoring.
            InputStream inputStream = CreativeInfoManager.a("com.aerserv.sdk",
                    urlString,
                    targetInstance.getInputStream(),
                    headers);

            NetworkBridge.monitorRequest("com.aerserv.sdk" , connectStartTime, urlString);

            return inputStream;

        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException{
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            long connectStartTime = System.currentTimeMillis();

            // queries the connection's "connected" state
            ((Boolean) g.a(targetInstance, "connected")).booleanValue();

            // The returned stream is whatever CreativeInfoManager.a gives back for the raw output
            // stream, and monitorRequest runs when the stream is handed out, before the caller
            // writes anything, so the recorded duration excludes the body upload.
            OutputStream outputStream = targetInstance.getOutputStream();
            String urlString = targetInstance.getURL().toString();
            outputStream = CreativeInfoManager.a("com.aerserv.sdk",
                    urlString,
                    outputStream);

            NetworkBridge.monitorRequest("com.aerserv.sdk" , connectStartTime, urlString);
            return outputStream;
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            long connectStartTime = System.currentTimeMillis();

            // queries the connection's "connected" state
            ((Boolean) g.a(targetInstance, "connected")).booleanValue();

            // getResponseCode sends the request and waits for the status line, so the monitored
            // interval includes the server's response time.
            int responseCode = targetInstance.getResponseCode();
            String urlString = targetInstance.getURL().toString();
            NetworkBridge.monitorRequest("com.aerserv.sdk" , connectStartTime, urlString);
            // Only the package name and URL go to CreativeInfoManager here, after monitoring; the
            // response code itself is not passed on.
            CreativeInfoManager.a("com.aerserv.sdk", urlString);
            return responseCode;
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static void webviewLoadUrl(WebView targetInstance, String urlString) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            // The URL is logged only for permitted loads, and before loadUrl starts.
            NetworkBridge.logWebviewLoadURLRequest(targetInstance, urlString);
            targetInstance.loadUrl(urlString);
        }
    }

    public static void webviewLoadData(WebView targetInstance, String data, String mimeType, String encoding) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            // Unlike the other two load methods, loadData is neither logged nor passed to
            // CreativeInfoManager.
            targetInstance.loadData(data, mimeType, encoding);
        }
    }

    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        if (NetworkBridge.isNetworkEnabled("com.aerserv.sdk")) {
            // The argument order differs from the stream calls: content first, then the WebView's
            // toString, then the package name.
            CreativeInfoManager.a(data, targetInstance.toString(), "com.aerserv.sdk");
            targetInstance.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    public static void webViewOnPageFinished(WebView webview, String url) {
        Logger.d("AerServNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AerServNetworkBridge;->webViewOnPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        // Runs without the enabled check, so page-finished events are reported for this package
        // even when network is disabled.
        NetworkBridge.logWebviewPageFinished(webview, url, "com.aerserv.sdk");
    }
}
