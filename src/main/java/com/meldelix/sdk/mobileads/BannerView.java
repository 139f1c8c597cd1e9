package com.meldelix.sdk.mobileads;

import android.content.Context;

public class BannerView extends BaseBannerView implements BannerAdDelegateListener {

    public BannerView(Context context) {
        super(context);
    }

    /**
     * The controller must be a BannerController, because setDelegate casts mController to that
     * type.
     */
    void initialize(BannerController controller) {
        super.initialize(controller);

    }

    /**
     * Sets the BannerAdDelegate for this BannerView.
     * 
     * @param delegate
     *            The BannerAdDelegate for this BannerView.
     */
    @Override
    public void setDelegate(BannerAdDelegate delegate) {
        ((BannerController) mController).setDelegate(delegate);
    }

    /**
     * Sets the Max width and height to the individual controller.
     * 
     * @param width
     *            The maximum ad width.
     * @param height
     *            The maximum ad height.
     */
    public void setMaxAdSize(int width, int height) {
        mController.setMaxAdSize(width, height);
    }

    /**
     * This and getBannerAdContainerDelegate return the same controller object, seen through
     * different interfaces.
     */
    public BannerAd getBannerAd() {
        return mController;
    }

    public BannerAdContainerDelegate getBannerAdContainerDelegate() {
        return mController;
    }
}
