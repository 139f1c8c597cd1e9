/*
 * Initializes the AppLovin SDK at most once for a Unity app, using Unity's current activity as the
 * context. The call goes through a SafeDK wrapper that may skip it or time it.
 */
package gs.gram.mopub.mediation.applovinconnector;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class AppLovinUtil {
	/**
	 * Set after the wrapper returns even when SafeDK skipped initialization, so a disabled SDK is
	 * not retried on later calls.
	 */
	private static boolean isInited = false;
	
	// init Applovin sdk only once
	public static void init() {
		if (isInited == false) {
			safedk_AppLovinSdk_initializeSdk_bcace5bc50dee7d4430d4db76d031a4c(UnityPlayer.currentActivity);
			isInited = true;
		}
	}

	// SafeDK wrapper: skips the call when the AppLovin SDK is disabled and measures its start time
	public static void safedk_AppLovinSdk_initializeSdk_bcace5bc50dee7d4430d4db76d031a4c(Context context) {
		Logger.d("AppLovin|SafeDK: Call> Lcom/applovin/sdk/AppLovinSdk;->initializeSdk(Landroid/content/Context;)V");
		if (!DexBridge.isSDKEnabled("com.applovin")) {
			return;
		}
		StartTimeStats instance = StartTimeStats.getInstance();
		// The same method-signature string is passed to stopMeasure, so the timing brackets only
		// the initializeSdk call.
		instance.startMeasure("com.applovin",
				"Lcom/applovin/sdk/AppLovinSdk;->initializeSdk(Landroid/content/Context;)V");
		AppLovinSdk.initializeSdk(context);
		instance.stopMeasure("Lcom/applovin/sdk/AppLovinSdk;->initializeSdk(Landroid/content/Context;)V");
	}
}
