package com.meldelix.sdk.mobileads.config;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Model object for holding the context of the Nimbus AdLoader.
 */
public class NimbusContext {

  private static final String mLOG_TAG = NimbusContext.class.getSimpleName();

  /**
   * Plain mutable fields with no validation; each string stays null unless a constructor argument
   * or setter supplies it.
   */
  private String mPublisher;
  private String mApiKey;
  private String mName;
  private String mDomain;
  private String mBundle;
  private String mStoreUrl;
  /**
   * Defaults to 100 ms. Only the nine-argument constructor or the setter changes it.
   */
  private int mCloseButtonDelayInMs = 100;
  private String mBannerPlacementId;
  private String mInterstitialPlacementId;

  public NimbusContext() { }

  /**
   * @param publisher Standard mopub publisher id.
   * @param apiKey nimbus secret api key.
   * @param name Name of the application.
   * @param domain Domain of the application.
   * @param bundle Bundle ID of the application.
   * @param storeUrl Full application store URL.
   * @param bannerPlacementId Nimbus banner ad placement id.
   * @param interstitialPlacementId Nimbus interstitial ad placement id.
   */
  public NimbusContext(String publisher, String apiKey, String name, String domain,
                       String bundle, String storeUrl, String bannerPlacementId, String interstitialPlacementId) {
    mPublisher = publisher;
    mApiKey = apiKey;
    mName = name;
    mDomain = domain;
    mBundle = bundle;
    mStoreUrl = storeUrl;
    mBannerPlacementId = bannerPlacementId;
    mInterstitialPlacementId = interstitialPlacementId;
  }

  /**
   * @param publisher Standard mopub publisher id.
   * @param apiKey nimbus secret api key.
   * @param name Name of the application.
   * @param domain Domain of the application.
   * @param bundle Bundle ID of the application.
   * @param storeUrl Full application store URL.
   * @param bannerPlacementId Nimbus banner ad placement id.
   * @param interstitialPlacementId Nimbus interstitial ad placement id.
   * @param closeButtonDelayInMs Time (in milliseconds) before the interstitial close button will expose.
   */
  public NimbusContext(String publisher, String apiKey, String name, String domain,
      String bundle, String storeUrl, String bannerPlacementId, String interstitialPlacementId,
      int closeButtonDelayInMs) {

    // Shared fields are set by the eight-argument constructor first, then the default delay is
    // overridden.
    this(publisher, apiKey, name, domain, bundle, storeUrl, bannerPlacementId, interstitialPlacementId);

    mCloseButtonDelayInMs = closeButtonDelayInMs;
  }

  public String getPublisher() { return mPublisher; }

  public void setPublisher(String publisher) { mPublisher = publisher; }

  public String getApiKey() {
    return mApiKey;
  }

  public void setApiKey(String apiKey) {
    mApiKey = apiKey;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getDomain() {
    return mDomain;
  }

  public void setDomain(String domain) {
    mDomain = domain;
  }

  public String getBundle() {
    return mBundle;
  }

  public void setBundle(String bundle) {
    mBundle = bundle;
  }

  public String getStoreUrl() {
    return mStoreUrl;
  }

  public void setStoreUrl(String storeUrl) {
    mStoreUrl = storeUrl;
  }

  public int getCloseButtonDelayInMs() {
    return mCloseButtonDelayInMs;
  }

  public void setCloseButtonDelayInMs(int closeButtonDelayInMs) {
    mCloseButtonDelayInMs = closeButtonDelayInMs;
  }

  public String getBannerPlacementId() {
    return mBannerPlacementId;
  }

  public void setBannerPlacementId(String bannerPlacementId) {
    mBannerPlacementId = bannerPlacementId;
  }

  public String getInterstitialPlacementId() {
    return mInterstitialPlacementId;
  }

  public void setInterstitialPlacementId(String interstitialPlacementId) {
    mInterstitialPlacementId = interstitialPlacementId;
  }

  /* Public Methods */

  public String toJsonString() {
    // Writes every field under a key named after it. JSONObject.put with a null value removes the
    // key, so unset fields are absent rather than null. Returns null if building fails, after
    // logging the message.
    JSONObject json = null;
    String jsonString = null;

    try {
      json = new JSONObject();
      json.put("publisher", mPublisher);
      json.put("apiKey", mApiKey);
      json.put("name", mName);
      json.put("domain", mDomain);
      json.put("bundle", mBundle);
      json.put("storeUrl", mStoreUrl);
      // Written as a JSON number, not a string.
      json.put("closeButtonDelayInMs", mCloseButtonDelayInMs);
      json.put("bannerPlacementId", mBannerPlacementId);
      json.put("interstitialPlacementId", mInterstitialPlacementId);

      jsonString = json.toString();
    } catch (Exception e) {
      AdLog.d(mLOG_TAG, e.getMessage());
    }

    return jsonString;
  }

  @Override
  public String toString() {
    return "publisher: " + mPublisher +
            "apiKey: " + mApiKey +
            "name: " + mName +
            "domain: " + mDomain +
            "storeUrl: " + mStoreUrl +
            "closeButtonDelayInMs: " + mCloseButtonDelayInMs +
            "bannerPlacementId: " + mBannerPlacementId +
            "interstitialPlacementId: " + mInterstitialPlacementId;
  }

}
