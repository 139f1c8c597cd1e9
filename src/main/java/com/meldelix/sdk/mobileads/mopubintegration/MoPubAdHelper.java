/*
 * Looks up the ImpressionData behind a MoPub ad's current response in two reflective steps. First
 * it calls the ad's getAdViewController method, then it reads that controller's mAdResponse field.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubAd;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.reflection.ReflectionField;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;

public class MoPubAdHelper {

    // Reads the impression data of the ad's current response through reflection.
    public static ImpressionData getImpressionData(MoPubAd mopubAd) {
        // Stays null, and null is returned, when either reflective step yields null or the
        // response has no impression data, so every caller must handle a missing value.
        ImpressionData impressionData = null;

        AdViewController adViewController = ReflectionMethod.safeReflectionCall(AdViewController.class, mopubAd, "getAdViewController", null);
        if (adViewController != null) {
            AdResponse adResponse = ReflectionField.safeGetFieldValue(AdResponse.class, adViewController, "mAdResponse");
            if (adResponse != null) {
                impressionData = adResponse.getImpressionData();
            }
        }
        return impressionData;
    }
}
