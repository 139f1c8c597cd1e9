/*
 * Sends HTTP GET pings to a fixed list of tracking URLs on a shared background pool, reading each
 * response body to the end, discarding it and logging the result per URL. The constructors copy
 * the given URL or URLs into a private list. requestUrls first applies a process-wide keep-alive
 * setting on old platforms, then submits a single task that visits the URLs in list order. A
 * failure on one URL is logged and the loop moves on to the next.
 */
package com.meldelix.sdk.mobileads.util;

import android.os.Build;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TrackingUrlList {
    private final List<String> mUrls;
    private final String mLogTag;

    /**
     * Sends http ping requests to one or more tracking URLs.
     *
     * @param url Tracking URL.
     * @param logTag Human-readable name, (i.e. "click tracker" or "impression tracker") which
     *               is used as a LogCat tag.
     */
    public TrackingUrlList(String url, String logTag) {
        // A null url is stored as is; new URL(null) later throws, and that error is logged like
        // any other failure.
        mUrls = new ArrayList<String>(1);
        mUrls.add(url);
        mLogTag = logTag;
    }

    public TrackingUrlList(List<String> urls, String logTag) {
        // Copying the list means later changes to the caller's list do not affect which URLs are
        // pinged.
        mUrls = new ArrayList<String>(urls);
        mLogTag = logTag;
    }

    public void requestUrls() {
        disableConnectionReuseIfNecessary();

        // All URLs are handled one after another in one task, so this method returns before any
        // ping is sent.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;

                for (String urlString : mUrls) {
                    try {
                        url = new URL(urlString);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // A slow server can hold up the URLs after it for up to 10 s to connect
                        // plus 5 s for each read.
                        urlConnection.setConnectTimeout(10 * 1000);
                        urlConnection.setReadTimeout(5 * 1000);
                        urlConnection.connect();

                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        // This loop actually executes the request, throwing out the data as it
                        // comes in.
                        byte[] buffer = new byte[8192];
                        while (inputStream.read(buffer) != -1) {
                            inputStream.read(buffer);
                        }

                        // After redirects, getURL can differ from urlString, and the log then
                        // shows both as "a --> b".
                        String finalUrl = urlConnection.getURL().toString();

                        if (AdLog.isEnabled()) {
                            AdLog.v(mLogTag, "Pinged tracking URL " + urlString + (!finalUrl.equals
                                    (urlString) ? " --> " + finalUrl : ""));
                        }
                    } catch (Exception exception) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(mLogTag, String.format("Could not ping tracking URL %s: %s",
                                    urlString, exception.getMessage()));
                        }
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        });
    }

    private static void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive on platform versions before Froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // This is a JVM system property, so it affects every HttpURLConnection in the process,
            // not only these pings.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
