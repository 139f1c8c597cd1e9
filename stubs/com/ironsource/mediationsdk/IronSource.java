/*
 * Stand-in for com.ironsource.mediationsdk.IronSource of the ironSource SDK, a network the game ships for its mediation
 * (the SDK reaches it by reflection). It keeps the GDPR consent it is given, and is paused from onPause until onResume
 * of the game's activity. Tests read consent and pausedActivity (stand-in state, not SDK API).
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    /** The last GDPR consent set; null while none was. */
    public static volatile Boolean consent;
    /** The activity ironSource was paused with; null while it runs. */
    public static volatile Activity pausedActivity;

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void onPause(Activity activity) {
        pausedActivity = activity;
    }

    public static void onResume(Activity activity) {
        pausedActivity = null;
    }
}
