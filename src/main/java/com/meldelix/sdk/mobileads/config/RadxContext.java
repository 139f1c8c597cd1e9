package com.meldelix.sdk.mobileads.config;

import org.json.JSONObject;

/**
 * Model object for holding the context for Radx initialization.
 */
public class RadxContext {

  private String mAppBundle;
  /**
   * The parsed object and the string form are held independently. Neither the constructor nor the
   * setters derive one from the other, so this stays null until setConfigJson is called.
   */
  private JSONObject mConfigJson;
  private String mConfigJsonString;
  /**
   * Stays 0 until setClientId is called.
   */
  private int mClientId;

  /**
   * @param appBundle The bundle of the app
   * @param configJsonString The stringified radx adboost config JSON.
   */
  public RadxContext(String appBundle, String configJsonString) {
    mAppBundle = appBundle;
    mConfigJsonString = configJsonString;
  }

  public String getAppBundle() {
    return mAppBundle;
  }

  public void setAppBundle(String appBundle) {
    mAppBundle = appBundle;
  }

  public JSONObject getConfigJson() {
    return mConfigJson;
  }

  public void setConfigJson(JSONObject configJson) {
    mConfigJson = configJson;
  }

  public String getConfigJsonString() {
    return mConfigJsonString;
  }

  public void setConfigJsonString(String jsonString) {
    mConfigJsonString = jsonString;
  }

  public int getClientId() {
    return mClientId;
  }

  public void setClientId(int newValue) {
    mClientId = newValue;
  }
}
