/*
 * Pushes the app's privacy choices into third-party ad mediation SDKs through reflection alone, so
 * none of them is needed at compile time. Once initialize runs, a local consent-changed broadcast,
 * or a direct setGDPRConsent call, reads PrivacyConsent. It turns the status into one boolean and
 * runs one update method per SDK in a fixed sequence. Each update method looks up its classes by
 * name and catches its own failures, so an absent SDK only logs a warning and the later updates
 * still run. The class also forwards activity pause and resume to one SDK and can switch off
 * location collection on a settings object.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

class MeldelixMediationSettingsManager {
    /**
     * Eagerly created shared instance; the receiver registered in initialize calls back into it.
     */
    private static final MeldelixMediationSettingsManager INSTANCE = new MeldelixMediationSettingsManager();
    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();
    private static final String CONSENT_VERSION_MESSAGE = "";

    // UnityAds GDPR constants
    private static final String UNITYADS_GDPR_CLASS_NAME = "com.unity3d.ads.metadata.MetaData";
    private static final String UNITYADS_GDPR_CONSTANT_STRING = "gdpr.consent";
    private static final String UNITYADS_GDPR_METHOD_NAME = "set";
    private static final String UNITYADS_GDPR_COMMIT_METHOD_NAME = "commit";

    // AppLovin GDPR constants
    private static final String APPLOVIN_GDPR_CLASS_NAME = "com.applovin.sdk.AppLovinPrivacySettings";
    private static final String APPLOVIN_GDPR_METHOD_NAME = "setHasUserConsent";

    // IronSource GDPR constants
    private static final String IRONSOURCE_CLASS_NAME = "com.ironsource.mediationsdk.IronSource";
    private static final String IRONSOURCE_GDPR_METHOD_NAME = "setConsent";
    private static final String IRONSOURCE_PAUSE_METHOD_NAME = "onPause";
    private static final String IRONSOURCE_RESUME_METHOD_NAME = "onResume";

    // FYBER GDPR constants
    private static final String FYBER_GDPR_CLASS_NAME = "com.fyber.miterix.sdk.external.MiterixAdManager";
    private static final String FYBER_GDPR_METHOD_NAME = "setGdprConsent";

    // vungle GDPR constants
    private static final String VUNGLE_GDPR_CLASS_NAME = "com.vungle.mediation.VungleConsent";
    private static final String VUNGLE_GDPR_METHOD_NAME = "updateConsentStatus";
    private static final String VUNGLE_GDPR_ENUM_CLASS = "com.vungle.warren.Vungle$Consent";
    private static final String VUNGLE_GDPR_ENUM_OPTED_IN = "OPTED_IN";
    private static final String VUNGLE_GDPR_ENUM_OPTED_OUT = "OPTED_OUT";

    //Inmobi
    private static final String INMOBI_GDPR_METHOD_NAME = "updateGDPRConsent";
    private static final String INMOBI_GDPR_CLASS_NAME = "com.google.ads.mediation.inmobi.InMobiConsent";
    private static final String INMOBI_CLASS_NAME = "com.inmobi.sdk.InMobiSdk";
    private static final String INMOBI_GDPR_ENUM_SUBJECTED = "1";

    //Chartboost
    private static final String CHARTBOOST_CLASS_NAME = "com.chartboost.sdk.Chartboost";
    private static final String CHARTBOOST_GDPR_METHOD_NAME = "addDataUseConsent";
    private static final String CHARTBOOST_DATA_USER_CONSENT_CLASS_NAME = "com.chartboost.sdk.privacy.model.DataUseConsent";
    private static final String CHARTBOOST_CLEAR_GDPR_CONSENT_METHOD_NAME = "clearDataUseConsent";
    private static final String CHARTBOOST_GDPR_CLASS_NAME = "com.chartboost.sdk.privacy.model.GDPR";
    private static final String CHARTBOOST_GDPR_ENUM_CLASS_NAME = "com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT";
    private static final String CHARTBOOST_GDPR_ENUM_OPTED_IN = "BEHAVIORAL";
    private static final String CHARTBOOST_GDPR_ENUM_OPTED_OUT = "NON_BEHAVIORAL";

    //AppLovin
    private static final String APPLOVIN_SDK_SETTINGS_CLASS_NAME = "com.applovin.sdk.AppLovinSdkSettings";
    private static final String APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME = "setLocationCollectionEnabled";

    static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    void initialize(Context context) {
        // A new receiver is created and registered on each initialize call and nothing here
        // unregisters it, so after two calls a single broadcast runs the update twice.
        BroadcastReceiver mediationSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every update below gets the application context, not the context handed to the
                // receiver.
                getInstance().setGDPRConsent(context.getApplicationContext());
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.meldelix.ads.consent.changed");
        // Only broadcasts with this exact action that are sent through LocalBroadcastManager in
        // this process reach the receiver; system-wide broadcasts do not.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mediationSettingsReceiver, intentFilter);
    }

    /**
     * Builder-style overload: it ignores the class argument, applies consent from PrivacyConsent
     * and returns the given builder unchanged so the caller can keep chaining.
     */
    @NonNull
    Object setGDPRConsent(@NonNull Class<?> mediationSettingsClass,
                                 @NonNull Object mediationSettingsBuilder,
                                 @NonNull Context context) {

        setGDPRConsent(context);
        return mediationSettingsBuilder;
    }

    /**
     * Reads the GDPR consent from PrivacyConsent and passes it to each
     * mediation SDK that is present
     */
    public void setGDPRConsent(@NonNull Context context) {
        // When isHelium() is true, no SDK receives any consent value.
        if (MeldelixAdsManager.isHelium()) {
            return;
        }

        // The status is read once, so every SDK below gets the same value even if the status
        // changes partway through the run.
        boolean gdprConsent = getGDPRValueFromPrivacyConsent();

        // Set UnityAds gdpr consent
        updateUnityAdsGDPRConsent(gdprConsent, context);

        // Set AppLovin gdpr consent
        updateAppLovinGDPRConsent(gdprConsent, context);

        // Set Chartboost gdpr consent
        updateChartboostGDPRConsent(gdprConsent, context);

        // Set Fyber gdpr consent
        updateFyberGDPRConsent(gdprConsent);

        // Set InMobi gdpr consent
        updateInMobiGDPRConsent(gdprConsent);

        // Set IronSource gdpr consent
        updateIronSourceGDPRConsent(gdprConsent);

        // Set Vungle gdpr consent
        updateVungleGDPRConsent(gdprConsent);
    }

    /**
     * Any status other than Unknown, including an explicit No, counts as subject to GDPR. Of the
     * update methods, only the one that can clear stored consent checks this.
     */
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    public boolean isSubjectToGDPR() {
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.Unknown;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean getGDPRValueFromPrivacyConsent() {
        // Only an explicit "No" counts as no consent; Unknown counts as consent
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.No;
    }

    /**
     * Sets user GDPR consent for AppLovin
     *
     * @param gdprConsent - user GDPR consent
     */
    void updateAppLovinGDPRConsent(boolean gdprConsent, @NonNull Context context) {
        // The method is looked up by its exact parameter types (boolean, Context), so a changed
        // signature fails the lookup and is only logged.
        try {
            Class<?> appLovinPrivacySettingsClass = Class.forName(APPLOVIN_GDPR_CLASS_NAME);
            Method setHasUserConsent = appLovinPrivacySettingsClass.getDeclaredMethod(APPLOVIN_GDPR_METHOD_NAME, boolean.class, Context.class);

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting AppLovin GDPR consent to: " + gdprConsent);
            }
            // The setter is static, hence the null receiver.
            setHasUserConsent.invoke(null, gdprConsent, context);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update AppLovin GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Resolves four classes and two static methods before acting, so if any one is missing nothing
     * is added or cleared. When the user is subject to GDPR, it adds a data-use consent built from
     * the SDK's own enum. Otherwise it clears the consent stored under "gdpr" and ignores the
     * boolean.
     */
    void updateChartboostGDPRConsent(boolean gdprConsent, @NonNull Context context) {
        try {
            Class<?> chartboostClass = Class.forName(CHARTBOOST_CLASS_NAME);
            Class<?> gdprClass = Class.forName(CHARTBOOST_GDPR_CLASS_NAME);
            Class<?> dataUseConsentClass = Class.forName(CHARTBOOST_DATA_USER_CONSENT_CLASS_NAME);
            Class<?> gdprConsentClass = Class.forName(CHARTBOOST_GDPR_ENUM_CLASS_NAME);
            Method setDataUseMethod = chartboostClass.getDeclaredMethod(CHARTBOOST_GDPR_METHOD_NAME,
                                                                        Context.class, dataUseConsentClass);
            Method clearDataUseMethod = chartboostClass.getDeclaredMethod(CHARTBOOST_CLEAR_GDPR_CONSENT_METHOD_NAME,
                                                                          Context.class, String.class);
            // Map the consent value to the Chartboost GDPR enum constant name
            String gdprConsentString = (gdprConsent) ? CHARTBOOST_GDPR_ENUM_OPTED_IN
                                                     : CHARTBOOST_GDPR_ENUM_OPTED_OUT;

            // The wrapper is built from the enum constant. For example, consent true selects the
            // constant named BEHAVIORAL, and false selects NON_BEHAVIORAL.
            final Constructor<?> gdprClassConstructor = gdprClass.getConstructor(gdprConsentClass);
            if (getInstance().isSubjectToGDPR()) {
                // The enum constant is read by name as a static field, so a renamed constant fails
                // here and nothing is added.
                Object consent = gdprConsentClass.getDeclaredField(gdprConsentString).get(null);
                Object gdprInstance = gdprClassConstructor.newInstance(consent);
                setDataUseMethod.invoke(null, context, gdprInstance);
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Setting Chartboost GDPR consent to: " + gdprConsentString);
                }
            } else {
                clearDataUseMethod.invoke(null, context, "gdpr");
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Clearing the previously added Chartboost GDPR consent" +
                            " since the player is not subject to GDPR");
                }
            }
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update Chartboost GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Passes the boolean straight to the SDK's static setter; a missing class or method is only
     * logged.
     */
    void updateFyberGDPRConsent(boolean gdprConsent) {
        try {
            Class<?> fyberClass = Class.forName(FYBER_GDPR_CLASS_NAME);
            Method setGdprConsentMethod = fyberClass.getDeclaredMethod(FYBER_GDPR_METHOD_NAME, boolean.class);

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting Fyber GDPR consent to: " + gdprConsent);
            }

            setGdprConsentMethod.invoke(null, gdprConsent);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update Fyber GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Sends consent as a JSON object in which an SDK-defined key holds the boolean and "gdpr"
     * always holds "1", whatever the status. A JSONException gets its own message, so
     * JSON-building failures can be told apart from reflection failures.
     */
    void updateInMobiGDPRConsent(boolean gdprConsent) {
        try {
            // This class is loaded only to read the key constant below. If it is absent, no
            // consent is sent, even when the consent class itself exists.
            Class<?> inMobiClass = Class.forName(INMOBI_CLASS_NAME);
            Class<?> inMobiGDPRClass = Class.forName(INMOBI_GDPR_CLASS_NAME);
            Method setGdprConsentMethod = inMobiGDPRClass.getDeclaredMethod(INMOBI_GDPR_METHOD_NAME,
                                                                            JSONObject.class);

            JSONObject consentData = new JSONObject();
            // The consent key is the value of the SDK's IM_GDPR_CONSENT_AVAILABLE constant
            consentData.put(String.valueOf(inMobiClass.getDeclaredField("IM_GDPR_CONSENT_AVAILABLE")
                                       .get(null)), gdprConsent);
            // gdpr = "1" marks the user as subject to GDPR
            consentData.put("gdpr", INMOBI_GDPR_ENUM_SUBJECTED);
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting InMobi GDPR consent to: " + gdprConsent);
            }
            setGdprConsentMethod.invoke(null, consentData);
        } catch (JSONException e)  {
            AdLog.w(LOG_TAG, "Failed to create a JSON object for InMobi GDPR consent: "
                    + e.getMessage());
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update InMobi GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Follows the same static-setter pattern but catches Throwable, so linkage errors, not just
     * exceptions, are logged instead of thrown.
     */
    void updateIronSourceGDPRConsent(boolean gdprConsent) {
        try {
            Class<?> ironSourceClass = Class.forName(IRONSOURCE_CLASS_NAME);
            Method setConsentMethod = ironSourceClass.getDeclaredMethod(IRONSOURCE_GDPR_METHOD_NAME, boolean.class);

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting IronSource GDPR consent to: " + gdprConsent);
            }

            setConsentMethod.invoke(null, gdprConsent);
        } catch (Throwable e) {
            AdLog.w(LOG_TAG, "Failed to update IronSource GDPR consent: " + e.getMessage());
        }
    }

    /**
     * context must be an Activity. Any other context fails the cast inside the try and is logged
     * as an error, so the SDK is not paused.
     */
    public void pause(@NonNull Context context) {
        pauseIronSource(context);
    }

    private void pauseIronSource(@NonNull Context context) {
        try {
            Class<?> ironSourceClass = Class.forName(IRONSOURCE_CLASS_NAME);
            Method onPause = ironSourceClass.getDeclaredMethod(IRONSOURCE_PAUSE_METHOD_NAME, Activity.class);
            onPause.invoke(null, (Activity)context);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to pause IronSource: " + e.getMessage());
        }
    }

    /**
     * Mirrors pause but calls onResume, with the same requirement that context be an Activity.
     */
    public void resume(@NonNull Context context) {
        resumeIronSource(context);
    }

    private void resumeIronSource(@NonNull Context context) {
        try {
            Class<?> ironSourceClass = Class.forName(IRONSOURCE_CLASS_NAME);
            Method onResume = ironSourceClass.getDeclaredMethod(IRONSOURCE_RESUME_METHOD_NAME, Activity.class);
            onResume.invoke(null, (Activity)context);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to resume IronSource: " + e.getMessage());
        }
    }

    /**
     * Sets user GDPR consent for UnityAds
     *
     * @param gdprConsent - user GDPR consent
     */
    void updateUnityAdsGDPRConsent(boolean gdprConsent, @NonNull Context context) {
        // Builds a metadata object for the context, sets the consent entry on it, then calls
        // commit. A failure at any step skips the remaining steps, so commit runs only after the
        // set has succeeded.
        try {
            // Create MetaData instance from the SDK
            Class<?> unityAdsMetadataClass = Class.forName(UNITYADS_GDPR_CLASS_NAME);
            Constructor<?> unityAdsMetadataClassConstructor = unityAdsMetadataClass.getConstructor(Context.class);
            Object unityAdsMetadataInstance = unityAdsMetadataClassConstructor.newInstance(context);

            // Set the GDPR consent
            Method setMetaDataMethod = unityAdsMetadataClass.getDeclaredMethod(UNITYADS_GDPR_METHOD_NAME, String.class, Object.class);
            setMetaDataMethod.invoke(unityAdsMetadataInstance, UNITYADS_GDPR_CONSTANT_STRING, gdprConsent);
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting UnityAds GDPR consent to: " + gdprConsent);
            }

            // Commit
            Method commitMethod = unityAdsMetadataInstance.getClass().getDeclaredMethod(UNITYADS_GDPR_COMMIT_METHOD_NAME);
            commitMethod.invoke(unityAdsMetadataInstance);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update UnityAds GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Picks the enum constant by name from the boolean, e.g. false gives OPTED_OUT. It then passes
     * that constant, with CONSENT_VERSION_MESSAGE as the second argument, to the static update
     * method.
     */
    void updateVungleGDPRConsent(boolean gdprConsent) {
        try {
            Class<?> vungleClass = Class.forName(VUNGLE_GDPR_CLASS_NAME);
            Class<?> vungleEnumClass = Class.forName(VUNGLE_GDPR_ENUM_CLASS);
            Method setGdprConsentMethod = vungleClass.getDeclaredMethod(VUNGLE_GDPR_METHOD_NAME, vungleEnumClass, String.class);

            String gdprConsentString = (gdprConsent) ? VUNGLE_GDPR_ENUM_OPTED_IN : VUNGLE_GDPR_ENUM_OPTED_OUT;

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Setting Vungle GDPR consent to: " + gdprConsentString);
            }

            Object consent = vungleEnumClass.getDeclaredField(gdprConsentString).get(null);
            setGdprConsentMethod.invoke(null, consent, CONSENT_VERSION_MESSAGE);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to update Vungle GDPR consent: " + e.getMessage());
        }
    }

    /**
     * Takes an already built settings object and calls setLocationCollectionEnabled(false) on it
     * reflectively. A null argument is ignored, and any reflection failure is logged.
     */
    public static void setApplovinSetLocationCollectionToFalse(@Nullable Object appLovinSdkSettingsInstance) {
        if (appLovinSdkSettingsInstance == null) {
            return;
        }

        try {
            Class<?> appLovinSettingsClass = Class.forName(APPLOVIN_SDK_SETTINGS_CLASS_NAME);
            Method setLocationCollectionEnabled = appLovinSettingsClass.getDeclaredMethod(APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME, boolean.class);
            setLocationCollectionEnabled.invoke(appLovinSdkSettingsInstance, false);
        }
        catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to turn off location collection for AppLovin SDK: " + e.getMessage());
        }
    }

}
