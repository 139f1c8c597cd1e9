/*
 * Builds ad line-item models from an ad-slot JSON response for the SDK's mobile ads.
 * getAdsWithRequestId makes one LineItem per entry of the slot's line-item array. It first fills
 * slot-wide settings from the response, then reward eligibility, incentive credit and reward, and
 * localization. Last come the line item's own fields and its first creative, whose ad-slot
 * overrides can replace any slot-wide value. Later steps read fields set by earlier ones, so the
 * call order inside the loop matters, and equality is judged by creative and slot alone.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.expression.Expression;
import com.meldelix.sdk.mobileads.expression.ExpressionSerializer;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamItem;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineItem {

  private String mImpressionId;
  private String mRequestId;
  private int mLineItemId;

  private AdSlotType mType;
  private String mSlotName;
  /**
   * Left at 0 only when the constructor gets a null response; otherwise the constructor sets it to
   * -1 when the key is absent.
   */
  private int mRotationInterval = 0; // NOTE: This is the slot-defined default, but
      // this number will be overridden by the SlotOverride as needed
  private static final int DEFAULT_ROTATION_CAP = 0;
  private int mRotationCap = DEFAULT_ROTATION_CAP; // NOTE: This is the slot-defined default, but
      // this number will be overridden by the SlotOverride as needed
  private int mCloseDelay;
  private int mLoadTimeout;
  private int mProviderTimeout;
  private int mPrestitialLoadInterval;
  private int mToastDuration;
  private boolean mClickThroughEnabled;
  private Expression mClientTargeting;

  // NOTE: This is the slot-defined default, but
  // these variables will be set for the first creative, and
  // then will be overridden as needed by the Slot Override
  private JSONObject mIncentivizedLocalizationJsonObject; // Internal json representation
  private Map<String, String> mIncentivizedLocalizationMap; // Public interface
  private int mPrecacheTTL;

  private int mCreativeId;
  private AdCreativeType mCreativeType;

  private String mRedirectURL;
  private int mDuration;
  private String mProviderId;
  /**
   * Final and only appended to by parseCreative, so each model must have its creative parsed once
   * or entries would accumulate.
   */
  private final ArrayList<AdContent> mAdContents = new ArrayList<AdContent>();
  private final ArrayList<String> mTrackingUrls = new ArrayList<String>();
  /**
   * Set by onAttemptedLoad and cleared by resetAttemptedLoad or
   * overrideRequestIdAndResetAttemptedLoad; nothing else changes it.
   */
  private boolean mHasAttemptedLoad;
  private boolean mInternalFeaturesAccess;
  private boolean mCloseAdOnClickthrough;
  private boolean mUseThirdPartyRefreshRate;
  private String mIncentivizedActivityId;

  private Map<String, TargetingParamItem> mThirdPartyTargetingParam;
  private Map<String, TargetingParamItem> mFirstPartyTargetingParam;

  /**
   * Taken from the first creative's incentivized flag; together with a Rewarded slot type it
   * decides isIncentivized.
   */
  private boolean mRewardCreative = false;
  private IncentivizedReward mIncentivizedReward;
  private IncentivizedCredit mIncentivizedCredit;

  /**
   * The three caps default to 0 when the line item omits them.
   */
  private long mImpressionCap;
  private long mEventCap;
  private long mEventDailyCap;
  private int mPriority;
  private double mCPM;

  /**
   * Slot types keyed by the exact strings the slot JSON uses in its type field.
   */
  public enum AdSlotType {
    Banner("banner"),
    Interstitial("interstitial"),
    Prestitial("prestitial"),
    Rewarded("rewarded"),
    CustomContent("customcontent"),
    DynamicAdPlacement("dynamicAdPlacement"),
    Configuration("zacConfiguration");

    private final String mKey;

    private AdSlotType(String key) {
      mKey = key;
    }

    public String getKey() {
      return mKey;
    }

    /**
     * Linear, case-sensitive scan; an unknown key or a null key matches nothing and yields null,
     * which leaves the slot type unset.
     */
    public static AdSlotType getByKey(String key) {
      for (AdSlotType t : values()) {
        if (t.getKey().equals(key)) {
          return t;
        }
      }

      return null;
    }
  }

  /**
   * JSON keys read from each element of the slot's line-item array.
   */
  public interface LineItemJson {
    String ID = "id";
    String IMPRESSION_ID = "impressionId";
    String PRIORITY = "priority";
    String CLIENT_TARGETING = "clientTargeting";
    String THIRD_PARTY_TARGETING = "3pTargeting";
    String FIRST_PARTY_TARGETING = "1pTargeting";
    String CREATIVES = "creatives";
    String CPM = "cpm";

    String IMPRESSION_CAP = "impressionCap";
    String EVENT_CAP = "eventCap";
    String EVENT_DAILY_CAP = "eventDailyCap";
  }

  /**
   * JSON keys read from the slot response and from a creative's ad-slot overrides object; several
   * of the overridable ones may also be given in nested form, an array whose first object holds a
   * value key.
   */
  public interface AdSlotJson {
    String NAME = "name";
    String ROTATION_INTERVAL = "rotationInterval";
    String ROTATION_INTERVALS = "rotationIntervals";
    String ROTATION_CAP = "rotationCap";
    String ROTATION_CAPS = "rotationCaps";
    String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";
    String TYPE = "type";
    String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";
    String LOAD_TIMEOUT = "loadTimeout";
    String PROVIDER_TIMEOUT = "providerTimeout";
    String TOAST_DURATION = "toastDuration";
    String PRECACHE_TTL = "precacheTTL";
    String LINE_ITEMS = "lineItems";

    // Watch To Earn
    String W2E_REWARD_CLAIM = "w2eRewardClaim";
    String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
    String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";
    String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
    String W2E_ACTIVITY_ID = "w2eActivityId";
    String W2E_REWARD = "w2eRewards";
    String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";

    String VALUE = "value";
    String CLICK_THROUGH_ENABLED = "clickThroughEnabled";
  }

  /**
   * Same string as W2ELocalizationMapJson.CONGRATS_MSG; getIncentivizedCongratsMsg looks it up in
   * the prebuilt localization map.
   */
  private static final String W2E_CONGRATS_MESSAGE_KEY = "congratsMsg";

  public interface W2ELocalizationMapJson {
    String CONGRATS_MSG = "congratsMsg";
    String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
    String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
    String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
  }

  private interface CreativeJson {
    String ID = "id";
    String TYPE = "type";
    String REDIRECT = "redirect";
    String DURATION = "duration";
    String PROVIDER_ID = "providerId";
    String CONTENTS = "contents";
    String TRACKING_URLS = "trackingURLs";
    String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";
    String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";
    String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";
    String INCENTIVIZED = "incentivized";
    String AD_SLOT_OVERRIDES = "adSlotOverrides";
  }

  private interface IncentivizedRewardJson {
    String TYPE = "type";
    String VALUE = "value";
    String VALIDITY = "validity";
    String VALIDITYSIGNATURE = "validitySignature";
  }

  /**
   * Creative types keyed by the upper-case strings found in a creative's type field.
   */
  public enum AdCreativeType {
    Image("IMAGE"),
    Video("VIDEO"),
    Rich("RICH"),
    ThirdParty("THIRDPARTY"),
    Dap("DAP"),
    DapWithFullscreenAd("DAP_WITH_FULLSCREEN_AD"),
    Configuration("ZAC_CONFIGURATION");

    private String mKey;

    private AdCreativeType(String key) {
      mKey = key;
    }

    public String getKey() {
      return mKey;
    }

    /**
     * Returns null for an unknown or null key, so mCreativeType can be null after parsing.
     */
    public static AdCreativeType getByKey(String key) {
      for (AdCreativeType t : values()) {
        if (t.getKey().equals(key)) {
          return t;
        }
      }

      return null;
    }
  }

  /**
   * Content subtypes that getSubTypeAdCreativeType maps onto a broader creative type: the three
   * image formats and HTML.
   */
  private enum DAPContentType {

    // Images
    PNG("png"),
    JPEG("jpeg"),
    GIF("gif"),

    // HTML
    HTML("html");

    private final String mJsonValue;

    private DAPContentType(String jsonValue) {
      mJsonValue = jsonValue;
    }

    public static DAPContentType getByKey(String key) {
      for (DAPContentType t : values()) {
        if (t.getKey().equals(key)) {
          return t;
        }
      }
      return null;
    }

    public String getKey() {
      return mJsonValue;
    }
  }

  /**
   * Reads only slot-level settings; line-item and creative data are filled in afterwards by the
   * static parse helpers. A null response returns at once and leaves every field at its Java
   * default or initializer. A missing slot name throws JSONException, while the other keys fall
   * back to -1, the rotation-cap default, the toast default or false.
   */
  public LineItem(final JSONObject response, final String requestId) throws JSONException {

    if (response == null) {
      return;
    }

    mRequestId = requestId;

    mSlotName = response.getString(AdSlotJson.NAME);
    mRotationInterval = response.optInt(AdSlotJson.ROTATION_INTERVAL, -1);
    mPrestitialLoadInterval = response.optInt(AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);
    mRotationCap = response.optInt(AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);

    mType = AdSlotType.getByKey(response.optString(AdSlotJson.TYPE));
    mCloseDelay = response.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
    mLoadTimeout = response.optInt(AdSlotJson.LOAD_TIMEOUT, -1);
    mProviderTimeout = optIntFromNestedValue(response, AdSlotJson.PROVIDER_TIMEOUT, -1);
    mToastDuration = optIntFromNestedValue(response, AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION);
    // Passing the field itself as the fallback means false, since nothing has set it yet during
    // construction.
    mClickThroughEnabled = optBooleanFromNestedValue(response, AdSlotJson.CLICK_THROUGH_ENABLED, mClickThroughEnabled);
    mPrecacheTTL = optIntFromNestedValue(response, AdSlotJson.PRECACHE_TTL, -1);
  }

  /**
   * Returns an empty list when the line-item array is absent. Each line item gets a fresh LineItem
   * built from the whole response, so slot settings are parsed again per item and never shared.
   * Any JSONException from a malformed item aborts the whole call.
   */
  public static List<LineItem> getAdsWithRequestId(final JSONObject response, final String requestId)
      throws JSONException {
    List<LineItem> lineItems = new ArrayList<LineItem>();

    JSONArray lineItemsJson = response.optJSONArray(AdSlotJson.LINE_ITEMS);
    if (lineItemsJson != null) {
      for (int k = 0; k < lineItemsJson.length(); ++k) {
        LineItem model = new LineItem(response, requestId); // slot-level values come from the response

        JSONObject lineItemJsonAtIndex = lineItemsJson.getJSONObject(k);
        // Must run before parseIncentivization, because isIncentivized reads the reward flag this
        // sets.
        parseRewardEligibility(model, lineItemJsonAtIndex);
        // Credit and reward are taken from the slot-level response, not the line item; the later
        // override step can replace them.
        parseIncentivization(model, response);
        parseLocalizationMap(model, response);
        // Runs last so the creative's overrides are applied over the slot values and the incentive
        // credit can receive the impression id.
        parseLineItemAndCreatives(model, lineItemJsonAtIndex);

        lineItems.add(model);
      }
    }
    return lineItems;
  }

  /**
   * Uses only the first object of the localization array; if the array is missing or its first
   * element is not an object, the current map and JSON stay as they are. Called with the slot
   * response and again with each override object, so an override's map replaces the slot's.
   */
  private static void parseLocalizationMap(LineItem model, JSONObject response) {
    if (response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null) {
      if (response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
        model.mIncentivizedLocalizationJsonObject = response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP)
                                                            .optJSONObject(0);

        // Pre-Build public-facing interface
        model.mIncentivizedLocalizationMap = model.createWatchToEarnLocalizationMap();
      }
    }
  }

  /**
   * Throws if the creatives key is missing or is not an array. Only the first creative's
   * incentivized flag counts, defaulting to false, and an empty array leaves the flag false.
   */
  private static void parseRewardEligibility(LineItem model, JSONObject lineItemJsonAtIndex) throws JSONException {
    if (lineItemJsonAtIndex == null) {
      throw new JSONException("line item json is null");
    }
    JSONArray creatives = lineItemJsonAtIndex.getJSONArray(LineItemJson.CREATIVES);
    if (creatives != null && creatives.length() > 0) {
      model.mRewardCreative = creatives.getJSONObject(0)
                                       .optBoolean(CreativeJson.INCENTIVIZED, false);
    }
  }

  /**
   * Does nothing unless the model is incentivized by its reward flag or by a Rewarded slot type.
   * Missing string keys become empty strings through optString, so a credit is always created for
   * incentivized items, even with no claim data.
   */
  private static void parseIncentivization(LineItem model, JSONObject response) throws JSONException {
    if (response == null) {
      throw new JSONException("json response is null");
    }
    if (model.isIncentivized()) {
      model.mIncentivizedCredit = new IncentivizedCredit(model.mSlotName,
                                                         response.optString(AdSlotJson.W2E_REWARD_CLAIM),
                                                         response.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),
                                                         response.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD),
                                                         response.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE));
      model.mIncentivizedActivityId = response.optString(AdSlotJson.W2E_ACTIVITY_ID);

      // Create IncentivizedReward Object (Using only the first object if there are multiple)
      if (response.optJSONArray(AdSlotJson.W2E_REWARD) != null) {
        if (response.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
          JSONObject rewardJson = response.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
          model.mIncentivizedReward = new IncentivizedReward(rewardJson.optString(IncentivizedRewardJson.TYPE),
                                                             rewardJson.optString(IncentivizedRewardJson.VALUE),
                                                             rewardJson.optString(IncentivizedRewardJson.VALIDITY),
                                                             rewardJson.optString(IncentivizedRewardJson.VALIDITYSIGNATURE));
        }
      }

      // Create and assign internal Localization Map
      if (response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null) {
        if (response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
          model.mIncentivizedLocalizationJsonObject = response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP)
                                                              .optJSONObject(0);

          // Pre-Build public-facing interface
          model.mIncentivizedLocalizationMap = model.createWatchToEarnLocalizationMap();
        }
      }
    }
  }

  /**
   * The id, impression id, priority and creatives keys are required and throw JSONException when
   * absent or of the wrong type. Caps default to 0 and CPM to 0.0.
   */
  private static void parseLineItemAndCreatives(LineItem model, JSONObject lineItemJsonAtIndex) throws JSONException {
    model.mLineItemId = lineItemJsonAtIndex.getInt(LineItemJson.ID);
    model.mImpressionId = lineItemJsonAtIndex.getString(LineItemJson.IMPRESSION_ID);
    model.mClientTargeting = ExpressionSerializer.fromJson(lineItemJsonAtIndex.optJSONObject(LineItemJson.CLIENT_TARGETING));

    model.mThirdPartyTargetingParam = new TargetingParamSerializer().fromJSON(lineItemJsonAtIndex.optJSONObject(LineItemJson.THIRD_PARTY_TARGETING));
    model.mFirstPartyTargetingParam = new TargetingParamSerializer().fromJSON(lineItemJsonAtIndex.optJSONObject(LineItemJson.FIRST_PARTY_TARGETING));

    model.mImpressionCap = lineItemJsonAtIndex.optLong(LineItemJson.IMPRESSION_CAP, 0L);
    model.mEventCap = lineItemJsonAtIndex.optLong(LineItemJson.EVENT_CAP, 0L);
    model.mEventDailyCap = lineItemJsonAtIndex.optLong(LineItemJson.EVENT_DAILY_CAP, 0L);
    model.mPriority = lineItemJsonAtIndex.getInt(LineItemJson.PRIORITY);
    model.mCPM = lineItemJsonAtIndex.optDouble(LineItemJson.CPM, 0.0);

    // Only the first creative is parsed and only its overrides applied; further creatives in the
    // array are ignored.
    JSONArray creatives = lineItemJsonAtIndex.getJSONArray(LineItemJson.CREATIVES);
    if (creatives != null && creatives.length() > 0) {
      JSONObject creativeJson = creatives.getJSONObject(0);
      model.parseCreative(creativeJson);

      JSONObject adSlotJson = creativeJson.optJSONObject(CreativeJson.AD_SLOT_OVERRIDES);
      model.setOverridesIfPresent(adSlotJson);
    }

    // The credit is built before the impression id is known, so it is stamped here after the line
    // item's fields are read.
    if (model.mIncentivizedCredit != null) {
      model.mIncentivizedCredit.setImpressionId(model.mImpressionId);
    }
  }

  /**
   * The id and type are required; an unrecognised type string yields a null creative type. A
   * missing redirect gives null, a missing duration -1, and a missing provider id an empty string,
   * which getProviderId reports as null. Content and tracking entries are appended in array order,
   * and a non-object content entry throws.
   */
  private void parseCreative(final JSONObject creativeJson) throws JSONException {
    if (creativeJson == null) {
      throw new JSONException("creative json is null");
    }

    mCreativeId = creativeJson.getInt(CreativeJson.ID);
    mCreativeType = AdCreativeType.getByKey(creativeJson.getString(CreativeJson.TYPE));
    mRedirectURL = creativeJson.optString(CreativeJson.REDIRECT, null);
    mDuration = creativeJson.optInt(CreativeJson.DURATION, -1);
    mProviderId = creativeJson.optString(CreativeJson.PROVIDER_ID);
    mInternalFeaturesAccess = creativeJson.optBoolean(CreativeJson.INTERNAL_FEATURES_ACCESS, false);
    mCloseAdOnClickthrough = creativeJson.optBoolean(CreativeJson.CLOSE_AD_ON_CLICKTHROUGH, false);
    mUseThirdPartyRefreshRate = creativeJson.optBoolean(CreativeJson.USE_THIRD_PARTY_REFRESH_RATE, false);

    JSONArray adContentsJsonArray = creativeJson.optJSONArray(CreativeJson.CONTENTS);
    if (adContentsJsonArray != null) {
      int innerLen = adContentsJsonArray.length();
      for (int j = 0; j < innerLen; ++j) {
        AdContent adContent = new AdContent(adContentsJsonArray.getJSONObject(j));
        mAdContents.add(adContent);
      }
    }

    JSONArray trackingURLsJsonArray = creativeJson.optJSONArray(CreativeJson.TRACKING_URLS);
    if (trackingURLsJsonArray != null) {
      int innerLen = trackingURLsJsonArray.length();
      for (int i = 0; i < innerLen; ++i) {
        mTrackingUrls.add(trackingURLsJsonArray.getString(i));
      }
    }
  }

  /**
   * Sets the ad slot type of the line item after construction.
   *
   * @param type the value to set
   */
  @Deprecated
  public void setAdSlotType(AdSlotType type) {
    // Changing the type also changes isIncentivized when the reward flag is false.
    mType = type;
  }

  /**
   * Each overridable setting falls back to its current value, so absent keys keep the slot value.
   * Rotation interval and cap are read from the plural keys here, not the singular slot keys. A
   * null object leaves the model unchanged.
   */
  public void setOverridesIfPresent(JSONObject adSlotOverridesJson) {
    if (adSlotOverridesJson == null) {
      return;
    }

    // NOTE: if the override is not set explicitly, the current values will
    // be used (since they were loaded in the beginning)
    mRotationInterval = optIntFromNestedValue(adSlotOverridesJson, AdSlotJson.ROTATION_INTERVALS,
                                              getRotationInterval());
    mRotationCap = optIntFromNestedValue(adSlotOverridesJson, AdSlotJson.ROTATION_CAPS, getRotationCap());

    // The type is overridden only when a slot type was already known. An override type string that
    // matches no AdSlotType sets mType to null; for example "video" is no slot key and clears it.
    if (getAdSlotType() != null) {
      mType = AdSlotType.getByKey(adSlotOverridesJson.optString(AdSlotJson.TYPE, getAdSlotType().getKey()));
    }
    mCloseDelay = adSlotOverridesJson.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, getInterstitialCloseDelay());
    mLoadTimeout = adSlotOverridesJson.optInt(AdSlotJson.LOAD_TIMEOUT, getLoadTimeout());
    mProviderTimeout = optIntFromNestedValue(adSlotOverridesJson, AdSlotJson.PROVIDER_TIMEOUT,
                                             getProviderTimeout());
    mToastDuration = optIntFromNestedValue(adSlotOverridesJson, AdSlotJson.TOAST_DURATION, getToastDuration());
    mClickThroughEnabled = optBooleanFromNestedValue(adSlotOverridesJson, AdSlotJson.CLICK_THROUGH_ENABLED,
                                                     isClickThroughEnabled());
    mPrecacheTTL = optIntFromNestedValue(adSlotOverridesJson, AdSlotJson.PRECACHE_TTL, getPrecacheTTL());
    // Localization from the override replaces the slot's only when the override carries its own
    // array with an object first.
    parseLocalizationMap(this, adSlotOverridesJson);

    // Incentivized credit
    if (isIncentivized()) {
      // IncentivizedCredit
      IncentivizedCredit previousCredit = getIncentivizedCredit();
      // A new credit is built field by field: each override string wins, else the previous
      // credit's value, else an empty string when there was no credit. The new credit does not
      // carry over an impression id; parseLineItemAndCreatives stamps it after this call.
      mIncentivizedCredit = new IncentivizedCredit(mSlotName,
                                                   adSlotOverridesJson.optString(AdSlotJson.W2E_REWARD_CLAIM,
                                                                                 previousCredit == null ? "" : previousCredit.getRewardClaim()),
                                                   adSlotOverridesJson.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE,
                                                                                 previousCredit == null ? "" : previousCredit.getRewardClaimSignature()),
                                                   adSlotOverridesJson.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD,
                                                                                 previousCredit == null ? "" : previousCredit.getProviderPayload()),
                                                   adSlotOverridesJson.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE,
                                                                                 previousCredit == null ? "" : previousCredit.getProviderPayloadSignature()));
      mIncentivizedActivityId = adSlotOverridesJson.optString(AdSlotJson.W2E_ACTIVITY_ID, getW2EActivityId());
      // IncentivizedReward
      if (adSlotOverridesJson.optJSONArray(AdSlotJson.W2E_REWARD) != null) {
        if (adSlotOverridesJson.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
          JSONObject rewardJson = adSlotOverridesJson.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
          mIncentivizedReward = new IncentivizedReward(rewardJson.optString(IncentivizedRewardJson.TYPE),
                                                       rewardJson.optString(IncentivizedRewardJson.VALUE),
                                                       rewardJson.optString(IncentivizedRewardJson.VALIDITY),
                                                       rewardJson.optString(IncentivizedRewardJson.VALIDITYSIGNATURE));
        }
      }
    }
  }

  /**
   * Returns the first element of the array under nestTag when it is an object, or null for a
   * missing, non-array or empty value.
   */
  private JSONObject getFirstTargetingObject(JSONObject json, String nestTag) {
    JSONObject firstTargetingObj = null;

    JSONArray array = json.optJSONArray(nestTag);
    if (array != null && array.length() > 0) {
      firstTargetingObj = array.optJSONObject(0);
    }

    return firstTargetingObj;
  }

  /**
   * Reads a setting given either nested or flat. With {"providerTimeout":[{"value":3000}]} the
   * first object's value yields 3000. With {"providerTimeout":3000} the key is not an array, so
   * the flat optInt also yields 3000. An absent key yields defaultValue.
   */
  private int optIntFromNestedValue(final JSONObject json, String nesttag, int defaultValue) {
    JSONObject firstTargetingObj = getFirstTargetingObject(json, nesttag);

    if (firstTargetingObj != null && firstTargetingObj.has(AdSlotJson.VALUE)) {
      return firstTargetingObj.optInt(AdSlotJson.VALUE, defaultValue);
    } else {
      return json.optInt(nesttag, defaultValue);
    }
  }

  /**
   * Same lookup as optIntFromNestedValue, but for booleans; a nested object lacking a value key
   * falls back to the flat read of the key.
   */
  private boolean optBooleanFromNestedValue(final JSONObject json, String nesttag, boolean defaultValue) {
    JSONObject firstTargetingObj = getFirstTargetingObject(json, nesttag);

    if (firstTargetingObj != null && firstTargetingObj.has(AdSlotJson.VALUE)) {
      return firstTargetingObj.optBoolean(AdSlotJson.VALUE, defaultValue);
    } else {
      return json.optBoolean(nesttag, defaultValue);
    }
  }

  public String getRequestId() {
    return mRequestId;
  }

  public String getAdSlotName() {
    return mSlotName;
  }

  public int getRotationInterval() {
    return mRotationInterval;
  }

  public int getRotationCap() {
    return mRotationCap;
  }

  public int getInterstitialCloseDelay() {
    return mCloseDelay;
  }

  public int getPrestitialLoadInterval() {
    return mPrestitialLoadInterval;
  }

  public int getLoadTimeout() {
    return mLoadTimeout;
  }

  public AdSlotType getAdSlotType() {
    return mType;
  }

  /**
   * Widens the int id to long.
   */
  public long getLineItemId() {
    return mLineItemId;
  }

  public String getImpressionId() {
    return mImpressionId;
  }

  public long getCreativeId() {
    return mCreativeId;
  }

  public AdCreativeType getAdCreativeType() {
    return mCreativeType;
  }

  // If subtype is available, it should replace the top-level mCreateType
  public AdCreativeType getSubTypeAdCreativeType() {
    for (AdContent element : mAdContents) {
      AdContent.ContentClass cClass = element.getContentClass();

      if (AdContent.ContentClass.CONTENT.equals(cClass)) {
        DAPContentType subType = DAPContentType.getByKey(element.getSubType());
        if (subType != null) {
          switch (subType) {
            case PNG:
            case JPEG:
            case GIF:
              return AdCreativeType.Image;
            case HTML:
              return AdCreativeType.Rich;
            default:
              continue;
          }
        }
      }
    }

    return mCreativeType;
  }

  public String getRedirectURL() {
    return mRedirectURL;
  }

  /**
   * -1 when the creative had no duration.
   */
  public long getDuration() {
    return mDuration;
  }

  public String getProviderId() {
    // Both an empty provider id and a missing one come out as null.
    if (mProviderId != null && mProviderId.length() > 0) {
      return mProviderId;
    } else {
      return null;
    }
  }

  public int getProviderTimeout() {
    return mProviderTimeout;
  }

  public int getPrecacheTTL() {
    return mPrecacheTTL;
  }

  /**
   * Returns the model's own list, so changes a caller makes to it are seen by every later reader
   * of this line item.
   */
  public List<AdContent> getAdContents() {
    return mAdContents;
  }

  public List<String> getTrackingUrls() {
    return mTrackingUrls;
  }

  public boolean hasAdContent() {
    return (getAdContents() != null && getAdContents().size() > 0);
  }

  /**
   * Null when there is no content.
   */
  public AdContent getFirstAdContent() {
    AdContent content = null;

    if (hasAdContent()) {
      content = getAdContents().get(0);
    }

    return content;
  }

  public Expression getClientTargeting() {
    return mClientTargeting;
  }

  public boolean hasClientTargeting() {
    return (getClientTargeting() != null);
  }

  public Map<String, TargetingParamItem> getThirdPartyTargeting() {
    return mThirdPartyTargetingParam;
  }

  public Map<String, TargetingParamItem> getFirstPartyTargeting() {
    return mFirstPartyTargetingParam;
  }

  /**
   * Null when the targeting map is absent or has no entry for this mediation provider.
   */
  private Map<String, String> getCustomTargetingKeyValuePairs(Map<String, TargetingParamItem> targeting,
                                                              String mediationProviderId) {
    if (targeting == null) {
      return null;
    }
    TargetingParamItem customTargetingItem = targeting.get(mediationProviderId);
    return (customTargetingItem == null) ? null : customTargetingItem.getTargetingKeyValuePairs();
  }

  /**
   * Never returns null; it starts from an empty map. First-party pairs go in first, then
   * third-party pairs with putAll, so the third-party value wins on a shared key. For example,
   * first party {k:"a"} and third party {k:"b"} give {k:"b"}.
   */
  public Map<String, String> getTargetingParams(String mediationProviderId) {
    Map<String, String> customTargeting = new HashMap<String, String>();

    // Add first party targeting key-value pairs
    Map<String, String> targeting = getCustomTargetingKeyValuePairs(getFirstPartyTargeting(), mediationProviderId);
    if (targeting != null) {
      customTargeting.putAll(targeting);
    }

    // Add third party targeting key-value pairs
    targeting = getCustomTargetingKeyValuePairs(getThirdPartyTargeting(), mediationProviderId);
    if (targeting != null) {
      customTargeting.putAll(targeting);
    }

    return customTargeting;
  }

  // Incentivization
  public IncentivizedReward getIncentivizedReward() {
    return mIncentivizedReward;
  }

  /**
   * Null when no localization JSON was set or the key is missing; a non-string value comes back in
   * string form.
   */
  public String getWatchToEarnLocalizedValue(final String key) {
    if (mIncentivizedLocalizationJsonObject == null) {
      return null;
    }
    return mIncentivizedLocalizationJsonObject.optString(key, null);
  }

  /**
   * Copies every key of the localization JSON into a map of string values; only called right after
   * the JSON is assigned, so the map mirrors that JSON.
   */
  private Map<String, String> createWatchToEarnLocalizationMap() {
    if (mIncentivizedLocalizationJsonObject == null) {
      return null;
    }
    Map<String, String> localizationMap = new HashMap<String, String>();

    // Make a copy of the localization Json into a map
    Iterator<String> progressiveKeys = mIncentivizedLocalizationJsonObject.keys();
    while (progressiveKeys.hasNext()) {
      String tempKey = progressiveKeys.next();
      localizationMap.put(tempKey, this.getWatchToEarnLocalizedValue(tempKey));
    }

    return localizationMap;
  }

  public Map<String, String> getWatchToEarnLocalizationMap() {
    return mIncentivizedLocalizationMap;
  }

  public JSONObject getWatchToEarnLocalizationMapJson() {
    return mIncentivizedLocalizationJsonObject;
  }

  public IncentivizedCredit getIncentivizedCredit() {
    return mIncentivizedCredit;
  }

  public String getW2EActivityId() {
    return mIncentivizedActivityId;
  }

  /**
   * True if the first creative is marked incentivized or the slot type, after any override, is
   * Rewarded.
   */
  public boolean isIncentivized() {
    return mRewardCreative || mType == AdSlotType.Rewarded;
  }

  public int getToastDuration() {
    return mToastDuration;
  }

  public boolean hasAttemptedLoad() {
    return mHasAttemptedLoad;
  }

  public void onAttemptedLoad() {
    mHasAttemptedLoad = true;
  }

  /**
   * A new request id also becomes the impression id, and the load flag is cleared so the item can
   * be loaded again.
   */
  public void overrideRequestIdAndResetAttemptedLoad(String requestId) {
    mRequestId = requestId;
    //Update this as well since a new requestId means a new impressionId
    mImpressionId = requestId;
    resetAttemptedLoad();
  }

  public void resetAttemptedLoad() {
    mHasAttemptedLoad = false;
  }

  public boolean hasInternalFeaturesAccess() {
    return mInternalFeaturesAccess;
  }

  public boolean isClickThroughEnabled() {
    return mClickThroughEnabled;
  }

  public boolean shouldCloseOnClickthrough() {
    return mCloseAdOnClickthrough;
  }

  public boolean getUseThirdPartyRefreshRate() {
    return mUseThirdPartyRefreshRate;
  }

  public String getIncentivizedCongratsMsg() {
    // Null when no localization map has been built or it has no congrats entry.
    return mIncentivizedLocalizationMap == null ? null : mIncentivizedLocalizationMap.get(W2E_CONGRATS_MESSAGE_KEY);
  }

  public long getImpressionCap() {
    return mImpressionCap;
  }

  public long getEventCap() {
    return mEventCap;
  }

  public long getEventDailyCap() {
    return mEventDailyCap;
  }

  public int getPriority() {
    return mPriority;
  }

  public double getCPM() {
    return mCPM;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }

    LineItem rhs = (LineItem) o;
    if (mCreativeId != rhs.mCreativeId) {
      return false;
    }
    if (mCreativeType != rhs.mCreativeType) {
      return false;
    }
    if (mSlotName == null) {
      if (rhs.mSlotName != null) {
        return false;
      }
    } else if (!mSlotName.equals(rhs.mSlotName)) {
      return false;
    }
    return true;

  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + mCreativeId;
    result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
    result = prime * result + ((mSlotName == null) ? 0 : mSlotName.hashCode());
    return result;
  }

  /**
   * A compile-time constant, so the constructor already sees 5 when the toast duration key is
   * absent, although it is declared last.
   */
  private static final int DEFAULT_TOAST_DURATION = 5;

}
