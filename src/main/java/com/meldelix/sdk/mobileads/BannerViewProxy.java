/*
 * Adapts a BaseBannerView to the AdContainer interface: showing content and getting the context
 * are forwarded to the wrapped banner, while closing, overlay and close-button calls do nothing
 * here.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;

class BannerViewProxy implements AdContainer {

	private BaseBannerView mBannerView;

	BannerViewProxy(BaseBannerView bannerView) {
		mBannerView = bannerView;
	}

	@Override
	public void showAd(View view) {
		mBannerView.showAd(view);
	}

	@Override
	public void closeAd() {
	}

	@Override
	public Activity getContext() {
		// The banner's context is cast to Activity, so the banner must have been built with an
		// Activity context.
		return (Activity) mBannerView.getContext();
	}

	@Override
	public void showAdOverlay(View view) {
	}

	@Override
	public void showAdOverlayCentred(View view) {
	}

	@Override
	public void hideOverlay(View view) {
	}

	@Override
	public void hideCloseButton() {
	}

	@Override
	public void showCloseButton() {
	}
}
