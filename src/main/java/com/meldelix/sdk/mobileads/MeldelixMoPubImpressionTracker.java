/*
 * Bridges MoPub impression events to a delegate: initialize builds a listener that forwards each
 * impression's JSON, then registers it with the emitter.
 */
package com.meldelix.sdk.mobileads;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

public class MeldelixMoPubImpressionTracker {
    private ImpressionListener mImpressionListener;

    public void initialize(final MeldelixMoPubImpressionTrackDelegate delegate) {
        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(String adUnitId, ImpressionData impressionData) {
                // A null delegate or null impression data drops the event instead of forwarding
                // it.
                if (delegate == null || impressionData == null) {
                    return;
                }
                delegate.didTrackImpression(impressionData.getJsonRepresentation());
            }
        };

        ImpressionsEmitter.addListener(mImpressionListener);
    }
}
