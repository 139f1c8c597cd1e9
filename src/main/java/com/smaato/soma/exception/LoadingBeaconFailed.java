package com.smaato.soma.exception;

/**
 * The known and unrecoverable error occured during loading beacon into memory.
 */
public class LoadingBeaconFailed extends Exception {

    /**
     * Exceptions are serializable; this fixed version lets stored instances load while the class
     * shape stays compatible.
     */
    private static final long serialVersionUID = 1L;

    // Constructors
    public LoadingBeaconFailed() {
        super();
    }

    public LoadingBeaconFailed(String detailMessage) {
        super(detailMessage);
    }

    public LoadingBeaconFailed(Throwable throwable) {
        super(throwable);
    }

    public LoadingBeaconFailed(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
