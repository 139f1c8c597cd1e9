/*
 * Holds the state and services shared by one ad slot's controllers: slot name and type, remote and
 * report services, configuration, locally set targeting and an optional map of ad services.
 * Subclasses check a fetched LineItem with validateAdModel and isClientTargetingValid, build
 * third-party creative adapters through reflection, and report results through getImpressionId and
 * getUnfulfilledMask. The per-load fields are reset by setInternalAdParametersToInitial, and the
 * failure flags among them feed the unfulfilled bitmask. Lifecycle hooks fan each creative-adapter
 * event out to every configured service that implements AdLifeCycleService.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseAdSlotController {
	private static final String LOG_TAG = BaseAdSlotController.class.getSimpleName();

	private final Context mActivityContext;
	private final String mSlotName;
	private final LineItem.AdSlotType mSlotType;
	private final AdRemoteService mRemoteService;
	private final AdReportService mReportService;
	private final AdTargetingParameters mLocalTargeting;
	private final AdConfiguration mConfiguration;
	private final ClientConfigOptions mClientConfigOptions;
	private final HashMap<String, AdService> mAdServiceMap;

	private final Handler mHandler;
	protected final String mAppId;

    /**
     * Per-load bookkeeping for subclasses; all of these except mClientId are cleared by
     * setInternalAdParametersToInitial.
     */
    protected final int mClientId;
    protected int mCreativesAttempted;
    protected long mLoadCompleteTime;
    /**
     * Together with mClientTargetingFailed, adds a cause code to the bitmask built by
     * getUnfulfilledMask.
     */
    protected boolean mProviderFailed;
    protected boolean mClientTargetingFailed;
    protected long mLoadStartTime;
    protected String mLastProviderError;

	private final static String ERROR_MESSAGE_NO_AD_FOUND = "selectAds did not return an ad";
	private final static String ERROR_MESSAGE_WRONG_AD_SLOT = "wrong ad slot type";

	public BaseAdSlotController(Context context, BaseAdSlotControllerParameters params) {
		// Resets the per-load fields first, so a new controller starts with zero counts, cleared
		// flags and no provider error.
		setInternalAdParametersToInitial();
		mActivityContext = context;
		mSlotName = params.mSlotName;
		mSlotType = params.mSlotType;
		mRemoteService = params.mRemoteService;
		mReportService = params.mReportService;
		mLocalTargeting = new AdTargetingParameters();
		mConfiguration = params.mConfiguration;
		mClientConfigOptions = params.mClientConfigurationOptions;
		mAppId = params.mAppId;
		mClientId = params.mClientId;

		// A null or empty map is stored as null, and forEachLifeCycleService treats null as having
		// no services.
		if (params.mAdServiceMap == null || params.mAdServiceMap.isEmpty()) {
			mAdServiceMap = null;
		} else {
			mAdServiceMap = new HashMap<>();
			// Entries are copied into a new map, so adding or removing entries in the caller's map
			// later does not change this slot's services.
			mAdServiceMap.putAll(params.mAdServiceMap);
		}

        // Bound to the context's main looper, so work posted through getHandler runs on the UI
        // thread.
        mHandler = new Handler(context.getMainLooper());
	}

	public Context getActivityContext() {
		return mActivityContext;
	}

	public String getAdSlotName() {
		return mSlotName;
	}

	public LineItem.AdSlotType getAdSlotType() {
		return mSlotType;
	}

	/**
	 * Returns the instance of {@link AdRemoteService} for this specific slot
	 *
	 * @return the instance of {@link AdRemoteService} for this specific slot
	 */
	public AdRemoteService getRemoteService() {
		return mRemoteService;
	}

	/**
	 * Returns the instance of {@link AdReportService} for this specific slot
	 *
	 * @return the instance of {@link AdReportService} for this specific slot
	 */
	public AdReportService getReportService() {
		return mReportService;
	}

	/**
	 * Returns an instance of the common SDK config
	 */
	public AdConfiguration getConfiguration() {
		return mConfiguration;
	}

	/**
	 * Returns the instance of the handler on the UI thread
	 */
	public Handler getHandler() {
		return mHandler;
	}

    public ClientConfigOptions getClientConfigOptions() {
        return mClientConfigOptions;
    }

	/**
	 * Add a targeting parameter
	 *
	 * @param key the key to set the value for
	 * @param value the targeting value to set, see {@link AdTargetingValue}
	 */
	public void addTargetingParameter(String key, AdTargetingValue value) {
		// Values set here are what isClientTargetingValid evaluates and what createUserInfoMap
		// passes to third-party factories.
		mLocalTargeting.add(key, value);
	}

	/**
	 * remove a targeting parameters from the existing targeting by key
	 *
	 * @param key the key to remove from the targeting
	 */
	public void removeTargetingParameter(String key) {
		mLocalTargeting.remove(key);
	}

	/**
	 * Remove all local targeting parameters
	 */
	public void removeAllTargetingParameters() {
		mLocalTargeting.removeAll();
	}

	/**
	 * @return the targeting parameters that have been set locally on this ad slot
	 */
	public AdTargetingParameters getLocalTargetingParameters() {
		// Returns the live object rather than a copy, so changes through it affect later targeting
		// checks.
		return mLocalTargeting;
	}

	/**
	 * Returns the HashMap that stores the ad services configured for this AdSlotController
	 *
	 * @return the HashMap that stores the ad services configured for this AdSlotController
	 */
	public HashMap<String, AdService> getAdServiceMap() {
		// Returns the internal map itself, which is null when no services were configured; entries
		// changed through it change which services receive lifecycle events.
		return mAdServiceMap;
	}

	/**
	 * Open a hyperlink and load the URL in the browser.
	 *
	 * @param link The URL to load in the browser
	 * @return true if the user is taken to the browser successfully
	 */
	public boolean openURL(String link) {
		return IntentHelper.launchBrowser(mActivityContext, link);
	}

	/**
	 * Returns false by default; subclasses that can show a fullscreen ad override it.
	 */
	public boolean openFullscreenAd() {
		return false;
	}

	/**
	 * Checks run in order: a null ad, a line item id of 0 or missing ad content gives the no-ad
	 * message, and only a valid ad is then checked against this slot's type; if both pass, no
	 * error message is set here.
	 */
	protected AdValidation validateAdModel(LineItem ad) {
        AdValidation adValidation = new AdValidation();
        if(ad == null || ad.getLineItemId() == 0L || !ad.hasAdContent()) {
            adValidation.errorMessage = ERROR_MESSAGE_NO_AD_FOUND;
        } else if (ad.getAdSlotType() != mSlotType) {
            adValidation.errorMessage = ERROR_MESSAGE_WRONG_AD_SLOT;
        }

		return adValidation;
	}

    /**
     * The ad must not be null; an ad without client targeting always passes.
     */
    protected boolean isClientTargetingValid(LineItem ad) {
        boolean isClientTargetingValid = true;
        if (ad.hasClientTargeting()) {
            HashMap<String, Object> localTargetingMap = new HashMap<String, Object>();
            // Local targeting is flattened into a fresh map each call, so the evaluation sees the
            // targeting as it stands now.
            mLocalTargeting.addToMap(localTargetingMap);
            isClientTargetingValid = ad.getClientTargeting().evaluate(localTargetingMap);
        }
        return isClientTargetingValid;
    }

    /**
     * Chooses the first non-null of the ad's impression id, the result's request id, the caller's
     * local id, and finally a new random UUID. For example, an ad with no impression id and
     * request id "r1" gives "r1" even when the local id is "x"; a null result with a null local id
     * gives a different UUID on each call.
     */
    public String getImpressionId(AdSlotResult adResult, String localImpressionId) {
        String impressionId = null;
        if (adResult != null) {
            if (adResult.ad != null) {
                impressionId = adResult.ad.getImpressionId();
            }
            if (impressionId == null) {
                impressionId = adResult.requestId;
            }
        }
        if (impressionId != null) {
            localImpressionId = impressionId;
        }
        if (localImpressionId == null) {
            return UUID.randomUUID().toString();
        } else {
            return localImpressionId;
        }
    }

    /**
     * Starts from the server's bitmask string when the result has a non-empty one, otherwise from
     * an empty bitmask, then adds the client-targeting and provider cause codes according to the
     * two failure flags.
     */
    protected String getUnfulfilledMask(AdSlotResult adResult) {
        AdEvent.UnfulfilledBitmask bitmask;
        if (adResult != null && !TextUtils.isEmpty(adResult.serverUnfulfilledBitmask)) {
            bitmask = new AdEvent.UnfulfilledBitmask(adResult.serverUnfulfilledBitmask);
        } else {
            bitmask = new AdEvent.UnfulfilledBitmask();
        }
        if (mClientTargetingFailed) {
            bitmask.addCauseCode(AdEvent.UnfulfilledBitmask.CLIENT_TARGETING_FAILED_C28);
        }
        if (mProviderFailed) {
            bitmask.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);
        }
        return bitmask.getBitmask();
    }

    protected LineItem getAd(AdSlotResult adResult) {
        // Null-safe accessor: a null result gives a null ad.
        return (adResult != null ? adResult.ad : null);
    }

    /**
     * This and the following hooks pass the same event to every AdLifeCycleService in the service
     * map; the order follows the HashMap's iteration order, not the order of configuration.
     */
    protected void onCreatedCreativeAdapter(final CreativeAdapter creativeAdapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onCreatedCreativeAdapter(mActivityContext, creativeAdapter);
	        }
        });
    }

    public void onCreatedView(final View view, final CreativeAdapter creativeAdapter) {
		forEachLifeCycleService(new AdLifeCycleServiceAction() {
			@Override
			public void perform(AdLifeCycleService service) {
				service.onCreatedView(view, creativeAdapter);
			}
		});
    }

    protected void onBeforeShow(final CreativeAdapter creativeAdapter, final AdContainer adContainer) {
		forEachLifeCycleService(new AdLifeCycleServiceAction() {
			@Override
			public void perform(AdLifeCycleService service) {
				service.onBeforeShow(creativeAdapter, adContainer);
			}
		});
    }

    protected void onBeforeReuse(final CreativeAdapter creativeAdapter) {
		forEachLifeCycleService(new AdLifeCycleServiceAction() {
			@Override
			public void perform(AdLifeCycleService service) {
				service.onBeforeReuse(creativeAdapter);
			}
		});
    }

    protected void onBeforeDestroy(final CreativeAdapter creativeAdapter) {
		forEachLifeCycleService(new AdLifeCycleServiceAction() {
			@Override
			public void perform(AdLifeCycleService service) {
				service.onBeforeDestroy(creativeAdapter);
			}
		});
    }

	/**
	 * Does nothing when no services were configured; services in the map that do not implement
	 * AdLifeCycleService are skipped.
	 */
	protected void forEachLifeCycleService(AdLifeCycleServiceAction action) {
		if (mAdServiceMap != null) {
			for (AdService service : mAdServiceMap.values()) {
				if (service instanceof AdLifeCycleService) {
					action.perform((AdLifeCycleService) service);
				}
			}
		}
	}

    /**
     * Clears load timing, attempt count, failure flags and the last provider error, ready for a
     * new load.
     */
    protected void setInternalAdParametersToInitial() {
        mCreativesAttempted = 0;
        mLoadCompleteTime = 0l;
        mProviderFailed = false;
        mClientTargetingFailed = false;
        mLoadStartTime = 0l;
        mLastProviderError = null;
    }

    /**
     * Returns null on every failure path: a missing provider id, a provider id that does not match
     * the manager's current mediator type, a factory class that cannot be loaded, a missing
     * instantiate method, or a result that is not a CreativeAdapter; each of these is logged.
     */
    protected CreativeAdapter thirdPartyCreativeHandler(LineItem ad, CreativeAdapterType creativeType) {
        CreativeAdapter creativeAdapter = null;
        String providerId = ad.getProviderId();
        if (providerId == null) {
            String errorMessage = "createCreativeAdapter provider is null.";
            AdLog.e(LOG_TAG, errorMessage);
        } else {
            Class creativeAdapterFactoryClass = null;
            // The factory class is only looked up when the manager exists, has a mediator type,
            // and that type's string equals the ad's provider id; otherwise the class stays null
            // and the null-class error is logged.
            if (MeldelixAdsManager.getInstance() != null
                    && MeldelixAdsManager.getInstance().getMediatorType() != null
                    && providerId.equals(MeldelixAdsManager.getInstance().getMediatorType().toString())) {
                creativeAdapterFactoryClass = ReflectionClass.load(CreativeAdapterFactory
                        .getCreativeAdapterFactoryClassName(MeldelixAdsManager.getInstance()
                                .getMediatorType()));
            }

            if (creativeAdapterFactoryClass == null) {
                String mediatorFactoryClassErrorMsg = "CreativeAdapterFactoryClass loaded through reflection is null.";
                AdLog.e(LOG_TAG, mediatorFactoryClassErrorMsg);
            } else {
                Map<String, Object> userInfoMap = createUserInfoMap(ad);

                try {
                    ReflectionMethod method = new ReflectionMethod(creativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class,
                            Map.class);
                    // instantiate is called with a null receiver, so the factory must expose it as
                    // a static method taking the creative type and the user-info map.
                    Object adapterObject = method.invokeObject(null, creativeType, userInfoMap);
                    if (adapterObject instanceof CreativeAdapter) {
                        creativeAdapter = (CreativeAdapter) adapterObject;
                    } else {
                        String creativeAdapterObjErrorMsg = "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. "
                                + "(Likely null)";
                        AdLog.e(LOG_TAG, creativeAdapterObjErrorMsg);
                    }
                } catch (NoSuchMethodException exception) {
                    String methodErrorMessage = "Failed to perform reflection inside createCreativeAdapter with message: " + exception.toString();
                    AdLog.e(LOG_TAG, methodErrorMessage);
                }
            }
        }

        return creativeAdapter;
    }

	/**
	 * Gives the third-party factory everything it needs under fixed keys: app id, the ad, this
	 * controller as delegate, report service, configuration, local targeting and client config
	 * options.
	 */
	protected Map<String, Object> createUserInfoMap(LineItem ad) {
		Map<String, Object> userInfoMap = new HashMap<>();
		userInfoMap.put("CreativeAdapterFactoryAppID", mAppId);
		userInfoMap.put("CreativeAdapterFactoryAd", ad);
		userInfoMap.put("CreativeAdapterFactoryDelegate", this);
		userInfoMap.put("CreativeAdapterFactoryReportService", getReportService());
		userInfoMap.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
		userInfoMap.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
		userInfoMap.put("CreativeAdapterFactoryClientConfigOptions", getClientConfigOptions());
		return userInfoMap;
	}
}
