/*
 * Keeps a static registry of interstitial container delegates keyed by integer ids, so an id can
 * be handed over and the delegate looked up later. onDelegateCreated takes a fresh id and stores
 * the delegate under it, and InterstitialActivity reads that id from its intent extras and passes
 * it to getDelegate. onDelegateDestroyed removes the entry.
 */
package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class keeping instances of {@link InterstitialAdContainerDelegate}
 * by id so that {@link InterstitialActivity} can look them up.
 */
final class InterstitialAdContainerDelegateProvider {

    /**
     * Static, so each entry stays until onDelegateDestroyed removes its id.
     */
    private static final SparseArray<InterstitialAdContainerDelegate> sAdContainerDelegates = new SparseArray<InterstitialAdContainerDelegate>();

    private InterstitialAdContainerDelegateProvider() {
        throw new UnsupportedOperationException("You cannot create instances of InterstitialAdContainerDelegateProvider");
    }

    /**
     * Returns null for an id never registered or already removed; InterstitialActivity then closes
     * itself.
     */
    static InterstitialAdContainerDelegate getDelegate(final int delegateId) {
        return sAdContainerDelegates.get(delegateId);
    }

    static InterstitialAdContainerDelegateId onDelegateCreated(final InterstitialAdContainerDelegate delegate) {
        final InterstitialAdContainerDelegateId delegateId = new InterstitialAdContainerDelegateId();
        sAdContainerDelegates.put(delegateId.getId(), delegate);
        return delegateId;
    }

    static void onDelegateDestroyed(final InterstitialAdContainerDelegateId delegateId) {
        sAdContainerDelegates.remove(delegateId.getId());
    }

    final static class InterstitialAdContainerDelegateId {

        private static final AtomicInteger sNextId = new AtomicInteger();

        private final int mId;

        private InterstitialAdContainerDelegateId() {
            // The counter starts at zero, so the first id is 0, then 1, 2, and so on.
            mId = sNextId.getAndIncrement();
        }

        int getId() {
            return mId;
        }
    }
}
