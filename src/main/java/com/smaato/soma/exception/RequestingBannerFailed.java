package com.smaato.soma.exception;

/**
 * The known and unrecoverable error occured during loading banner into memory.
 */
public class RequestingBannerFailed extends Exception {

    /**
     * Keep this fixed so serialized instances stay readable. Being checked, callers must handle or
     * declare it.
     */
    private static final long serialVersionUID = 1L;

    // Constructors
    public RequestingBannerFailed() {
        super();
    }

    public RequestingBannerFailed(String detailMessage) {
        super(detailMessage);
    }

    public RequestingBannerFailed(Throwable throwable) {
        super(throwable);
    }

    public RequestingBannerFailed(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
