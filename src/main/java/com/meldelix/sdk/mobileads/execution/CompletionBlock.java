package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CompletionBlock<T> {

    void onComplete(T result);

    /**
     * @return true to run onComplete on the shared background thread pool, false (the default)
     * to run it on the main thread.
     */
    default boolean runOnBackgroundThread() {
        return false;
    }
}
