package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

/**
 * Used for executing and handling main thread operations.
 */
public class MainThreadExecutor {

    /**
     * Bound to the main looper once, when the class loads.
     */
    private static final Handler sHandler= new Handler(Looper.getMainLooper());

    /**
     * Posts the completion block with the given result to the main thread's Looper.
     * Does nothing if the completion block is null.
     */
    public static <Type> void postResult(final Type result,
                                  final CompletionBlock<Type> completionBlock) {
        if (completionBlock == null) {
            return;
        }
        // Always queued, even from the main thread, so onComplete never runs inline.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                completionBlock.onComplete(result);
            }
        });
    }

}
