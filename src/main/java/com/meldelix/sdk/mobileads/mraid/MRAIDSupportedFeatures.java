package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

/**
 * Communicates which features are supported by the device.
 */
public class MRAIDSupportedFeatures {
	/**
	 * The features are read once at construction, so later changes in device state are not
	 * reflected in the JSON.
	 */
	private final String mJson;

	public MRAIDSupportedFeatures(final Context context) {
		this(context, false /* enableFacebook */, false /* disableSms */);
	}

	public MRAIDSupportedFeatures(final Context context, final boolean enableFacebook) {
		this(context, enableFacebook, false /* disableSms */);
	}

	/**
	 * Disabling SMS wins over device support, and Facebook is never probed from the device. It is
	 * reported exactly as the caller passes it.
	 */
	public MRAIDSupportedFeatures(final Context context, final boolean enableFacebook, final boolean disableSms) {
		this.mJson = getJson(
				!disableSms && supportsSms(context), /* sms is reported as unsupported when disabled */
				supportsTel(context),
				supportsCalendarEvent(context),
				supportsStorePicture(context),
				supportsInlineVideo(),
				enableFacebook);
	}

	public String getJson() {return this.mJson;}

	/**
	 * Wraps the flags in a single "supportedFeatures" object, e.g.
	 * {"supportedFeatures":{"sms":false,"tel":false,...,"FacebookSDK":true}}, which is sent to the
	 * ad as one change event.
	 */
	static final String getJson(
			final boolean isSmsSupported,
			final boolean isTelSupported,
			final boolean isCalendarSupported,
			final boolean isStorePictureSupported,
			final boolean isInlineVideoSupported,
			final boolean isFacebookSupported) {

		// The inner values map to the interfaces in the MRAID specification
		final JSONObjectBuilder supportedFeaturesJsonBuilder = new JSONObjectBuilder();
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.Sms, isSmsSupported);
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.Tel, isTelSupported);
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.Calendar, isCalendarSupported);
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.StorePicture, isStorePictureSupported);
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.InlineVideo, isInlineVideoSupported);
		supportedFeaturesJsonBuilder.put(MRAIDSupportedFeaturesJsonKey.Facebook, isFacebookSupported);

		final JSONObjectBuilder jsonBuilder = new JSONObjectBuilder();
		jsonBuilder.put(MRAIDSupportedFeaturesJsonKey.SupportedFeatures, supportedFeaturesJsonBuilder.getJSONObject());

		return jsonBuilder.toString();
	}

	public static boolean supportsTel(final Context context) {
		return false;
	}

	public static boolean supportsSms(final Context context) {
		// SMS is treated as available whenever the device declares telephony hardware.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean supportsCalendarEvent(final Context context) {
		return false;
	}

	public static boolean supportsStorePicture(final Context context) {
		return false;
	}

	public static boolean supportsInlineVideo() {
		// Inline video is reported only on API level 14 and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The string values that will be used in JSON value pairs when communicating with the MRAID ads.
	 */
	interface MRAIDSupportedFeaturesJsonKey {

		/**
		 * The key for the supported features.
		 */
		static final String SupportedFeatures = "supportedFeatures";

		/**
		 * The key to indicate if the system supports sms.
		 */
		static final String Sms = "sms";

		/**
		 * The key to indicate if the system supports tel.
		 */
		static final String Tel = "tel";

		/**
		 * The key to indicate if we support calendars.
		 */
		static final String Calendar = "calendar";

		/**
		 * The key to indicate if we support storing of pictures.
		 */
		static final String StorePicture = "storePicture";

		/**
		 * The key to store if the device supports inline video.
		 */
		static final String InlineVideo = "inlineVideo";

		/**
		 * The key to indicate if the Facebook SDK is enabled.
		 */
		static final String Facebook = "FacebookSDK";
	}
}
