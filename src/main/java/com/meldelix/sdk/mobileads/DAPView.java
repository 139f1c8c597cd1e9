/*
 * Banner view bound to a DAPController. It forwards delegate registration to the controller and
 * handles window visibility changes only while the controller holds no paired full-screen ad.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

public class DAPView extends BaseBannerView implements DAPDelegateListener {

    DAPView(Context context) {
        super(context);
    }

    /**
     * Initializes the ad view with a specific DAP controller.
     *
     * @param controller the controller backing this view
     */
    void initialize(DAPController controller) {
        super.initialize(controller);
    }

    @Override
    public void setDelegate(DAPDelegate delegate) {
        ((DAPController) mController).setDelegate(delegate);
    }

    DAPController getDAPController() {
        return (DAPController) mController;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While a full-screen ad is held, visibility changes skip the base handling entirely.
        if (((DAPController) mController).getBaseFullScreenAd() == null) {
            super.onWindowVisibilityChanged(visibility);
        }
    }
}
