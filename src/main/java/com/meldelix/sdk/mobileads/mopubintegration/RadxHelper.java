/*
 * Checks whether optional Radx classes are present and enabled, fetches Radx header bids for a
 * MoPub ad object held by an adapter, and reports each outcome to MeldelixAdsTracker, all through
 * reflection so the Radx classes are needed only at run time. isRadxEnabled loads the fetcher
 * class into a static field, and fetchRadxBids relies on that field later, so it must be called
 * first or the fetch returns false. A fetch checks for a Radx config id, records a start time,
 * checks the ad type, then invokes fetchDemand with a client context and a dynamic-proxy callback.
 * When the callback's onComplete fires, the adapter is told to load, and load, loaded or failed
 * events go to the tracker with the elapsed time.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.common.util.Reflection;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeObjectUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

public class RadxHelper {
  /**
   * Holds the raw bid price, which getILRDWinningBidPrice divides by 1000 before reporting.
   */
  protected static final String KW_BID_PRICE_KEY = "price";

  protected static final String KW_AD_FORMAT_SIZE_KEY = "hb_size";
  protected static final String KW_BIDDER_NAME_KEY = "hb_bidder";

  private static final String LOG_TAG = RadxHelper.class.getSimpleName();

  private static final String RADX_CLIENT_CONTEXT_CLASS_NAME =
      "com.meldelix.sdk.mobileads.radx.RadxClientContext";
  private static final String RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME =
      "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPubCallback";
  private static final String RADX_FETCHER_FOR_MOPUB_CLASS_NAME =
      "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPub";
  private static final String RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME = "fetchDemand";
  private static final String RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME = "isEnabled";
  private static final String RADX_CONFIG_DATA_CLASS_NAME =
      "com.meldelix.sdk.mobileads.radx.RadxConfigData";
  private static final String RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME = "getRadxConfigId";
  /**
   * onComplete must carry success, config id, failure cause and impression id, in the order of the
   * handler's index constants.
   */
  private static final int NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE = 4;

  /**
   * Set on every isRadxEnabled call and null until then or when the class cannot be loaded;
   * fetchRadxBidsHelper cannot start a fetch while it is null.
   */
  private static Class radxFetcherForMoPubClass;
  /**
   * A single value shared by all fetches, so each new fetch overwrites it and attempt times are
   * measured from the most recent start.
   */
  private static long bidFetchingStartTime;

  /**
   * Checks if Radx is enabled for MoPub integration.
   *
   * @return Is Radx enabled
   */
  public static boolean isRadxEnabled() {
    try {
      Object obj = invokeIsRadxEnabled();
      // A null result, as when the fetcher class is missing, is passed with false as the default.
      return ZadeObjectUtils.getBoolean(obj, false);
    } catch (Exception e) {
      AdLog.e(LOG_TAG,
          "Failed to perform reflection on " + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + "::" +
              RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME, e);
      return false;
    }
  }

  /**
   * Gets Radx config id for the VIC.
   *
   * @param vic the vic sent with the ad object
   * @return Radx config id for the vic
   */
  public static String getRadxConfigId(String vic) {
    String result = null;

    // A missing config class yields null, which callers treat as "not a Radx ad unit".
    Class<?> radxConfigDataClass = ReflectionClass.load(RADX_CONFIG_DATA_CLASS_NAME);
    if (radxConfigDataClass == null) {
      return result;
    }

    try {
      ReflectionMethod reflectionMethod =
          new ReflectionMethod(radxConfigDataClass, RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, String.class);
      // getRadxConfigId is called statically, hence the null receiver, with the vic as its only
      // argument.
      result = reflectionMethod.invokeString(null, null, vic);
    } catch (NoSuchMethodException e) {
      AdLog.e(LOG_TAG, "Failed to perform reflection on " +
          RADX_CONFIG_DATA_CLASS_NAME + "::" + RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, e);
    }

    return result;
  }

  /**
   * Starts fetching Radx bids for the adapter's ad object.
   *
   * @param context - the view context
   * @param adapter - the ad adapter
   * @return - true if the Radx bid fetch was started
   */
  public static boolean fetchRadxBids(Context context, BaseMoPubCreativeAdapter adapter) {

    // Verify this is a radx ad unit.
    String radxConfigId = getRadxConfigId(adapter.getVic());
    // A null or empty id ends the fetch before the start time is set or any track call is made.
    if (TextUtils.isEmpty(radxConfigId)) {
      AdLog.d(LOG_TAG, "Not a Radx ad unit.");
      return false;
    }

    // Get the zade impression id.
    bidFetchingStartTime = System.currentTimeMillis();
    // The start time is recorded before the ad-type check so a failure track call for an
    // unsupported type still gets an attempt time.
    String zadeImpressionId = adapter.getZadeImpressionId();
    MeldelixAdsTracker.trackRadxLoadBidStarted(radxConfigId, zadeImpressionId);

    // Verify this is a supported ad type.
    Object adObject = adapter.getAdObject();
    if (!isSupportedAdType(adObject)) {
      // Make track call and return false.
      makeFailedTrackCall(adapter, "Failed to fetch bids for unsupported ad type.", null);
      return false;
    }

    return fetchRadxBidsHelper(context, adapter, zadeImpressionId);
  }

  private static Object invokeIsRadxEnabled() throws Exception {
    radxFetcherForMoPubClass = ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CLASS_NAME);
    if (radxFetcherForMoPubClass == null) {
      AdLog.i(LOG_TAG, "Failed to load Radx class:" + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + ".");
      return null;
    }
    // Calls the no-argument static isEnabled on the loaded class, made accessible first.
    return new Reflection.MethodBuilder(null, RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME)
        .setStatic(radxFetcherForMoPubClass)
        .setAccessible()
        .execute();
  }

  private static boolean fetchRadxBidsHelper(Context context, BaseMoPubCreativeAdapter adapter,
      String zadeImpressionId) {
    // This failure is only logged, unlike the later failures, which also send a failed-bid track
    // call.
    if (radxFetcherForMoPubClass == null) {
      AdLog.e(LOG_TAG, "radxFetcherForMoPubClass is null, failed to perform Radx fetch demand.");
      return false;
    }
    Class radxFetcherForMoPubCallbackClass =
        ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME);
    if (radxFetcherForMoPubCallbackClass == null) {
      makeFailedTrackCall(adapter, "Failed to load Radx class:" +
          RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME + ".", null);
      return false;
    }

    try {
      Object radxClientContext = createRadxClientContext(context, zadeImpressionId);
      // Each method called on the Radx callback interface is routed to the handler, which holds
      // this adapter.
      Object callback = Proxy.newProxyInstance(
          radxFetcherForMoPubCallbackClass.getClassLoader(),
          new Class[]{radxFetcherForMoPubCallbackClass},
          new RadxFetcherForMoPubCallbackInvocationHandler(adapter));
      // The fetcher is built with the (Context, String) constructor, passing the adapter's vic.
      Object fetcher = radxFetcherForMoPubClass.getConstructor(Context.class, String.class)
          .newInstance(context, adapter.getVic());
      // fetchDemand takes the ad object and client context as plain Objects; the context may be
      // null when there is no API token.
      Method fetchDemandMethod = radxFetcherForMoPubClass
          .getMethod(RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME,
              Object.class,
              Object.class,
              radxFetcherForMoPubCallbackClass);
      // A true result means the fetch started; the bid outcome arrives later through the proxy
      // callback.
      fetchDemandMethod.invoke(fetcher, adapter.getAdObject(), radxClientContext, callback);
    } catch (Exception e) {
      makeFailedTrackCall(adapter, "Failed to perform Radx fetch demand.", e);
      return false;
    }

    return true;
  }

  /**
   * Returns true if the ad object is of a type Radx supports.
   *
   * @return - true if Radx supports ad type
   */
  private static boolean isSupportedAdType(Object adObject) {
    return (adObject instanceof MoPubView || adObject instanceof MoPubInterstitial
        || adObject instanceof Map);
  }

  /**
   * Makes tracking call indicating Radx bidding has failed.
   *
   * @param adapter      the ad adapter
   * @param errorMessage the error message
   */
  private static void makeFailedTrackCall(BaseMoPubCreativeAdapter adapter,
      String errorMessage, Exception e) {
    AdLog.e(LOG_TAG, errorMessage, e);
    // Failure calls made here carry no config id or impression id.
    makeTrackCall(adapter, false, null, errorMessage, null);
  }

  /**
   * Make the Radx track calls.
   *
   * @param adapter  the ad adapter
   * @param success  was there a successful bid
   * @param radxConfigId the radx config id
   * @param failureCause the failure cause
   */
  private static void makeTrackCall(BaseMoPubCreativeAdapter adapter, boolean success,
      String radxConfigId, String failureCause, String impressionId) {
    long currentTime = System.currentTimeMillis();
    // Elapsed milliseconds since the last fetchRadxBids passed its config id check.
    long attemptTime = currentTime - bidFetchingStartTime;
    // The adapter chooses which keywords map to return based on the success flag.
    Map<String, String> keywordsMap = adapter.getKeywordsMap(success);
    String adFormatSize = null;
    if (keywordsMap != null) {
      adFormatSize = keywordsMap.get(KW_AD_FORMAT_SIZE_KEY);
    }
    String zadeImpressionId = adapter.getZadeImpressionId();
    // A load-bid event is sent for every outcome, then exactly one loaded or failed event follows.
    MeldelixAdsTracker.trackRadxLoadBid(radxConfigId, adFormatSize, zadeImpressionId, impressionId);
    if (success) {
      String formattedBidPrice, bidderName;
      formattedBidPrice = bidderName = null;
      if (keywordsMap != null) {
        // For example, a "price" of "5273.3" is reported as "5.2733".
        formattedBidPrice = getILRDWinningBidPrice(keywordsMap.get(KW_BID_PRICE_KEY));
        bidderName = keywordsMap.get(KW_BIDDER_NAME_KEY);
      }
      MeldelixAdsTracker.trackRadxLoadedBid(formattedBidPrice, adFormatSize, zadeImpressionId,
          impressionId, attemptTime, bidderName);
    } else {
      MeldelixAdsTracker.trackRadxFailedLoadBid(radxConfigId, adFormatSize, zadeImpressionId, impressionId,
          attemptTime, failureCause);
    }
  }

  /**
   * @param bidPriceAsString the raw bid price; it is divided by 1000.
   * @return the formatted bid price as a string with 4 decimal, eg "5.2733"
   */
  protected static String getILRDWinningBidPrice(String bidPriceAsString) {
    // Null or empty input gives 0 and so "0.0000"; "5273.3" becomes 5.2733. Non-numeric text makes
    // Float.parseFloat throw NumberFormatException.
    float noCentsPrice =
        (bidPriceAsString != null && !bidPriceAsString.isEmpty()) ?
            Float.parseFloat(bidPriceAsString) / 1000 : 0;
    // Locale.US keeps a dot as the decimal separator whatever the device locale is.
    return String.format(Locale.US, "%.04f", noCentsPrice);
  }

  static Object createRadxClientContext(Context context, String zadeImpressionId) throws Exception {
    Object result = null;

    ApiToken apiToken = ZapAnonymousAuthorization.getApiToken();
    // Without an API token no context is built, and the fetch proceeds with a null context.
    if (apiToken == null) {
      return result;
    }

    String playerId = ZapAnonymousAuthorization.getPlayerId(context);
    Class<?> radxClientContextClass = ReflectionClass.load(RADX_CLIENT_CONTEXT_CLASS_NAME);
    // The constructor takes, in order, the snid as an Integer, app id, auth token, player id and
    // zade impression id.
    result = radxClientContextClass.getConstructor(Integer.class, String.class, String.class,
        String.class, String.class).newInstance(apiToken.getSnid(),
        apiToken.getAppId(),
        apiToken.getAuthToken(),
        playerId,
        zadeImpressionId);

    return  result;
  }

  /**
   * Maps calls on the Radx callback proxy to adapter loading and tracking.
   */
  static class RadxFetcherForMoPubCallbackInvocationHandler implements InvocationHandler {
    private static final int SUCCESS_INDEX = 0;
    private static final int RADX_CONFIG_ID_INDEX = 1;
    private static final int FAILURE_CAUSE_INDEX = 2;
    private static final int PREBID_IMPRESSION_ID_INDEX = 3;

    private BaseMoPubCreativeAdapter adapter;

    public RadxFetcherForMoPubCallbackInvocationHandler(BaseMoPubCreativeAdapter baseAdapter) {
      adapter = baseAdapter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String methodName = method.getName();
      boolean success = false;
      String radxConfigId = null;
      String failureCause = null;
      String impressionId = null;

      // Any other method name or argument count counts as a failure, but it is still tracked.
      if (methodName.equals("onComplete") && args.length == NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE) {
        success = ZadeObjectUtils.getBoolean(args[SUCCESS_INDEX], false);
        radxConfigId = ZadeObjectUtils.getString(args[RADX_CONFIG_ID_INDEX], null);
        failureCause = ZadeObjectUtils.getString(args[FAILURE_CAUSE_INDEX], null);
        impressionId = ZadeObjectUtils.getString(args[PREBID_IMPRESSION_ID_INDEX], null);
        // The adapter is told the outcome before the track calls go out.
        adapter.loadAdForRadx(success);
      } else {
        failureCause = "onComplete method not found or args.length != 4";
        AdLog.e(LOG_TAG, "onComplete method not found or args.length != 4");
      }

      // Runs for every method invoked on the proxy, including Object methods such as hashCode,
      // each producing track calls.
      makeTrackCall(adapter, success, radxConfigId, failureCause, impressionId);

      return null;
    }
  }
}
