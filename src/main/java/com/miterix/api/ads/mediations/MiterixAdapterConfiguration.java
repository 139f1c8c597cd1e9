/*
 * Extends Fyber's MoPub adapter configuration so that MoPub's GDPR consent state is read and
 * pushed to the Inneractive SDK before network initialization. The banner, interstitial and
 * rewarded subclasses in this package also call updateConsent before each load. Every safedk_
 * helper wraps one MoPub or Fyber call in the same way. It logs the call through the SafeDK
 * logger, returns a fallback when DexBridge reports that SDK disabled, and otherwise times the
 * call between StartTimeStats startMeasure and stopMeasure. The two static fields hold the last
 * consent value pushed, so setGdprConsent runs only on the first push or when the value changes.
 */
package com.miterix.api.ads.mediations;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.mediation.mopub.FyberAdapterConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * Simple modification that synchronizes GDPR information right before network init
 *
 */
public class MiterixAdapterConfiguration extends FyberAdapterConfiguration {
    /**
     * Set once consent has been pushed. Until then updateConsent pushes whatever it computes, even
     * false, which gdprConsent on its own could not tell apart from its default.
     */
    private static boolean gdprInitialized = false;
    /**
     * Last value passed to InneractiveAdManager.setGdprConsent; compared with the new value to
     * decide whether to push again.
     */
    private static boolean gdprConsent = false;

    static {
        // Runs when the class loads. It times the helper below under the com.miterix key only when
        // DexBridge reports that package enabled, and that helper has an empty body.
        Logger.d("Miterix|SafeDK: Execution> Lcom/miterix/api/ads/mediations/MiterixAdapterConfiguration;-><clinit>()V");
        if (DexBridge.isSDKEnabled("com.miterix")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.miterix",
                    "Lcom/miterix/api/ads/mediations/MiterixAdapterConfiguration;-><clinit>()V");
            safedk_InneractiveAdapterConfiguration_clinit_c891a3288b0db9f1c4a503a0d8c93703();
            instance.stopMeasure("Lcom/miterix/api/ads/mediations/MiterixAdapterConfiguration;-><clinit>()V");
        }
    }

    /**
     * Consent is synced before the parent's initializeNetwork runs, so the flag is set first. The
     * class lock makes concurrent initializations read and write the two static fields one at a
     * time, while the network start itself runs outside the lock.
     */
    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map< String, String> extras, @NonNull OnNetworkInitializationFinishedListener listener) {
        synchronized(MiterixAdapterConfiguration.class){
            updateConsent();
        }
        safedk_FyberAdapterConfiguration_initializeNetwork_d5939fb6e9d8e79bc1e044690f4d22d3(this, context, extras, listener);
    }

    /**
     * Consent starts as MoPub's canCollectPersonalInformation result. Nothing is pushed unless a
     * PersonalInfoManager exists and gdprApplies returns Boolean.TRUE; a null or FALSE result
     * leaves the Inneractive flag untouched.
     */
    public static void updateConsent() {
        PersonalInfoManager manager = safedk_MoPub_getPersonalInformationManager_8e1ec155c872d802c9f4a3644d6ec5a0();
        boolean hasConsent = safedk_MoPub_canCollectPersonalInformation_8615ba39cf3c9ea67b05a929eda4b2fe();
        boolean allowLegitimateInterest = safedk_MoPub_shouldAllowLegitimateInterest_5c58ec11dede97270876bd7f5181d1b9();
        if (manager != null && safedk_PersonalInfoManager_gdprApplies_dc311dad966ef5da43d05be3cf8ec3ab(manager) == Boolean.TRUE) {
            // With legitimate interest allowed, consent is true for any status other than
            // EXPLICIT_NO and DNT, so such a status gives true even when
            // canCollectPersonalInformation returned false.
            if (allowLegitimateInterest) {
                hasConsent = safedk_PersonalInfoManager_getPersonalInfoConsentStatus_a6346a10f0124d469c85f69ec16fcb82(manager) != safedk_getSField_ConsentStatus_EXPLICIT_NO_95895847d9f4106ecbed122807f1faab()
                        && safedk_PersonalInfoManager_getPersonalInfoConsentStatus_a6346a10f0124d469c85f69ec16fcb82(manager) != safedk_getSField_ConsentStatus_DNT_41147d4cacdfdb69c57bea8276e71991();
            }

            // Example: with gdprConsent already true, a new true is skipped and a false is pushed.
            // The first GDPR-applicable call always pushes.
            if (!gdprInitialized || gdprConsent != hasConsent) {
                InneractiveAdManager.setGdprConsent(hasConsent);
                gdprInitialized = true;
                gdprConsent = hasConsent;
            }
        }
    }

    /**
     * The static wrapper reaches the parent method through super$initializeNetwork, because a
     * static method cannot use super. p0 must be a MiterixAdapterConfiguration, or the cast throws
     * ClassCastException.
     */
    public static void safedk_FyberAdapterConfiguration_initializeNetwork_d5939fb6e9d8e79bc1e044690f4d22d3(FyberAdapterConfiguration p0,
            Context p1, Map p2, OnNetworkInitializationFinishedListener p3) {
        Logger.d("Fyber|SafeDK: Call> Lcom/fyber/mediation/mopub/FyberAdapterConfiguration;->initializeNetwork(Landroid/content/Context;Ljava/util/Map;Lcom/mopub/common/OnNetworkInitializationFinishedListener;)V");
        // When Fyber is reported disabled, the parent initialization is skipped and the listener
        // is never passed on.
        if (!DexBridge.isSDKEnabled("com.fyber")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.fyber",
                "Lcom/fyber/mediation/mopub/FyberAdapterConfiguration;->initializeNetwork(Landroid/content/Context;Ljava/util/Map;Lcom/mopub/common/OnNetworkInitializationFinishedListener;)V");
        ((MiterixAdapterConfiguration) p0).super$initializeNetwork(p1, p2, p3);
        instance.stopMeasure("Lcom/fyber/mediation/mopub/FyberAdapterConfiguration;->initializeNetwork(Landroid/content/Context;Ljava/util/Map;Lcom/mopub/common/OnNetworkInitializationFinishedListener;)V");
    }

    static void safedk_InneractiveAdapterConfiguration_clinit_c891a3288b0db9f1c4a503a0d8c93703() {}

    /**
     * Returns false when MoPub is reported disabled. Otherwise it returns the timed result under
     * the com.mopub key; the MoPub wrappers below follow the same log, check and measure pattern.
     */
    public static boolean safedk_MoPub_canCollectPersonalInformation_8615ba39cf3c9ea67b05a929eda4b2fe() {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/MoPub;->canCollectPersonalInformation()Z");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub", "Lcom/mopub/common/MoPub;->canCollectPersonalInformation()Z");
        boolean canCollectPersonalInformation = MoPub.canCollectPersonalInformation();
        instance.stopMeasure("Lcom/mopub/common/MoPub;->canCollectPersonalInformation()Z");
        return canCollectPersonalInformation;
    }

    /**
     * Returns null when MoPub is disabled, which makes updateConsent skip the GDPR push entirely.
     */
    public static PersonalInfoManager safedk_MoPub_getPersonalInformationManager_8e1ec155c872d802c9f4a3644d6ec5a0() {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
        instance.stopMeasure("Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        return personalInformationManager;
    }

    /**
     * A false result, including the disabled fallback, makes updateConsent keep the
     * canCollectPersonalInformation value.
     */
    public static boolean safedk_MoPub_shouldAllowLegitimateInterest_5c58ec11dede97270876bd7f5181d1b9() {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/MoPub;->shouldAllowLegitimateInterest()Z");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub", "Lcom/mopub/common/MoPub;->shouldAllowLegitimateInterest()Z");
        boolean shouldAllowLegitimateInterest = MoPub.shouldAllowLegitimateInterest();
        instance.stopMeasure("Lcom/mopub/common/MoPub;->shouldAllowLegitimateInterest()Z");
        return shouldAllowLegitimateInterest;
    }

    /**
     * When disabled, returns the empty Boolean that DexBridge generates. updateConsent goes on
     * only if the result is the Boolean.TRUE instance.
     */
    public static Boolean safedk_PersonalInfoManager_gdprApplies_dc311dad966ef5da43d05be3cf8ec3ab(PersonalInfoManager p0) {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/privacy/PersonalInfoManager;->gdprApplies()Ljava/lang/Boolean;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (Boolean) DexBridge.generateEmptyObject("Ljava/lang/Boolean;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/PersonalInfoManager;->gdprApplies()Ljava/lang/Boolean;");
        Boolean gdprApplies = p0.gdprApplies();
        instance.stopMeasure("Lcom/mopub/common/privacy/PersonalInfoManager;->gdprApplies()Ljava/lang/Boolean;");
        return gdprApplies;
    }

    /**
     * Read twice in updateConsent, once for each comparison. When MoPub is disabled, it returns a
     * DexBridge-generated object instead.
     */
    public static ConsentStatus safedk_PersonalInfoManager_getPersonalInfoConsentStatus_a6346a10f0124d469c85f69ec16fcb82(PersonalInfoManager p0) {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (ConsentStatus) DexBridge.generateEmptyObject("Lcom/mopub/common/privacy/ConsentStatus;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        ConsentStatus personalInfoConsentStatus = p0.getPersonalInfoConsentStatus();
        instance.stopMeasure("Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        return personalInfoConsentStatus;
    }

    /**
     * Supplies the DNT constant for the legitimate-interest comparison, with the same disabled
     * fallback as the status wrapper.
     */
    public static ConsentStatus safedk_getSField_ConsentStatus_DNT_41147d4cacdfdb69c57bea8276e71991() {
        Logger.d("MoPub|SafeDK: SField> Lcom/mopub/common/privacy/ConsentStatus;->DNT:Lcom/mopub/common/privacy/ConsentStatus;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (ConsentStatus) DexBridge.generateEmptyObject("Lcom/mopub/common/privacy/ConsentStatus;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/ConsentStatus;->DNT:Lcom/mopub/common/privacy/ConsentStatus;");
        ConsentStatus status = ConsentStatus.DNT;
        instance.stopMeasure("Lcom/mopub/common/privacy/ConsentStatus;->DNT:Lcom/mopub/common/privacy/ConsentStatus;");
        return status;
    }

    /**
     * Supplies the EXPLICIT_NO constant for that comparison, with the same disabled fallback.
     */
    public static ConsentStatus safedk_getSField_ConsentStatus_EXPLICIT_NO_95895847d9f4106ecbed122807f1faab() {
        Logger.d("MoPub|SafeDK: SField> Lcom/mopub/common/privacy/ConsentStatus;->EXPLICIT_NO:Lcom/mopub/common/privacy/ConsentStatus;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (ConsentStatus) DexBridge.generateEmptyObject("Lcom/mopub/common/privacy/ConsentStatus;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/ConsentStatus;->EXPLICIT_NO:Lcom/mopub/common/privacy/ConsentStatus;");
        ConsentStatus status = ConsentStatus.EXPLICIT_NO;
        instance.stopMeasure("Lcom/mopub/common/privacy/ConsentStatus;->EXPLICIT_NO:Lcom/mopub/common/privacy/ConsentStatus;");
        return status;
    }

    /**
     * A private bridge to FyberAdapterConfiguration's own initializeNetwork. Calling
     * initializeNetwork on the instance would dispatch back to the override and recurse.
     */
    private void super$initializeNetwork(Context p0, Map p1, OnNetworkInitializationFinishedListener p2) {
        super.initializeNetwork(p0, p1, p2);
    }
}
