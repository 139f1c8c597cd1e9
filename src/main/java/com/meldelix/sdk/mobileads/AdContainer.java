package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * The place an ad is shown in: a banner view, or the activity or dialog of a full-screen ad.
 */
public interface AdContainer {

    void showAd(View view);

    void closeAd();

    Context getContext();

    void showAdOverlay(View view);

    void showAdOverlayCentred(View view);

    void hideOverlay(View view);

    void hideCloseButton();

    void showCloseButton();
}
