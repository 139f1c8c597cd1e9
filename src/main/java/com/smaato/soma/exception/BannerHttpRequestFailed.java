package com.smaato.soma.exception;

/**
 * The known and unrecoverable error occured in communicatoion with ad server.
 */
public class BannerHttpRequestFailed extends Exception {

    /**
     * A checked exception, so callers must catch or declare it. The fixed version keeps serialized
     * instances compatible.
     */
    private static final long serialVersionUID = 1L;

    // Constructors
    public BannerHttpRequestFailed() {
        super();
    }

    public BannerHttpRequestFailed(String detailMessage) {
        super(detailMessage);
    }

    public BannerHttpRequestFailed(Throwable throwable) {
        super(throwable);
    }

    public BannerHttpRequestFailed(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
