/*
 * Starts the Google Mobile Ads SDK and, once it reports completion, builds a per-adapter version
 * and status map for reporting. Before starting, initializeSdkIfNecessary turns the configured
 * network names into adapter class names in the static disable list and applies GDPR consent. The
 * completion callback then calls networksMetaData, which instantiates each adapter class by
 * reflection to read its versions. It also reports the timing, notifies the delegate and switches
 * off AppLovin location collection. The disable list is static, so all instances and
 * GAMAdNetworkDisableSwitch read the same contents, and each initialization replaces them.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The GAMMediator initializes the Google Mobile Ads SDK and its mediation adapters, honouring the
 * list of networks that are disabled by configuration.
 */
@SuppressWarnings("unused")
public class GAMMediator extends BaseMediator {
	private static final String LOG_TAG = GAMMediator.class.getSimpleName();
	private static final String GAM_MOBILE_ADS_CLASS_NAME = "com.google.android.gms.ads.MobileAds";
	private static final String DOT_SEPARATOR = ".";
	private static final String APPLOVIN_GET_SDK_SETTINGS_METHOD_NAME = "getSdkSettings";
	private static final String GAM_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME = "com.google.ads.mediation.applovin.AppLovinMediationAdapter";

	/**
	 * Holds short adapter class names such as "FacebookMediationAdapter", not fully qualified
	 * ones; it is cleared and refilled on every initialization.
	 */
	private static final List<String> networkDisableList = new ArrayList<>();

	/**
	 * Returns the live list itself, so callers see later refills and any change they make alters
	 * the shared list.
	 */
	public static List<String> getNetworkDisableList() {
		return networkDisableList;

	}

	/**
	 * Config values with no matching MediationAdapter are dropped silently, e.g. ["Meta", "other"]
	 * becomes ["FacebookMediationAdapter"]. A null or empty input still clears the list first.
	 */
	private static void setNetworkDisableList(List<String> eosNetworkDisableList) {
		networkDisableList.clear();
		if (eosNetworkDisableList == null || eosNetworkDisableList.isEmpty()) {
			return;
		}

		for (String eosValue : eosNetworkDisableList) {
			MediationAdapter mediationAdapter = MediationAdapter.findByEosValue(eosValue);
			if (mediationAdapter != null) {
				networkDisableList.add(mediationAdapter.className());
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the stored short names, so a fully qualified class name
	 * does not match.
	 */
	public static boolean isMediationAdapterDisabled(String mediationAdapterClassName) {
		return networkDisableList.contains(mediationAdapterClassName);
	}

	@Override
	public void initializeSdkIfNecessary() {
		try {

			// Set before the SDK starts, so the list is current for any check made while adapters
			// start up.
			setNetworkDisableList(MeldelixAdsManager.INSTANCE.getNetworkDisableList());
			MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());
			// Start time captured here; the callback subtracts it to get the total initialization
			// time in milliseconds that is reported.
			final long initTime = System.currentTimeMillis();
			MobileAds.initialize(context, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					Map<String, AdapterStatus> adapterStatusMap = initializationStatus.getAdapterStatusMap();
					Map reportParams = new HashMap<>();
					long timeTaken = System.currentTimeMillis() - initTime;
					reportParams.put("networksInfo", networksMetaData(adapterStatusMap));
					MeldelixTimeNetworksData.setTimeAndNetworks(reportParams, timeTaken);
					reportService.reportNetworksInitialized(reportParams, timeTaken, MediatorType.GAM);
					if (adsDelegate != null) {
						adsDelegate.mediatorSdkInitializationFinished(
								MediatorType.GAM.toString(),
								"Mediator initialized."
						);
					}
					// Done last in the callback, after reporting and the delegate notification; a
					// failure there is only logged as a warning.
					disableApplovinLocationCollection(context.getApplicationContext());
				}
			});
		} catch (Exception e) {
			// An exception from the disable list, the consent step or the initialize call is
			// logged and swallowed; the caller receives no error.
			AdLog.e(LOG_TAG, "GAM SDK failed to initialize. Reason:" + e.getMessage(), e);
		}
	}

	/**
	 * Builds a map keyed and sorted by class name through the TreeMap. It always holds the Google
	 * Mobile Ads SDK entry with its version, plus one entry per adapter whose class loads and
	 * instantiates. Adapters that fail reflection are only logged with their state and latency and
	 * are left out of the map.
	 */
	private static Map<String, Map<String, String>> networksMetaData(Map<String, AdapterStatus> adapterStatusMap) {

		Map<String, Map<String, String>> map = new TreeMap<>();
		map.put(GAM_MOBILE_ADS_CLASS_NAME, new HashMap<String, String>() {{
			put("sdkVersion", MobileAds.getVersion().toString());
		}});
		for (String className : adapterStatusMap.keySet()) {
			// These defaults are only logged if an exception occurs before the status is read;
			// normally the catch block logs the real values.
			int latency = 0;
			AdapterStatus.State state = AdapterStatus.State.NOT_READY;
			try {
				// The Google SDK's own entry is skipped because it was added above, with its
				// version from MobileAds.getVersion.
				if (TextUtils.isEmpty(className) || className.equals(GAM_MOBILE_ADS_CLASS_NAME)) {
					continue;
				}

				AdapterStatus status = adapterStatusMap.get(className);
				latency = status.getLatency();
				state = status.getInitializationState();
				// Each version lookup builds a fresh adapter through its public no-arg
				// constructor, so every adapter class is instantiated twice here.
				Class adClass = getGAMClass(className);
				final String adapterVersionInfoString = getVersionInfoString(getAdapterVersion(adClass));
				final String sdkVersionInfoString = getVersionInfoString(getSDKVersion(adClass));
				AdLog.i(LOG_TAG, String.format(
							"Adapter name: %s, Descriptions: %s, Latency: %d, Adapter version: %s, SDK version:  %s",
							className,
							state,
							latency,
							adapterVersionInfoString,
							sdkVersionInfoString
					)
				);
				final String sdkVersion = sdkVersionInfoString;
				final String adapterVersion = adapterVersionInfoString;
				map.put(className, new HashMap<String, String>() {
					{
						put("sdkVersion", sdkVersion);
						put("adapterVersion", adapterVersion);
					}
				});

			} catch (ReflectiveOperationException | ClassCastException e) {
				AdLog.i(
						LOG_TAG,
						String.format(
								"Adapter name: %s, Descriptions: %s, Latency: %d",
								className,
								state,
								latency
						)
				);

				AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + className + " with " +
						"message: " + e.getMessage());
			}

		}
		return map;
	}

	private static Class getGAMClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	/**
	 * Joins major, minor and micro with dots, e.g. 22, 6 and 0 give "22.6.0".
	 */
	private static String getVersionInfoString(VersionInfo versionInfo) {
		return versionInfo.getMajorVersion() +
				DOT_SEPARATOR +
				versionInfo.getMinorVersion() +
				DOT_SEPARATOR +
				versionInfo.getMicroVersion();
	}

	/**
	 * Throws NoSuchMethodException when there is no public no-arg constructor, and
	 * ClassCastException when the class is not an Adapter; networksMetaData catches both.
	 */
	private static VersionInfo getAdapterVersion(Class adClass) throws ReflectiveOperationException, ClassCastException {
		Constructor<Adapter> constructor = adClass.getConstructor();
		Adapter newInstance = constructor.newInstance();
		return newInstance.getVersionInfo();
	}

	private static VersionInfo getSDKVersion(Class adClass) throws ReflectiveOperationException, ClassCastException {
		Constructor<Adapter> constructor = adClass.getConstructor();
		Adapter newInstance = constructor.newInstance();
		return newInstance.getSDKVersionInfo();
	}

	/**
	 * getSdkSettings is invoked with a null receiver, so it is called as a static method taking a
	 * Context. If the AppLovin adapter class is absent, the ClassNotFoundException is logged as a
	 * warning and nothing else happens.
	 */
	private void disableApplovinLocationCollection(Context context) {
		try {
			Class appLovinAdapterClass = Class.forName(GAM_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME);
			Method getSdkSettingsMethod = appLovinAdapterClass.getDeclaredMethod(APPLOVIN_GET_SDK_SETTINGS_METHOD_NAME, Context.class);
			Object appLovinSettingObject = getSdkSettingsMethod.invoke(null, context);
			MeldelixMediationSettingsManager.setApplovinSetLocationCollectionToFalse(appLovinSettingObject);

		} catch (Exception e) {
			AdLog.w(LOG_TAG, "Failed to get AppLovinSettings object from GAM mediator " + e.getMessage());
		}
	}

	/**
	 * Maps the lower-case network names from configuration to the simple class names of GAM
	 * mediation adapters.
	 */
	private enum MediationAdapter {
		APPLOVIN("applovin", "AppLovinMediationAdapter"),
		CHARTBOOST("chartboost", "ChartboostMediationAdapter"),
		META("meta", "FacebookMediationAdapter"),
		FYBER("fyber", "FyberMediationAdapter"),
		INMOBI("inmobi", "InMobiMediationAdapter"),
		IRONSOURCE("ironsource", "IronSourceMediationAdapter"),
		UNITYADS("unityads", "UnityMediationAdapter"),
		VUNGLE("vungle", "VungleMediationAdapter");

		private final String className;
		private final String eosValue;

		MediationAdapter(String eosValue, String mediationAdapterClassName) {
			this.eosValue = eosValue;
			this.className = mediationAdapterClassName;
		}

		public String className() {
			return className;
		}

		public String eosValue() {
			return eosValue;
		}

		/**
		 * Case-insensitive linear search, e.g. "IronSource" gives IRONSOURCE. Returns null for
		 * unknown input, and for null input because equalsIgnoreCase(null) is false.
		 */
		public static MediationAdapter findByEosValue(String eosValue) {
			for (MediationAdapter mediationAdapter : values()) {
				if (mediationAdapter.eosValue.equalsIgnoreCase(eosValue)) {
					return mediationAdapter;
				}
			}
			return null;
		}
	}
}
