package com.meldelix.sdk.mobileads;

/**
 * Parameters of a banner or DAP controller: the view that shows its ads.
 */
class BannerControllerParameters extends BaseAdSlotControllerParameters {
    AdContainer mAdContainer;
}
