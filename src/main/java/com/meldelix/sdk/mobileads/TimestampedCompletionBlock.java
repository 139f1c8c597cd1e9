package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * A CompletionBlock that carries how long the auth step ({@code authMs}) and the call itself
 * ({@code callMs}) took; DefaultAdRemoteService fills both before onComplete runs.
 */
public abstract class TimestampedCompletionBlock<T> implements CompletionBlock<T> {

    long callMs;
    long authMs;
}
