package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.AdsTrackDelegate;

import org.json.JSONObject;

/**
 * Passes the SDK's track calls (MeldelixAdsManager.makeTrackCall, MeldelixAdsTracker) on to the game's analytics in
 * Unity. The fields are free text (they may hold ':' or be null), so the payload is a JSON object of the set fields.
 */
public class UnityAdsTrackDelegate implements AdsTrackDelegate, UnityNativeInterface {

    private static final String TAG = "UnityAdsTrackDelegate";

    private String m_unityObjectName;

    public UnityAdsTrackDelegate( String unityObjectName ) {
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void makeTrackCall( String counter, String kingdom, String phylum, String clazz,
                               String family, String genus, String value, String milestone ) {
        if (m_unityObjectName != null) {
            try {
                JSONObject track = new JSONObject();
                track.put("counter", counter);
                track.put("kingdom", kingdom);
                track.put("phylum", phylum);
                track.put("class", clazz);
                track.put("family", family);
                track.put("genus", genus);
                track.put("value", value);
                track.put("milestone", milestone);

                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnTrackCall", track.toString() );
            }
            catch (Throwable e) {
                Log.e(TAG, "Failed to send Unity message OnTrackCall due to " + e.getMessage());
            }
        }
    }
}
