package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection of third party ad networks item model objects.
 */
public class ThirdPartyTargeting {

  static final String LOG_TAG = ThirdPartyTargeting.class.getSimpleName();

  private Map<String, ThirdPartyTargetingItem> map;

  public ThirdPartyTargeting() {
    map = new HashMap<>();
  }

  /**
   * Add an item with network key.
   *
   * @param key Third Party Network key
   * @param item item object
   */
  public void add(String key, ThirdPartyTargetingItem item) {
    // Adding under an existing key replaces the earlier item.
    map.put(key, item);
  }

  /**
   * Get a known type third party item.
   *
   * @param key Third party network key
   * @param itemType Item type that is supposed by this method, otherwise return null
   * @param <T> Item return type
   * @return Item object or Null
   */
  public <T extends  ThirdPartyTargetingItem> T get(String key, Class<T> itemType) {
    // Returns null both when the key is absent and when the stored item is not an itemType. A type
    // mismatch is logged, not thrown, because Class.cast throws ClassCastException, which is
    // caught here.
    T castedItem = null;

    try {
      ThirdPartyTargetingItem item = map.get(key);
      castedItem = itemType.cast(item);
    } catch (ClassCastException e) {
      AdLog.e(LOG_TAG, e.getMessage());
    }

    return castedItem;
  }

}
