/*
 * Specializes the MRAID creative adapter by keeping a Facebook delegate handed in at construction
 * and answering true when asked about internal features. Both constructors forward the remaining
 * arguments to the superclass, passing null in the fifth position, and the second also forwards an
 * opacity value.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

    /**
     * Set once by either constructor and returned unchanged by getFacebookDelegate, so it is null
     * whenever the caller passed null.
     */
    private FacebookDelegate mFacebookDelegate = null;

    MRAIDInternalCreativeAdapter(LineItem lineItem,
            MRAIDWebView.PlacementType placementType,
            CreativeAdapterDelegate delegate,
            FacebookDelegate facebookDelegate,
            AdReportService adReportService,
            AdConfiguration adConfiguration) {

        super(lineItem,
                placementType,
                delegate,
                adReportService,
                null,
                adConfiguration);

        mFacebookDelegate = facebookDelegate;
    }

    MRAIDInternalCreativeAdapter(LineItem lineItem,
                                 MRAIDWebView.PlacementType placementType,
                                 CreativeAdapterDelegate delegate,
                                 FacebookDelegate facebookDelegate,
                                 AdReportService adReportService,
                                 AdConfiguration adConfiguration,
                                 float opacity) {

        super(lineItem,
                placementType,
                delegate,
                adReportService,
              null,
                adConfiguration,
                opacity);

        mFacebookDelegate = facebookDelegate;
    }


    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }

    /**
     * Returns a constant true; no state of this adapter affects the answer.
     */
    @Override
    protected boolean supportsInternalFeatures () {
        return true;
    }

}
