/*
 * Checked exception carrying an optional message and cause, each constructor passing them
 * unchanged to Exception, so callers must catch or declare it.
 */
package com.smaato.soma.exception;

public class LoadingNewBannerFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    // Constructors
    public LoadingNewBannerFailedException() {
        super();
    }

    public LoadingNewBannerFailedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Per Throwable, the message becomes the cause's toString, or null when the cause is null.
     */
    public LoadingNewBannerFailedException(Throwable throwable) {
        super(throwable);
    }

    public LoadingNewBannerFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
