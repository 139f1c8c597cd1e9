/*
 * Builds a ThirdPartyTargeting from a JSON object whose keys name ad networks. Each key is looked
 * up in a map of serializer class names. The named class is loaded and instantiated by reflection,
 * and its fromJSON parses that key's nested object. Keys whose value is not an object, or which
 * have no usable serializer, are logged and skipped.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serializer for {@link ThirdPartyTargeting} model.
 */
public class ThirdPartyTargetingSerializer {
  static final String LOG_TAG = ThirdPartyTargetingSerializer.class.getSimpleName();
  static final String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
  static final String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";
  /**
   * The default maps only the MOPUB mediator key, so any other network key is skipped unless a
   * custom map is supplied.
   */
  private static final Map<String, String> defaultMap = new HashMap<String, String>() {{
    put(MediatorType.MOPUB.toString(), "com.meldelix.sdk.mobileads.mopubintegration.MoPubTargetingItemSerializer");
  }};

  private Map<String, String> mMap;

  public ThirdPartyTargetingSerializer() {
    this(defaultMap);
  }

  /**
   * Constructor with a custom map of network keys to item serializer class names.
   */
  ThirdPartyTargetingSerializer(Map<String, String> map) {
    mMap = map;
  }

  /**
   * Turn a jsonObject into a {@link ThirdPartyTargeting} item
   * @param json any jsonObject
   * @return {@link ThirdPartyTargeting} object
   */
  public ThirdPartyTargeting fromJSON(JSONObject json) {
    // A null input returns null, not an empty ThirdPartyTargeting.
    if (json == null) {
      return null;
    }

    ThirdPartyTargeting targeting = new ThirdPartyTargeting();

    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      String k = it.next();
      // optJSONObject returns null when the value is missing or is not a JSON object, for example
      // a plain string.
      JSONObject value = json.optJSONObject(k);

      if (value == null) {
        AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + k);
        continue;
      }

      ThirdPartyTargetingItem item = getItem(k, value);
      if (item == null) {
        AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + k);
        continue;
      }

      targeting.add(k, item);
    }

    return targeting;
  }

  private ThirdPartyTargetingItem getItem(String key, JSONObject itemJson) {
    // An unmapped key returns null, and fromJSON then logs and skips it.
    String className = mMap.get(key);
    if (className == null) {
      return null;
    }

    Class clazz = ReflectionClass.load(className);
    Object instance = (new ReflectionConstructor(clazz)).invoke();

    // The loaded class must produce a ThirdPartyTargetingItemSerializer instance, or the key is
    // dropped.
    if (instance == null || !(instance instanceof ThirdPartyTargetingItemSerializer)) {
      return null;
    }

    ThirdPartyTargetingItem item = ((ThirdPartyTargetingItemSerializer) instance).fromJSON(itemJson);

    return item;
  }

}
