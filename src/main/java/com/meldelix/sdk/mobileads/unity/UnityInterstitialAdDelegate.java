/*
 * Forwards an interstitial's load, display, click, skip and dismissal events to a Unity object as
 * named messages. Each payload starts with the hashCode of the InterstitialAd given at
 * construction. Events that know a surface then append its name, with null turned into an empty
 * string so the field is always present. The volume reported for an ad is always zero.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

public class UnityInterstitialAdDelegate implements InterstitialAdDelegate, UnityNativeInterface {

    private static final String TAG = "UnityInterstitialAdDelegate";

    private InterstitialAd  m_interstitialAd;
    private String          m_unityObjectName;

    public UnityInterstitialAdDelegate( InterstitialAd interstitialAd, String unityObjectName ) {
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedAd( String slotName ) {
        sendMessageInBackground("OnInterstitialAdLoaded", null);
    }

    @Override
    public void onFailedToLoadAd( String slotName ) {
        sendMessageInBackground("OnInterstitialAdFailedToLoad", null);
    }

    @Override
    public void onDisplayedAd( String slotName, String surfaceName ) {
        // Example: hash 9 with a null surface gives "9:"; the empty surface name still adds the
        // colon.
        sendMessageInBackground("OnInterstitialAdDisplayed", formatSurfaceName(surfaceName));
    }

    @Override
    public void onFailedToDisplayAd( String slotName, boolean retrying, String surfaceName ) {
        // The retrying flag is not passed on; only the surface name is sent.
        sendMessageInBackground("OnInterstitialAdFailedToDisplay", formatSurfaceName(surfaceName));
    }

    @Override
    public void onDismissedAd( String slotName, boolean creditGranted, String surfaceName ) {
        // Credit becomes 1 or 0 ahead of the surface: hash 9, credit granted and surface "main"
        // give "9:1:main".
        sendMessageInBackground("OnInterstitialAdDismissed", (creditGranted ? 1 : 0) + ":" + formatSurfaceName(surfaceName));
    }

    @Override
    public void onSkippedAd( String slotName ) {
        sendMessageInBackground("OnInterstitialAdSkipped", null);
    }

    @Override
    public void onClickedAd( String slotName, String surfaceName ) {
        sendMessageInBackground("OnInterstitialAdClicked", formatSurfaceName(surfaceName));
    }

    @Override
    public void onFailedMemoryThreshold( String stage, String slotName, String surfaceName ) {
        // A null stage still yields a payload, "9:null:main" for hash 9 and surface "main",
        // because the concatenated detail is never null.
        sendMessageInBackground("OnInterstitialAdFailedMemoryThreshold", stage + ":" + formatSurfaceName(surfaceName));
    }

    @Override
    public float getVolumeForAd( String slotName ) {
        return 0.0f;
    }

    private void sendMessageInBackground( String messageName, String detail ) {
        // Both the ad and the object name must be present, or nothing is sent.
        if ((m_interstitialAd != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_interstitialAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName,
                    (detail == null) ? String.valueOf(hashCode) : hashCode + ":" + detail );
            }
            catch (Throwable e) {
                Log.e(TAG, "Failed to send Unity message " + messageName + " due to " + e.getMessage());
            }
        }
    }

    private String formatSurfaceName( String surfaceName ) {
        // Maps null to "" so that callers never pass the text "null" as a surface name.
        return ((surfaceName == null) ? "" : surfaceName);
    }
}
