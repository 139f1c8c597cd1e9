/*
 * Holds the MoPub ad unit id and the per-network mediation settings used before the MoPub SDK
 * starts. Both constructors replace a null or empty ad unit id with a fixed default id. The string
 * constructor parses the JSON into the nested map through Jackson. getPreInitializedNetworks then
 * reads the outer map's keys as the list of networks. Parsing failures are logged, and the parsed
 * settings are left empty.
 */
package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Model object for holding the pre-initialization context of the MoPub SDK
 */
public class MoPubPreinitContext {

  private static final String mLOG_TAG = MoPubPreinitContext.class.getSimpleName();
  /**
   * Used by both constructors whenever the given ad unit id is null or empty.
   */
  private static final String mDEFAULT_INIT_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

  private String mAdUnitId;
  /**
   * Outer keys are network identifiers, and each inner map holds that network's string settings.
   * This can be null through the map constructor or the setter.
   */
  private Map<String, Map<String, String>> mMediatedNetworkConfigurations;

  /**
   * @param adUnitId MoPub Ad Unit Id
   * @param mediatedNetworkConfigsJson A network identifier string and its configuration object (stringified json).
   */
  public MoPubPreinitContext(String adUnitId, String mediatedNetworkConfigsJson) {
    // TextUtils.isEmpty is true for both null and "", so both fall back to the default id.
    if (TextUtils.isEmpty(adUnitId)) {
      mAdUnitId = mDEFAULT_INIT_AD_UNIT_ID;
    } else {
      mAdUnitId = adUnitId;
    }

    // A null or unparseable string yields an empty map here, not null.
    mMediatedNetworkConfigurations = deserializeMediatedNetworkConfigurations(mediatedNetworkConfigsJson);
  }

  /**
   * @param adUnitId MoPub Ad Unit Id
   * @param mediatedNetworkConfigurations A network identifier string and its configuration object.
   */
  public MoPubPreinitContext(String adUnitId, Map<String, Map<String, String>> mediatedNetworkConfigurations) {
    if (TextUtils.isEmpty(adUnitId)) {
      mAdUnitId = mDEFAULT_INIT_AD_UNIT_ID;
    } else {
      mAdUnitId = adUnitId;
    }

    // The caller's map reference is stored directly, and null is kept as null.
    mMediatedNetworkConfigurations = mediatedNetworkConfigurations;
  }

  public String getAdUnitId() {
    return mAdUnitId;
  }

  /**
   * Unlike the constructors, this setter applies no default, so null or "" is stored as given.
   */
  public void setAdUnitId(String adUnitId) {
    mAdUnitId = adUnitId;
  }

  public Map<String, Map<String, String>> getMediatedNetworkConfigurations() {
    return mMediatedNetworkConfigurations;
  }

  public void setMediatedNetworkConfigurations(Map<String, Map<String, String>> mediatedNetworkConfigurations) {
    mMediatedNetworkConfigurations = mediatedNetworkConfigurations;
  }

  public String[] getPreInitializedNetworks() {
     if (mMediatedNetworkConfigurations != null) {
       // For example, '{"netA":{"appId":"1"}}' parses to one key, so this returns ["netA"].
       return mMediatedNetworkConfigurations.keySet().toArray(new String[0]);
     } else {
       // A null map gives an empty array, so callers never receive null.
       return new String[0];
     }
  }

  private Map<String, Map<String, String>> deserializeMediatedNetworkConfigurations(String mediatedNetworkConfigsJson) {
    // This empty map is the result for null input and is the fallback when parsing throws.
    Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<String, Map<String, String>>();

    if (mediatedNetworkConfigsJson == null) {
      return mediatedNetworkConfigurations;
    }

    try {
      // The JSON must be an object of objects whose values are strings. Other shapes throw, and
      // the empty map is kept.
      mediatedNetworkConfigurations = new ObjectMapper().readValue(mediatedNetworkConfigsJson,
              new TypeReference<Map<String, Map<String, String>>>(){});
    } catch (IOException e) {
      AdLog.d(mLOG_TAG, "Failed to convert mediatedNetworkConfigsJson into " +
              "Map<String, Map<String, String>> mediatedNetworkConfigurations during " +
              "MoPubPreinitContext initialization.");
    }

    return mediatedNetworkConfigurations;
  }

}
