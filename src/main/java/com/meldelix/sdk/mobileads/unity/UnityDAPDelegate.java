/*
 * Forwards a DAP's icon events and full screen ad events to a Unity object as named messages. Each
 * payload is the hashCode of the DAPView given at construction, followed by ":detail" for the two
 * events that carry one: the memory threshold stage and the dismissal's credit flag. None of the
 * callbacks use their DAPController argument; the view alone marks where a message came from.
 * Sending is skipped unless both the view and the object name are present, and any Throwable
 * raised while sending is caught and logged.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.DAPController;
import com.meldelix.sdk.mobileads.DAPDelegate;
import com.meldelix.sdk.mobileads.DAPView;

/**
 * Messages of a DAP (dynamic ad placement): its icon, and the full screen ad the icon may open.
 * The volume of an expanded DAP ad stays DAPDelegate's (0).
 */
public class UnityDAPDelegate extends DAPDelegate implements UnityNativeInterface {

    private static final String TAG = "UnityDAPDelegate";

    /**
     * Its hashCode prefixes every payload; when null, nothing is sent.
     */
    private DAPView m_dapView;
    private String  m_unityObjectName;

    public UnityDAPDelegate( DAPView dapView, String unityObjectName ) {
        m_dapView = dapView;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedDAPIcon( DAPController controller ) {
        sendMessageInBackground("OnDAPIconLoaded", null);
    }

    @Override
    public void onFailedDAPIcon( DAPController controller ) {
        sendMessageInBackground("OnDAPIconFailed", null);
    }

    @Override
    public void onDisplayedDAPIcon( DAPController controller ) {
        sendMessageInBackground("OnDAPIconDisplayed", null);
    }

    @Override
    public void onClickedDAPIcon( DAPController controller ) {
        sendMessageInBackground("OnDAPIconClicked", null);
    }

    @Override
    public void onFailedMemoryThreshold( String stage, String adSlotName ) {
        // Only the stage is sent, not the slot name. A null stage is sent as the hash alone, the
        // same as an event without detail.
        sendMessageInBackground("OnDAPFailedMemoryThreshold", stage);
    }

    @Override
    public void onLoadedFullScreenAd( DAPController controller ) {
        sendMessageInBackground("OnDAPFullScreenAdLoaded", null);
    }

    @Override
    public void onFailedToLoadFullScreenAd( DAPController controller ) {
        sendMessageInBackground("OnDAPFullScreenAdFailedToLoad", null);
    }

    @Override
    public void onDisplayedFullScreenAd( DAPController controller ) {
        sendMessageInBackground("OnDAPFullScreenAdDisplayed", null);
    }

    @Override
    public void onFailedToDisplayFullScreenAd( DAPController controller ) {
        sendMessageInBackground("OnDAPFullScreenAdFailedToDisplay", null);
    }

    @Override
    public void onClickedFullScreenAd( DAPController controller ) {
        sendMessageInBackground("OnDAPFullScreenAdClicked", null);
    }

    @Override
    public void onDismissedFullScreenAd( DAPController controller, boolean didReceiveCredit ) {
        // The credit flag is sent as "1" or "0"; for example, hash 55 with credit received gives
        // "55:1".
        sendMessageInBackground("OnDAPFullScreenAdDismissed", didReceiveCredit ? "1" : "0");
    }

    private void sendMessageInBackground( String messageName, String detail ) {
        if ((m_dapView != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_dapView.hashCode();

                // Example: hash 55 without detail gives "55".
                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName,
                    (detail == null) ? String.valueOf(hashCode) : hashCode + ":" + detail );
            }
            catch (Throwable e) {
                // getMessage may be null, in which case the log reads "due to null".
                Log.e(TAG, "Failed to send Unity message " + messageName + " due to " + e.getMessage());
            }
        }
    }
}
