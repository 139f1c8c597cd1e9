package com.beldevo.utils.facebook;

import android.util.Log;

import com.facebook.ads.AdSettings;

/**
 * Passes the user's CCPA consent result to Facebook as Limited Data Use (LDU) options.
 */

public class FacebookUtils {
    private static String TAG = "FacebookCCPA";

    /**
     * Consent 1 clears LDU, 2 sets LDU for the given country and state, and 0 only logs.
     */
    public static void setLDU(int consent, int country, int state) {

        switch (consent) {
            case 1: // Accept. So reset LDU.
                Log.d(TAG, "CCPA consent is Accepted. So LDU options resetting.");
                AdSettings.setDataProcessingOptions(new String[]{});
                break;
            case 2: // Decline. LDU in value
                Log.d(TAG, "CCPA consent is Denied. Activating LDU for Facebook. Country: " + String.valueOf(country) + ", State: " + String.valueOf(state));
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, country, state);
                break;
            case 0: // Unknown...
                Log.d(TAG, "CCPA consent is NOT asked to user or is MoPub initialized before Compliance Framework?");
                break;
        }

        // Every consent except 2, including 0 and any unlisted value, ends with empty options. LDU
        // stays set only after a decline.
        if (consent != 2) {
            AdSettings.setDataProcessingOptions(new String[0]);
        }
    }

    public static void setLDU(int consent) {
        // Default location values: country 1 (USA), state 1000 (California).
        setLDU(consent, 1, 1000);
    }
}
