/*
 * Starts the Helium SDK with an app id and signature read from the mediator context JSON, then
 * reports per-partner initialization results. initializeSdkIfNecessary parses the credentials and
 * stops if either is missing. It then maps configured network names to Helium partner names for
 * the disable set, applies GDPR consent and calls initializeSdk. A successful start turns off
 * AppLovin location collection, subscribes to partner results, applies privacy and user id
 * settings and notifies the delegate. The results observer stores data in initResults, which
 * retrieveNetworksInitMetrics reads to build a count and summary per outcome.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.chartboost.heliumsdk.HeliumInitializationOptions;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.PartnerInitializationResultsData;
import com.chartboost.heliumsdk.PartnerInitializationResultsObserver;
import com.chartboost.heliumsdk.controllers.PartnerController;
import com.chartboost.heliumsdk.domain.PartnerAdapter;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HeliumMediator initializes the Helium Android SDK with the configured app id and signature,
 * honouring the list of partner networks that are disabled by configuration.
 */
@SuppressWarnings("FieldCanBeLocal")
public class HeliumMediator extends BaseMediator {

    private static final String LOG_TAG = HeliumMediator.class.getSimpleName();
    private static final String HELIUM_SDK_CLASS_NAME = "com.chartboost.heliumsdk.HeliumSdk";
    private static final String PARTNER_CONTROLLER = "partnerController";
    private static final String INSTANCE = "instance";
    private static final String HELIUM_APPLOVIN_ADAPTER_CLASS_NAME = "com.chartboost.mediation.applovinadapter.AppLovinAdapter";
    private static final String APPLOVIN_SDK = "appLovinSdk";
    private static final String APPLOVIN_SDK_CLASS_NAME = "com.applovin.sdk.AppLovinSdk";
    private static final String GET_SETTINGS = "getSettings";
    private static final String PARTNER_KEY = "partner";
    private static final String APPLOVIN = "applovin";
    private static final String HELIUM_ERROR_CODE_KEY = "helium_error_code";
    private static final String ERROR_MESSAGE_KEY = "error_message";
    private static final String SEMI_COLON_DELIMITER = ";";
    private static final String COLON_DELIMITER = ":";
    private static final String DURATION_KEY = "duration";
    private static final String START_KEY = "start";
    private static final String END_KEY = "end";
    private static final String MILLISECOND = "ms";
    private static final String HELIUM_SESSION_ID_KEY = "session_id";
    private static final String APP_ID = "app_id";
    private static final String APP_SIGNATURE = "app_signature";
    /**
     * Static, so all instances share it; it is rebuilt on each initialization and handed to Helium
     * as the set of partners to skip.
     */
    private static final Set<String> networkDisableList = new HashSet<>();
    /**
     * Stays null until setFieldsForHeliumSDK finds both keys; a null in either field stops
     * initialization.
     */
    private String appId = null;
    private String appSignature = null;
    /**
     * Assigned by the partner results observer and read by retrieveNetworksInitMetrics, which must
     * only run after it is set.
     */
    private JSONObject initResults;


    /**
     * Maps configured network names to Helium partner names.
     */
    private enum Partner {
        ADMOB("admob", "admob"),
        APPLOVIN("applovin", "applovin"),
        APS("aps", "amazon_aps"),
        FYBER("fyber", "fyber"),
        GOOGLE_BIDDING("google_bidding", "google_googlebidding"),
        INMOBI("inmobi", "inmobi"),
        IRONSOURCE("ironsource", "ironsource"),
        META("meta", "facebook"),
        UNITYADS("unityads", "unity"),
        VUNGLE("vungle", "vungle");

        private final String eosValue;
        private final String heliumPartnerName;

        Partner(String eosValue, String heliumPartnerName) {
            this.eosValue = eosValue;
            this.heliumPartnerName = heliumPartnerName;
        }

        public String heliumPartnerName() {
            return heliumPartnerName;
        }

        public String eosValue() {
            return eosValue;
        }

        /**
         * Matches case-insensitively and returns null for unknown names, e.g. "APS" resolves to
         * APS and yields "amazon_aps".
         */
        public static Partner findByEosValue(String eosValue) {
            for (Partner partner : values()) {
                if (partner.eosValue.equalsIgnoreCase(eosValue)) {
                    return partner;
                }
            }
            return null;
        }
    }

    /**
     * Each value's string is the key of a JSON array in the Helium initialization results.
     */
    private enum InitEventType {
        SUCCESS("success"),
        FAILURE("failure"),
        IN_PROGRESS("in_progress"),
        SKIPPED("skipped");

        private final String eventType;

        InitEventType(String eventType) {
            this.eventType = eventType;

        }
    }

    /**
     * Unknown names are dropped, e.g. ["meta", "foo"] becomes {"facebook"}; a null or empty input
     * leaves the set empty.
     */
    private static void setNetworkDisableList(List<String> eosNetworkDisableList) {
        networkDisableList.clear();
        if (eosNetworkDisableList == null || eosNetworkDisableList.isEmpty()) {
            return;
        }

        for (String eosValue : eosNetworkDisableList) {
            Partner partner = Partner.findByEosValue(eosValue);
            if (partner != null) {
                networkDisableList.add(partner.heliumPartnerName());
            }
        }
    }

    @Override
    public void initializeSdkIfNecessary() {
        // Captured before config parsing, so the reported time includes that step.
        final long initTime = System.currentTimeMillis();
        setFieldsForHeliumSDK();
        // Returns without notifying the delegate when the app id or signature is missing.
        if (!areFieldsForHeliumSDKValid()) {
            AdLog.e(LOG_TAG, "Invalid appId or appSignature.");
            return;
        }
        try {
            // The disable set must be rebuilt before initializeSdk, which passes it to
            // HeliumInitializationOptions.
            setNetworkDisableList(MeldelixAdsManager.INSTANCE.getNetworkDisableList());
            MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());
            initializeSdk(initTime);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Helium SDK failed to initialize. Reason:" + e.getMessage(), e);
        }
    }

    private void initializeSdk(long initTime) {
        HeliumSdk.start(context, appId, appSignature, new HeliumInitializationOptions(networkDisableList), new HeliumSdk.HeliumSdkListener() {
            @Override
            public void didInitialize(Error error) {
                // After a start error nothing else in this callback runs: no result subscription,
                // no privacy settings and no delegate callback.
                if (error != null) {
                    AdLog.e(LOG_TAG, "Helium SDK failed to initialize. Error:" + error.getMessage());
                    return;
                }
                AdLog.d(LOG_TAG, "Helium SDK Initialized.");
                disableApplovinLocationCollection();
                // Each outcome is reported only when its list holds both a count and an info
                // string.
                HeliumSdk.subscribeInitializationResults(new PartnerInitializationResultsObserver() {
                    @Override
                    public void onPartnerInitializationResultsReady(PartnerInitializationResultsData partnerInitializationResultsData) {
                        initResults = partnerInitializationResultsData.getData();
                        try {
                            // A missing session id throws JSONException, which skips every report
                            // below.
                            String heliumSessionId = initResults.getString(HELIUM_SESSION_ID_KEY);
                            List<Object> successNetworks = retrieveNetworksInitMetrics(InitEventType.SUCCESS);
                            List<Object> failedList = retrieveNetworksInitMetrics(InitEventType.FAILURE);
                            List<Object> skippedList = retrieveNetworksInitMetrics(InitEventType.SKIPPED);
                            List<Object> incompleteList = retrieveNetworksInitMetrics(InitEventType.IN_PROGRESS);
                            // Size 2 means [count, info]. A null list, from an empty array, or a
                            // list lacking the info string is not reported.
                            if (successNetworks != null && successNetworks.size() == 2) {
                                Map reportParams = new HashMap<>();
                                long timeTaken = System.currentTimeMillis() - initTime;
                                reportParams.put("networksInfo", (String) successNetworks.get(1));
                                // Passes a copy, so whatever that call does to its map leaves
                                // reportParams, which goes to reportService, as a separate object.
                                MeldelixTimeNetworksData.setTimeAndNetworks(new HashMap<>(reportParams), timeTaken);
                                reportService.reportNetworksInitialized(
                                        reportParams,
                                        timeTaken,
                                        MediatorType.HELIUM,
                                        heliumSessionId
                                );
                            }
                            if (failedList != null && failedList.size() == 2) {
                                reportService.reportNetworksFailed(
                                        (String) failedList.get(1),
                                        (int) failedList.get(0),
                                        MediatorType.HELIUM,
                                        heliumSessionId
                                );
                            }
                            if (skippedList != null && skippedList.size() == 2) {
                                reportService.reportNetworksSkipped(
                                        (String) skippedList.get(1),
                                        (int) skippedList.get(0),
                                        MediatorType.HELIUM,
                                        heliumSessionId
                                );
                            }
                            if (incompleteList != null && incompleteList.size() == 2) {
                                reportService.reportNetworksIncomplete(
                                        (String) incompleteList.get(1),
                                        (int) incompleteList.get(0),
                                        MediatorType.HELIUM,
                                        heliumSessionId
                                );
                            }
                        } catch (JSONException e) {
                            Log.w(LOG_TAG, "Failed to get the session id from the " +
                                    "Helium initialization results data: " +
                                    e.getLocalizedMessage());
                        } catch (NullPointerException e) {
                            // Reached for example when getData returned null, since
                            // initResults.getString then throws NullPointerException.
                            Log.w(LOG_TAG, "Failed to get the network init result. Error: " +
                                    e.getLocalizedMessage());
                        }

                    }
                });
                // Privacy and user id settings are applied after a successful start and before the
                // delegate is told; user consent is only sent when GDPR applies.
                boolean isSubjectToGDPR = MeldelixMediationSettingsManager.getInstance().isSubjectToGDPR();
                HeliumSdk.setSubjectToGDPR(isSubjectToGDPR);
                AdLog.d(LOG_TAG, "setSubjectToGDPR: " + isSubjectToGDPR);
                if (isSubjectToGDPR) {
                    boolean playerGDPRConsent = MeldelixMediationSettingsManager.getInstance().getGDPRValueFromPrivacyConsent();
                    HeliumSdk.setUserHasGivenConsent(playerGDPRConsent);
                    AdLog.d(LOG_TAG, "setUserHasGivenConsent: " + playerGDPRConsent);
                }
                boolean isPlayerCCPAConsent = PrivacyConsent.getInstance().isPlayerCCPAConsent();
                HeliumSdk.setCCPAConsent(isPlayerCCPAConsent);
                AdLog.d(LOG_TAG, "setCCPAConsent: " + isPlayerCCPAConsent);
                String playerID = MeldelixAdsManager.getInstance().getAlternatePlayerId();
                HeliumSdk.setUserIdentifier(playerID);
                AdLog.d(LOG_TAG, "setUserIdentifier: " + playerID);

                if (adsDelegate != null) {
                    adsDelegate.mediatorSdkInitializationFinished(
                            MediatorType.HELIUM.toString(),
                            "Mediator initialized."
                    );
                }
            }
        });
    }

    /**
     * Reads private internals by reflection in a chain: HeliumSdk's static instance, its
     * partnerController, the adapter registered under "applovin", that adapter's appLovinSdk field
     * and finally its getSettings result. Any missing class, field or adapter ends in an exception
     * that is logged as a warning and otherwise ignored.
     */
    private void disableApplovinLocationCollection() {
        try {
            Class HeliumSdkClass = Class.forName(HELIUM_SDK_CLASS_NAME);
            Field instanceField = makeFieldAccessible(HeliumSdkClass, INSTANCE);
            HeliumSdk instanceObject = (HeliumSdk) instanceField.get(null);
            Field partnerControllerField = makeFieldAccessible(HeliumSdkClass, PARTNER_CONTROLLER);
            PartnerController partnerController = (PartnerController) partnerControllerField.get(instanceObject);
            Map<String, PartnerAdapter> partnerAdapterMap = partnerController.getAdapters();
            PartnerAdapter applovinAdapter = partnerAdapterMap.get(APPLOVIN);
            Class appLovinAdapterClass = Class.forName(HELIUM_APPLOVIN_ADAPTER_CLASS_NAME);
            Field appLovinSdkField = makeFieldAccessible(appLovinAdapterClass, APPLOVIN_SDK);
            Object appLovinSdk = appLovinSdkField.get(applovinAdapter);
            Class appLovinSdkClass = Class.forName(APPLOVIN_SDK_CLASS_NAME);
            Method getSettings = appLovinSdkClass.getDeclaredMethod(GET_SETTINGS);
            Object appLovinSettingObject = getSettings.invoke(appLovinSdk);
            MeldelixMediationSettingsManager.setApplovinSetLocationCollectionToFalse(appLovinSettingObject);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to turn off location collection for AppLovin SDK with " +
                    "helium Mediator: " + e.getMessage());
        }
    }

    /**
     * getDeclaredField finds only fields declared by the class itself, not inherited ones;
     * setAccessible lets private fields be read.
     */
    private Field makeFieldAccessible(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;

    }

    /**
     * Returns null for an empty array, otherwise a list of the array length followed by a summary
     * string. SUCCESS entries become partner;duration, FAILURE entries
     * partner;code;message;duration and IN_PROGRESS entries just the partner. SKIPPED entries are
     * plain strings, and entries are joined with colons.
     */
    private List<Object> retrieveNetworksInitMetrics(InitEventType initEventType) {
        String networksInfo = "";
        List<Object> networksInfoList = new ArrayList<>();
        try {
            JSONArray networksInitList = initResults.getJSONArray(initEventType.eventType);
            if (networksInitList.length() == 0) {
                return null;
            }
            // The count goes in first, so a JSONException later in the loop still leaves it in the
            // list, with any info built so far appended after it.
            networksInfoList.add(networksInitList.length());
            for (int i = 0; i < networksInitList.length(); i++) {
                if (initEventType == InitEventType.SKIPPED) {
                    // Skipped entries are strings rather than objects, e.g. ["meta", "unity"]
                    // becomes "meta:unity:" before the final trim.
                    networksInfo = networksInfo + networksInitList.getString(i) + COLON_DELIMITER;
                    continue;
                }
                JSONObject network = networksInitList.getJSONObject(i);
                networksInfo = networksInfo + retrieveValueFromNetworkInitMetrics(network, PARTNER_KEY);

                switch (initEventType) {
                    case SUCCESS:
                        networksInfo = networksInfo + retrieveDurationFromNetworkInitMetrics(network);
                        break;
                    case FAILURE:
                        networksInfo = networksInfo + retrieveValueFromNetworkInitMetrics(network, HELIUM_ERROR_CODE_KEY) +
                                retrieveValueFromNetworkInitMetrics(network, ERROR_MESSAGE_KEY) +
                                retrieveDurationFromNetworkInitMetrics(network);
                        break;
                }
                // Replaces the entry's trailing semicolon with a colon, e.g. "admob;" plus
                // "120ms;" becomes "admob;120ms:".
                networksInfo = networksInfo.substring(0, networksInfo.length() - 1) + COLON_DELIMITER;
            }
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to retrieve the network info for " +
                    initEventType.eventType + ": " + e);
        }
        // Drop the trailing delimiter; nothing is added when no info was collected
        if (networksInfo != null && !networksInfo.isEmpty()) {
            // For example, success entries for admob with duration 120 and vungle with start 1000
            // and end 1250 give [2, "admob;120ms:vungle;250ms"].
            networksInfoList.add(networksInfo.substring(0, networksInfo.length() - 1));
        }
        return networksInfoList;
    }

    /**
     * Prefers an explicit duration and otherwise computes end minus start, e.g. start 1000 and end
     * 1250 give "250ms;". Returns an empty string when neither is present or a value fails to
     * parse.
     */
    private String retrieveDurationFromNetworkInitMetrics(JSONObject network) {
        try {
            if (network.has(DURATION_KEY)) {
                return network.getString(DURATION_KEY) + MILLISECOND + SEMI_COLON_DELIMITER;
            } else if (network.has(START_KEY) && network.has(END_KEY)) {
                long duration = network.getLong(END_KEY) - network.getLong(START_KEY);
                return duration + MILLISECOND + SEMI_COLON_DELIMITER;
            }
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to retrieve the duration, start or end from the network JSON object: " + e);

        }
        return "";
    }

    /**
     * Returns the value followed by a semicolon, e.g. "admob;", or an empty string when the key is
     * missing.
     */
    private String retrieveValueFromNetworkInitMetrics(JSONObject network, String key) {
        try {
            return network.getString(key) + SEMI_COLON_DELIMITER;
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, String.format("Failed to retrieve `%s` from the network JSON object.", key));
            return "";
        }
    }

    /**
     * Expects the context JSON to hold, under the HELIUM mediator name, a string that is itself
     * JSON with app_id and app_signature. Parse errors are logged, and values from an earlier
     * successful call are not cleared.
     */
    private void setFieldsForHeliumSDK() {
        String contextJsonString = mediatorContext.getContextJsonString();
        // Only the exact text "{}" counts as empty here; other empty forms fall through to parsing
        // and fail there.
        if (contextJsonString == null || contextJsonString.equalsIgnoreCase("{}")) {
            AdLog.e(LOG_TAG, "Empty Helium context json string");
            return;
        }
        try {
            JSONObject contextJSON = new JSONObject(contextJsonString);
            String configJsonJSON = contextJSON.getString(MediatorType.HELIUM.toString());
            if (configJsonJSON != null && !configJsonJSON.equalsIgnoreCase("{}")) {
                JSONObject configJsonJSONObject = new JSONObject(configJsonJSON);
                appId = configJsonJSONObject.getString(APP_ID);
                appSignature = configJsonJSONObject.getString(APP_SIGNATURE);
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Helium context json parsing error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Checks only for null, so empty strings still pass.
     */
    private boolean areFieldsForHeliumSDKValid() {
        return this.appId != null && this.appSignature != null;
    }
}
