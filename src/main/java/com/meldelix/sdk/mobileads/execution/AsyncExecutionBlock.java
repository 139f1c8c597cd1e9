package com.meldelix.sdk.mobileads.execution;

/**
 * Used for executing non-blocking operations.
 */
public abstract class AsyncExecutionBlock<Result> implements Runnable {

    private final CompletionBlock<Result> mCompletionBlock;

    /**
     * @param completionBlock Will be executed upon completion of execute(), on a background
     *                        thread or on the main thread depending on runOnBackgroundThread().
     */
    public AsyncExecutionBlock(CompletionBlock<Result> completionBlock) {
        mCompletionBlock = completionBlock;
    }

    @Override
    public void run() {
        // execute() runs on whatever thread calls run(); only the completion is dispatched
        // elsewhere.
        final Result result = execute();

        // The completion block must be non-null because it is queried here. The background path
        // queues a separate task on the shared pool.
        if (mCompletionBlock.runOnBackgroundThread()) {
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mCompletionBlock.onComplete(result);
                }
            });
        } else {
            MainThreadExecutor.postResult(result, mCompletionBlock);
        }
    }

    /**
     * This operation will be done previous to the completion block being executed based on
     * its return result.
     * @return Result to pass to the completion block's onComplete handler.
     */
    protected abstract Result execute();

}
