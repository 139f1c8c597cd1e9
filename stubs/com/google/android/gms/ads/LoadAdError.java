/*
 * Stand-in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads: why an ad request failed.
 */
package com.google.android.gms.ads;

public class LoadAdError {

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * This stub gives "LoadAdError <code>: <message>", unlike Google Mobile Ads, whose LoadAdError
     * gives its fields as JSON text.
     */
    @Override
    public String toString() {
        return "LoadAdError " + mCode + ": " + mMessage;
    }
}
