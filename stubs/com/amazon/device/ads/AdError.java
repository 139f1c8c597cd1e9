/*
 * Stand-in for com.amazon.device.ads.AdError of the Amazon Publisher Services SDK: why a bid request failed.
 */
package com.amazon.device.ads;

public class AdError {

    public enum ErrorCode {
        REQUEST_ERROR,
        INTERNAL_ERROR
    }

    private final ErrorCode mCode;
    private final String mMessage;

    AdError(ErrorCode code, String message) {
        mCode = code;
        mMessage = message;
    }

    public ErrorCode getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
