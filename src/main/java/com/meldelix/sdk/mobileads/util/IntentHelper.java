package com.meldelix.sdk.mobileads.util;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;

public class IntentHelper {
    /**
     * Take a URL and open it through a URLRedirect.
     *
     * @param context The context used to open the URL
     * @param url URL to open
     */
    public static boolean launchBrowser(Context context, String url) {
        // Returns whatever URLRedirect.open reports for the given URL.
        return new URLRedirect(url).open(context);
    }
}
