/*
 * Base listener for DAPController events. Every method is an empty no-op, so an app overrides only
 * the callbacks it needs; note that getVolumeForExpandedDAPAd returns 0f unless overridden.
 */
package com.meldelix.sdk.mobileads;

public class DAPDelegate {

    public void onDisplayedDAPIcon(DAPController controller) {
    }

    public void onClickedDAPIcon(DAPController controller) {
    }

    public void onFailedDAPIcon(DAPController controller) {
    }

    public void onLoadedDAPIcon(DAPController controller) {
    }

    public void onFailedMemoryThreshold(String stage, String adSlotName) {}

    public float getVolumeForExpandedDAPAd(DAPController controller) {
        // Default volume is 0f, so a delegate that does not override this mutes the expanded ad.
        return 0f;
    }

    public void onFailedToDisplayFullScreenAd(DAPController controller) {}

    public void onFailedToLoadFullScreenAd(DAPController controller) {}

    public void onDismissedFullScreenAd(DAPController controller, boolean didReceiveCredit) {}

    public void onLoadedFullScreenAd(DAPController controller) {}

    public void onClickedFullScreenAd(DAPController controller) {}

    public void onDisplayedFullScreenAd(DAPController controller) {}
}
