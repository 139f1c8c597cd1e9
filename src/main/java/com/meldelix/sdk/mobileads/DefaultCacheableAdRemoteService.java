/*
 * Lets a single-slot selectAds() call be answered from a cached, single-use, time-limited slot
 * result, while a separate request refills that cache for the next call. selectAds() tries the
 * cache first and falls back to the parent's network path on a miss, then calls
 * performSelectAdsCacheRequestIfNecessary to start a refill through selectAdsInternal. The refill
 * listener runs the eligibility checks and stores the accepted slot result in mSelectAdsCache.
 * mSelectAdsCacheRequestsInitialAttemptTime marks slots whose refill is in flight, so each slot
 * has at most one refill at a time; both completion paths clear that mark and report timings.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclass of {@link DefaultAdRemoteService}
 * that directly communicates with ad engine with an additional feature of selectAds() cache 
 *
 * In addition to DefaultAdRemoteService, this implementation tries to provide
 * better performance by caching selectAds() result. 
 * When it receives a selectAds() call, 
 * it immediately returns the cache data if enabled and available, 
 * and then also runs the actual selectAds() call anyway for the next use.
 * The currently-available limitation is that it is only available 
 * if the call requests only one slotName.
 * 
 * Conditions to cache a selectAds() result are:
 * 1. A cached result is used one time only
 * 2. There must be ads in the selectAds response
 * 3. selectAds cache must be enabled in a config
 * 4. The response must be only for one Line Item
 * 5. The response must be third-party
 * 6. It must not have any impression caps as event cap, event daily cap, and impression cap
 */
public class DefaultCacheableAdRemoteService extends DefaultAdRemoteService {
	
	/**
	 * Cause strings passed to the report service when a refill ends: CACHED when the result was
	 * stored, otherwise the check that rejected it.
	 */
	public static final String SELECT_CACHE_COMPLETED_RESULT_CACHED = "CACHED";
	public static final String SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND = "RESULT_NOT_FOUND";
	public static final String SELECT_CACHE_COMPLETED_NO_RESULT = "NO_RESULT";
	public static final String SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM = "MORE_THAN_ONE_LINE_ITEM";
	public static final String SELECT_CACHE_COMPLETED_NON_THIRD_PARTY = "NON_THIRD_PARTY";
	public static final String SELECT_CACHE_COMPLETED_HAS_IMPRESSION_CAP = "HAS_IMPRESSION_CAP";
	
	private static final String LOG_TAG = DefaultCacheableAdRemoteService.class.getSimpleName();

	/**
	 * Entries are taken out with remove() when read, so each cached result can answer at most one
	 * call.
	 */
	protected final Map<String, SelectAdsResultCache> mSelectAdsCache = new ConcurrentHashMap<String, SelectAdsResultCache>(); // <slotName, result>
	/**
	 * Slot name mapped to the time its first refill attempt started. A present key blocks another
	 * refill for that slot, and the value gives the total duration across retries in the
	 * completion reports.
	 */
	protected final Map<String, Long> mSelectAdsCacheRequestsInitialAttemptTime = new ConcurrentHashMap<String, Long>();
	
	public DefaultCacheableAdRemoteService(AuthProvider authProvider, AdConfiguration configuration, int clientId,
			AdTargetingParameters activeParams, final String adEngineUrlOverride) {
		super(authProvider, configuration, clientId, activeParams, adEngineUrlOverride);
	}
	
	@Override
	public void selectAds(final List<String> slotNames,
			final String requestId,
			final AdTargetingParameters targetingParamOverrides,
			final int maxLineItems,
			final SelectAdsListener listener) {
		
		// A null or empty list returns without calling the listener at all.
		if (slotNames == null || slotNames.size() == 0) {
			AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
			return;
		}

		// With the cache disabled this behaves exactly like the parent, and no refill is started.
		if (mConfiguration.isSelectAdsCacheEnabled() == false) {
			super.selectAds(slotNames, requestId, targetingParamOverrides, maxLineItems, listener);
			return;
		}
		
		// A hit answers the listener and skips the network call; a miss goes to the parent. In
		// both cases a refill is then attempted, so a consumed entry is replaced for the next
		// call.
		if (handleSelectAdsCacheCheck(slotNames, requestId, targetingParamOverrides, listener) == false) {
			super.selectAds(slotNames, requestId, targetingParamOverrides, maxLineItems, listener);
		}
		performSelectAdsCacheRequestIfNecessary(slotNames, requestId, targetingParamOverrides, maxLineItems);
	}

	protected boolean handleSelectAdsCacheCheck(final List<String> slotNames, final String requestId,
			final AdTargetingParameters targetingParamOverrides, SelectAdsListener listener) {
		
		// Multi-slot requests never use the cache and go straight to the parent.
		if (slotNames.size() != 1) {
			return false;
		}
		String slotName = slotNames.get(0);

		// The entry is removed even when it has expired, so a stale result can never be served
		// later. The TTL is multiplied by 1000 to compare it with milliseconds: with a TTL of 300,
		// an entry fetched 299,000 ms ago is served, but one fetched 301,000 ms ago falls through
		// to the network.
		SelectAdsResultCache cache = mSelectAdsCache.remove(slotName);
		if (cache != null && ((System.currentTimeMillis() - cache.getFetchedTime()) <= (mConfiguration.getSelectAdsCacheTTL()*1000L))) {
			// With a null listener the hit still counts: the entry is consumed and success is
			// reported.
			if (listener != null) {
				AdSlotResult adSlotResult = cache.getAdSlotResult();
				// The result was stored with an empty requestId; the caller's id is stamped on
				// here, before it is handed out.
				adSlotResult.overrideRequestIdAndResetLineItems(requestId);

				List<AdSlotResult> list = new ArrayList<AdSlotResult>();
				list.add(adSlotResult);
				listener.onSelectAdsComplete(requestId, list);
			}
		} else {
			return false;
		}

		long cacheAgeMs = System.currentTimeMillis() - cache.getFetchedTime();
		AdLog.d(LOG_TAG, "selectAds succeeded with cache result for requestId: " + requestId
				+ " targetingParamOverrides: " + targetingParamOverrides + " and slotNames: " + Arrays.toString(slotNames.toArray()));
		// The timing arguments are zero because no network call was made; the cache age is
		// reported in their place.
		reportSelectAdsSuccess(slotNames, requestId, 0, 0, 0, 0, cacheAgeMs);
		return true;
	}

	protected void performSelectAdsCacheRequestIfNecessary(final List<String> slotNames, final String requestId,
			final AdTargetingParameters targetingParamOverrides, int maxLineItems) {

		// When there is no network or no user session, no marker is recorded, so the next
		// selectAds() call can try the refill again.
		if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) return;
		if (mAuthProvider.getUserSession() == null) return; // Don't request when not authenticated

		if (slotNames.size() != 1) {
			return;
		}
		String slotName = slotNames.get(0);

		// Blacklisted slots never get a refill, so their cache stays empty and they always use the
		// network path.
		List<String> blacklist = mConfiguration.getSelectAdsCacheBlacklist();
		if (blacklist != null && blacklist.contains(slotName)) {
			return;
		}

		// Checking and inserting under one lock keeps two calls for the same slot from both
		// starting a refill. The marker is cleared only in onSelectAdsCacheRequestCompleted or
		// onSelectAdsCacheRequestFailed.
		synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
			if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
				return;
			} else {
				mSelectAdsCacheRequestsInitialAttemptTime.put(slotName, System.currentTimeMillis());
			}
		}

		if (this.mReportService != null) {
			this.mReportService.reportSelectAdsCacheRequest(slotNames.get(0), requestId);
		}
		
		// The refill uses its own connection timeout, configured in seconds and converted to
		// milliseconds as an int, and starts at retry 0 with the configured retry maximum.
		selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxLineItems,
				(int) (mConfiguration.getSelectAdsCacheConnectionTimeout() * 1000L), // overwriting connectionTimeout
				true,
				0, mConfiguration.getSelectAdsRetryMax(),
				new SelectAdsInternalListener() {
			
			@Override
			public void onSuccess(SelectAdsResult result, List<String> slotNames, 
					String requestId, AdTargetingParameters targetingParamOverrides,
					long callMs, long authMs, long requestStartTimeMs,
					long prepareSelectAdsTime, int currentRetries) {
				
				long requestDurationMs = System.currentTimeMillis() - requestStartTimeMs;
				String slotName = slotNames.get(0);
				Map<String, AdSlotResult> ads = result.getAds();

				// The checks below run in order. The first one that fails reports its cause and
				// leaves the cache unchanged.
				if (ads == null || ads.size() == 0) {
					onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_NO_RESULT);
					return;
				}

				AdSlotResult result2 = ads.get(slotName);
				if (result2 == null) { // result not found
					onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND);
					return;
				}

				// A null list, an empty list and a list of two or more line items are all reported
				// as MORE_THAN_ONE_LINE_ITEM.
				if (result2.ads == null || result2.ads.size() != 1) {
					onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM);
					return;
				}

				LineItem lineItem = result2.ads.get(0);
				if (lineItem.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
					onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_NON_THIRD_PARTY);
					return;
				}

				// A cap value above zero on any of the three caps rejects the result; zero or less
				// counts as no cap.
				if (lineItem.getImpressionCap() > 0 || lineItem.getEventCap() > 0 || lineItem.getEventDailyCap() > 0) {
					onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_HAS_IMPRESSION_CAP);
					return;
				}

				// The result is stored with an empty requestId and the fetch time taken now, so
				// the TTL counts from when the response arrived.
				result2.overrideRequestIdAndResetLineItems("");
				mSelectAdsCache.put(slotName, new SelectAdsResultCache(System.currentTimeMillis(), result2));

				onSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs, currentRetries, SELECT_CACHE_COMPLETED_RESULT_CACHED);
			}

			@Override
			public void onFailure(SelectAdsResult result, List<String> slotNames, String requestId,
					AdTargetingParameters targetingParamOverrides,
					long callMs, long authMs, long requestStartTimeMs,
					long prepareSelectAdsTime, int currentRetries,
					AdEvent.FailedSelectAdsCause failureCause) {
				
				long requestDurationMs = System.currentTimeMillis() - requestStartTimeMs;
				// A failed refill leaves mSelectAdsCache untouched and only clears the in-flight
				// marker and reports the failure.
				onSelectAdsCacheRequestFailed(slotNames.get(0), requestId, requestDurationMs, currentRetries, failureCause.causeString);
			}
		});
	}
	
	protected void onSelectAdsCacheRequestCompleted (String slotName, String requestId, long requestDurationMs, 
			int currentRetries, String cause) {
		
		// Removing the marker lets the next selectAds() call for this slot start a new refill.
		long initialAttemptKickedOffTime = 0;
		synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
			if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
				initialAttemptKickedOffTime = mSelectAdsCacheRequestsInitialAttemptTime.remove(slotName);
			}
		}
		
		if (this.mReportService != null) {
			long totalDurationMs = System.currentTimeMillis() - initialAttemptKickedOffTime;
			this.mReportService.reportSelectAdsCacheRequestCompleted(slotName, requestId, requestDurationMs,
					totalDurationMs, currentRetries, cause);
		}
	}
	
	/**
	 * Same bookkeeping as onSelectAdsCacheRequestCompleted, but it reports through the failure
	 * event.
	 */
	protected void onSelectAdsCacheRequestFailed (String slotName, String requestId, long requestDurationMs, 
			int currentRetries, String cause) {
		
		long initialAttemptKickedOffTime = 0;
		synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
			if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
				initialAttemptKickedOffTime = mSelectAdsCacheRequestsInitialAttemptTime.remove(slotName);
			}
		}
		
		if (this.mReportService != null) {
			long totalDurationMs = System.currentTimeMillis() - initialAttemptKickedOffTime;
			this.mReportService.reportSelectAdsCacheRequestFailed(slotName, requestId, requestDurationMs,
					totalDurationMs, currentRetries, cause);
		}
	}

	// Structures
	
	protected static class SelectAdsResultCache {
		/**
		 * Wall-clock milliseconds when the result was stored; handleSelectAdsCacheCheck compares
		 * the current time against it using the TTL.
		 */
		private long mFetchedTime;
		private AdSlotResult mResult;
		
		public SelectAdsResultCache(long fetchedTime, AdSlotResult result) {
			this.mFetchedTime = fetchedTime;
			this.mResult = result;
		}
		
		public long getFetchedTime() {
			return mFetchedTime;
		}
		
		public AdSlotResult getAdSlotResult() {
			return mResult;
		}
	}
}
