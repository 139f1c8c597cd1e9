/*
 * Builds analytics events for the ad lifecycle. getEventParameters flattens a line item, or a slot
 * result that wraps one, into a JSON object of identifying fields. Each static factory method
 * wraps such a base object in an AdEvent named by an Event constant, then adds that event's own
 * measurements under EventKey names. The unfulfilled factory is the only one that takes no base
 * object. The class holds no state and cannot be instantiated.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

public class AdEventFactory {

	/**
	 * Event names that the factories pass as the first argument to AdEvent. The string values mix
	 * snake_case and camelCase spellings, so any consumer must match each value exactly, not the
	 * constant name.
	 */
	public interface Event {
		final public static String ActivityStarted = "activity_started";
		final public static String ActivityClientComplete = "activity_client_complete";
		final public static String ActivityStopTime = "activity_stop_time";
		final public static String ActivityCancelDialog = "activity_cancel_dialog";
		final public static String ActivityDropoffTime = "activity_dropoff_time";
		final public static String SurfaceClick = "surface_click";
		final public static String Surfaced = "surfaced";
		final public static String PromptAccept = "prompt_accept";
		final public static String Prompted = "prompted";
		final public static String DismissedAd = "dismissedAd";
		final public static String DisplayedAd = "displayedAd";
		final public static String FailedAd = "failedAd";
		final public static String DiscardedAd = "discardedAd";
		final public static String LoadedAd = "loadedAd";
		final public static String FailedLoadAd = "failedLoadAd";
		final public static String Click = "click";
		final public static String Impression = "impression";
		final public static String Unfulfilled = "unfulfilled";
	}

	/**
	 * Parameter keys shared by getEventParameters and the factory methods. A base field and a
	 * per-event field that use the same constant name the same JSON entry.
	 */
	public interface EventKey {
		public final static String Confirmed = "confirmed";
		public final static String Duration = "duration";
		public final static String ActivityId = "activityId";
		public final static String NetworkId = "networkId";
		public final static String URL = "url";
		public final static String CachedMs = "cachedMs";
		public final static String AttemptMs = "attemptMs";
		public final static String RotationCount = "rotationCount";
		public final static String Cause = "cause";
		public final static String Message = "message";
		public final static String DisplayMs = "displayMs";
		public final static String LoadMs = "loadMs";
		public final static String LoadCreativeMs = "loadCreativeMs";
		public final static String CreativesAttempted = "creativesAttempted";
		public final static String RequestId = "requestId";
		public final static String AdSlotName = "adSlotName";
		public final static String ImpressionId = "impressionId";
		public final static String LineItemId = "lineItemId";
		public final static String CreativeId = "creativeId";
		public final static String CreativeType = "creativeType";
		public final static String AdSlotType = "adSlotType";
		public final static String ProviderId = "providerId";
		public final static String DisplayState = "displayState";
		public final static String IsPrecache = "isPrecache";
		public final static String UnfulfilledCause = "unfulfilledCause";

	}

	/**
	 * Throwing rather than leaving the body empty means construction fails even through
	 * reflection. The class is only a holder of static methods and constants.
	 */
	private AdEventFactory() {
		throw new UnsupportedOperationException("AdEventFactory cannot be instantiated");
	}

	/**
	 * Returns an empty object for a null result. Otherwise it starts from the line item's
	 * parameters, which are themselves empty when adResult.ad is null. It then writes the result's
	 * own slot name and request id after the copy, so when both carry one, the result's value is
	 * the one put last.
	 */
	public static JSONObject getEventParameters(AdSlotResult adResult) {
		JSONObjectBuilder result = new JSONObjectBuilder();
		if (adResult == null) {
			return result.getJSONObject();
		}
		result.copyFrom(getEventParameters(adResult.ad));
		if (adResult.adSlotName != null) {
			result.put(EventKey.AdSlotName, adResult.adSlotName);
		}
		if (adResult.requestId != null) {
			result.put(EventKey.RequestId, adResult.requestId);
		}
		return result.getJSONObject();
	}

	/**
	 * Adds only fields that carry a value. Null references are skipped and numeric ids of 0 count
	 * as absent, so a line item with creativeId 0 yields no creativeId key. Creative type and slot
	 * type are written as their getKey() strings.
	 */
	public static JSONObject getEventParameters(LineItem ad) {
		JSONObjectBuilder result = new JSONObjectBuilder();
		if (ad == null) {
			return result.getJSONObject();
		}
		if (ad.getAdSlotName() != null) {
			result.put(EventKey.AdSlotName, ad.getAdSlotName());
		}
		if (ad.getImpressionId() != null) {
			result.put(EventKey.ImpressionId, ad.getImpressionId());
		}
		if (ad.getRequestId() != null) {
			result.put(EventKey.RequestId, ad.getRequestId());
		}
		// The provider id is written twice: here under networkId, and again below under
		// providerId. A consumer reading either key sees the same value.
		if (ad.getProviderId() != null) {
			result.put(EventKey.NetworkId, ad.getProviderId());
		}
		if (ad.getW2EActivityId() != null) {
			result.put(EventKey.ActivityId, ad.getW2EActivityId());
		}
		if (ad.getCreativeId() != 0) {
			result.put(EventKey.CreativeId, ad.getCreativeId());
		}
		if (ad.getAdCreativeType() != null) {
			result.put(EventKey.CreativeType, ad.getAdCreativeType().getKey());
		}
		if (ad.getLineItemId() != 0) {
			result.put(EventKey.LineItemId, ad.getLineItemId());
		}
		if (ad.getAdSlotType() != null) {
			result.put(EventKey.AdSlotType, ad.getAdSlotType().getKey());
		}
		if (ad.getProviderId() != null) {
			result.put(EventKey.ProviderId, ad.getProviderId());
		}

		return result.getJSONObject();
	}

	/**
	 * Adds nothing beyond the base parameters. prompted, promptAccept, surfaced, surfaceClick,
	 * activityStarted and activityClientComplete have the same shape.
	 */
	public static AdEvent impression(JSONObject baseEventParameters) {
		return new AdEvent(Event.Impression, baseEventParameters);
	}

	/**
	 * Unlike every other factory, this one takes no base parameters. The event is built from
	 * scratch with only the slot name, impression id and unfulfilled cause.
	 */
	public static AdEvent unfulfilled(String adSlotName, String impressionId, String unfulfilledCause) {
		AdEvent event = new AdEvent(Event.Unfulfilled);
		event.set(EventKey.AdSlotName, adSlotName);
		event.set(EventKey.ImpressionId, impressionId);
		event.set(EventKey.UnfulfilledCause, unfulfilledCause);
		return event;
	}

	public static AdEvent click(JSONObject baseEventParameters, String url) {
		AdEvent event = new AdEvent(Event.Click, baseEventParameters);
		event.set(EventKey.URL, url);
		return event;
	}

	/**
	 * cause must be non-null, because its causeString is read directly and a null cause throws
	 * NullPointerException. isDisplaying is turned into the displayState string: true gives
	 * "waiting" and false gives "idle".
	 */
	public static AdEvent failedLoadAd(JSONObject baseEventParameters, boolean isPrecache, boolean isDisplaying, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long creativesAttempted) {
		AdEvent event = new AdEvent(Event.FailedLoadAd, baseEventParameters);
		event.set(EventKey.IsPrecache, isPrecache);
		event.set(EventKey.DisplayState, isDisplaying ? "waiting" : "idle");
		event.set(EventKey.LoadMs, loadMs);
		event.set(EventKey.Cause, cause.causeString);
		event.set(EventKey.Message, message);
		event.set(EventKey.CreativesAttempted, creativesAttempted);
		return event;
	}

	/**
	 * Uses the same displayState mapping as failedLoadAd. loadCreativeMs is stored beside loadMs
	 * as a separate field, and no cause or message is set.
	 */
	public static AdEvent loadedAd(JSONObject baseEventParameters, boolean isPrecache, boolean isDisplaying, long loadMs, long loadCreativeMs, long creativesAttempted) {
		AdEvent event = new AdEvent(Event.LoadedAd, baseEventParameters);
		event.set(EventKey.IsPrecache, isPrecache);
		event.set(EventKey.DisplayState, isDisplaying ? "waiting" : "idle");
		event.set(EventKey.LoadMs, loadMs);
		event.set(EventKey.LoadCreativeMs, loadCreativeMs);
		event.set(EventKey.CreativesAttempted, creativesAttempted);
		return event;
	}

	/**
	 * Records cachedMs together with the discard cause's string. As in failedLoadAd, a null cause
	 * throws when causeString is read.
	 */
	public static AdEvent discardedAd(JSONObject baseEventParameters, long cachedMs, AdEvent.DiscardCause cause) {
		AdEvent event = new AdEvent(Event.DiscardedAd, baseEventParameters);
		event.set(EventKey.CachedMs, cachedMs);
		event.set(EventKey.Cause, cause.causeString);
		return event;
	}

	/**
	 * Shares the attemptMs and rotationCount keys with displayedAd, so failed and displayed events
	 * carry these two fields under the same names. cause is dereferenced and must be non-null.
	 */
	public static AdEvent failedAd(JSONObject baseEventParameters, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message) {
		AdEvent event = new AdEvent(Event.FailedAd, baseEventParameters);
		event.set(EventKey.AttemptMs, attemptMs);
		event.set(EventKey.RotationCount, rotationCount);
		event.set(EventKey.Cause, cause.causeString);
		event.set(EventKey.Message, message);
		return event;
	}

	public static AdEvent displayedAd(JSONObject baseEventParameters, long attemptMs, int rotationCount) {
		AdEvent event = new AdEvent(Event.DisplayedAd, baseEventParameters);
		event.set(EventKey.AttemptMs, attemptMs);
		event.set(EventKey.RotationCount, rotationCount);
		return event;
	}

	public static AdEvent dismissedAd(JSONObject baseEventParameters, long displayMs) {
		AdEvent event = new AdEvent(Event.DismissedAd, baseEventParameters);
		event.set(EventKey.DisplayMs, displayMs);
		return event;
	}

	public static AdEvent prompted(JSONObject baseEventParameters) {
		return new AdEvent(Event.Prompted, baseEventParameters);
	}

	public static AdEvent promptAccept(JSONObject baseEventParameters) {
		return new AdEvent(Event.PromptAccept, baseEventParameters);
	}

	public static AdEvent surfaced(JSONObject baseEventParameters) {
		return new AdEvent(Event.Surfaced, baseEventParameters);
	}

	public static AdEvent surfaceClick(JSONObject baseEventParameters) {
		return new AdEvent(Event.SurfaceClick, baseEventParameters);
	}

	/**
	 * Stores its value under the same Duration key that the cancel-dialog and stop-time events
	 * use.
	 */
	public static AdEvent activityDropoffTime(JSONObject baseEventParameters, long duration) {
		AdEvent event = new AdEvent(Event.ActivityDropoffTime, baseEventParameters);
		event.set(EventKey.Duration, duration);
		return event;
	}

	public static AdEvent activityStarted(JSONObject baseEventParameters) {
		return new AdEvent(Event.ActivityStarted, baseEventParameters);
	}

	/**
	 * confirmed is stored as a long 1 or 0 rather than as a boolean. The cast on the 1 makes the
	 * conditional long-typed, so true becomes 1L and false becomes 0L.
	 */
	public static AdEvent activityCancelDialog(JSONObject baseEventParameters, long durationSec, boolean confirmed) {
		AdEvent event = new AdEvent(Event.ActivityCancelDialog, baseEventParameters);
		event.set(EventKey.Duration, durationSec);
		event.set(EventKey.Confirmed, confirmed ? (long) 1 : 0);
		return event;
	}

	/**
	 * Uses the same Duration key as activityCancelDialog, without the confirmed flag.
	 */
	public static AdEvent activityStopTime(JSONObject baseEventParameters, long durationSec) {
		AdEvent event = new AdEvent(Event.ActivityStopTime, baseEventParameters);
		event.set(EventKey.Duration, durationSec);
		return event;
	}

	public static AdEvent activityClientComplete(JSONObject baseEventParameters) {
		return new AdEvent(Event.ActivityClientComplete, baseEventParameters);
	}

}
