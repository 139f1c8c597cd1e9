/*
 * Forwards a banner's events to a Unity object as named messages. Each payload is the hashCode of
 * the BannerView given at construction, followed by ":detail" when a detail is present. Only the
 * memory threshold event carries a detail. The expanded-banner volume is always zero.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;

public class UnityBannerAdDelegate implements BannerAdDelegate, UnityNativeInterface {

    private static final String TAG = "UnityBannerAdDelegate";

    private BannerView  m_bannerView;
    private String      m_unityObjectName;

    public UnityBannerAdDelegate( BannerView bannerView, String unityObjectName ) {
        m_bannerView = bannerView;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedAd( String slotName ) {
        sendMessageInBackground("OnBannerAdLoaded", null);
    }

    @Override
    public void onFailedAd( String slotName ) {
        sendMessageInBackground("OnBannerAdFailed", null);
    }

    @Override
    public void onDisplayedAd( String slotName ) {
        sendMessageInBackground("OnBannerAdDisplayed", null);
    }

    @Override
    public void onClickedAd( String slotName ) {
        sendMessageInBackground("OnBannerAdClicked", null);
    }

    @Override
    public void onFailedMemoryThreshold( String stage, String slotName ) {
        // The stage becomes the detail; a null stage is treated as no detail, so the hash is sent
        // alone.
        sendMessageInBackground("OnBannerAdFailedMemoryThreshold", stage);
    }

    @Override
    public float getVolumeForExpandedBannerAd( String slotName ) {
        // Returns zero for every slot.
        return 0.0f;
    }

    private void sendMessageInBackground( String messageName, String detail ) {
        // Nothing is sent unless both the banner and the object name were given.
        if ((m_bannerView != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_bannerView.hashCode();

                // Example: hash 123 with stage "load" gives "123:load"; without a detail the
                // payload is just "123".
                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName,
                    (detail == null) ? String.valueOf(hashCode) : hashCode + ":" + detail );
            }
            catch (Throwable e) {
                Log.e(TAG, "Failed to send Unity message " + messageName + " due to " + e.getMessage());
            }
        }
    }
}
