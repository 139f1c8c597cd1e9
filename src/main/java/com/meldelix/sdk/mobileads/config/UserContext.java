package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

/**
 * Holds the targeting parameters sent with ad selection, plus the current player id. Most setters
 * add their key for a non-null value and remove it for null. Only setPlayerId notifies observers.
 */
public class UserContext {

    // region Keys

    // used by upper layers to provide Custom Event Data such as user Id, user Token
    interface TargetingParameters {
        /**
         * Id keys and token keys use different prefixes. Token values are logged only as
         * "[redacted]" or null by their setters.
         */
        String PlayerId = "alternateUserId.playerId";
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";

        String ZLiveId = "alternateUserId.zLiveId";
        String ZLiveToken = "alternateUserToken.zliveToken";

        String FacebookId = "alternateUserId.facebookId";
        String FacebookToken = "alternateUserToken.facebookToken";

        String GwfId = "alternateUserId.gwfId";
        String GwfToken = "alternateUserToken.gwfToken";

        String UserAuthInfo = "user.authInfo";

        String TargetingRewardEnabled = "appClient.rewardEnabled";

        String TargetingOptionalFeatures = "appClient.optionalFeatures";
    }

    // endregion

    // TAG
    private static final String mLOG_TAG = UserContext.class.getSimpleName();

    // region Private Members

    private String alternatePlayerId = null;

    /**
     * Final and returned by reference from getActiveParameters, so callers change the same
     * parameter set this class edits.
     */
    private final AdTargetingParameters mActiveParams;
    private MutableLiveData<String> mLiveData;

    // trigger a notification to the observers
    private void notifyObservers() {
        // The posted value carries no data, so observers should re-read state on every emission.
        // postValue may be called from any thread. Several posts made before the main thread runs
        // can arrive as a single notification.
        mLiveData.postValue("");
    }

    // endregion

    // region Constructor

    public UserContext() {
        mActiveParams = new AdTargetingParameters();
        mLiveData = new MutableLiveData<>();
    }

    // endregion

    public AdTargetingParameters getActiveParameters() {
        return mActiveParams;
    }

    /**
     * setAppNetworkUserId sets the app network user id to be used for ad selection
     */
    public void setAppNetworkUserId(String appNetworkUserId) {
        AdLog.d(mLOG_TAG, "setAppNetworkUserId called with appNetworkUserId: " + appNetworkUserId);
        if (appNetworkUserId != null) {
            addCustomTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }

    /**
     * setPlayerId sets the player id to be used for ad selection
     *
     * @param playerId the current player's id
     */
    public void setPlayerId(String playerId) {
        AdLog.d(mLOG_TAG, "setPlayerId called with playerId: " + playerId);
        // Unlike the other id setters, an empty string counts as absent here and clears both the
        // field and the key.
        if (!TextUtils.isEmpty(playerId)) {
            alternatePlayerId = playerId;
            addCustomTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));
        } else {
            alternatePlayerId = null;
            removeCustomTargetingParameter(TargetingParameters.PlayerId);
        }
        // The ad quality adapter gets the raw argument, so it receives null or "" when the player
        // id is cleared.
        if (shouldUpdateAdQualityUserId()) {
            MeldelixAdsManager.getAdQualityAdapter().changeUserId(playerId);
        }
        // Observers are notified even when the value did not change.
        notifyObservers();
    }

    /**
     * getAlternatePlayerId returns the current player id
     *
     * @return returns the current player id or null
     */
    public String getAlternatePlayerId() {
        return alternatePlayerId;
    }

    /**
     * setZLiveId sets the zLive id to be used for ad selection
     *
     * @param zLiveId the current zLive id
     */
    public void setZLiveId(String zLiveId) {
        AdLog.d(mLOG_TAG, "setZLiveId called with zLiveId: " + zLiveId);
        if (zLiveId != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveId);
        }
    }

    /**
     * setZLiveToken sets the zLive token to be used for ad selection
     *
     * @param zLiveToken the current zLive token
     */
    public void setZLiveToken(String zLiveToken) {
        AdLog.d(mLOG_TAG, "setZLiveToken called with zLiveToken: " + (zLiveToken != null ? "[redacted]" : null));
        if (zLiveToken != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zLiveToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }

    /**
     * setFacebookId sets the current Facebook id to be used for ad selection
     *
     * @param facebookId the current Facebook id
     */
    public void setFacebookId(String facebookId) {
        AdLog.d(mLOG_TAG, "setFacebookId called with facebookId: " + facebookId);
        if (facebookId != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookId);
        }
    }

    /**
     * setFacebookToken sets the current Facebook token to be used for ad selection
     *
     * @param facebookToken the current Facebook token
     */
    public void setFacebookToken(String facebookToken) {
        AdLog.d(mLOG_TAG, "setFacebookToken called with facebookToken: " + (facebookToken != null ? "[redacted]" : null));
        if (facebookToken != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookToken);
        }
    }

    /**
     * setGwfId sets the current GWF id to be used for ad selection
     *
     * @param gwfId the current GWF id
     */
    public void setGwfId(String gwfId) {
        AdLog.d(mLOG_TAG, "setGwfId called with gwfId: " + gwfId);
        if (gwfId != null) {
            addCustomTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfId);
        }
    }

    /**
     * setGwfToken sets the current GWF token to be used for ad selection
     *
     * @param gwfToken the current GWF token
     */
    public void setGwfToken(String gwfToken) {
        AdLog.d(mLOG_TAG, "setGWFToken called with gwfToken: " + (gwfToken != null ? "[redacted]" : null));
        if (gwfToken != null) {
            addCustomTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfToken);
        }
    }

    /**
     * setUserAuthInfo sets the user authentication information
     */
    public void setUserAuthInfo(String snId, String snZid, String snAuthToken) {
        AdLog.d(mLOG_TAG, "setUserAuthInfo called with snId: " + snId + ", snZid: " + snZid + ", snAuthToken: " + (snAuthToken != null ? "[redacted]" : null));
        // All three parts must be non-empty, or the whole entry is removed. For example, "a", "b"
        // and "c" are sent as "a:b:c".
        if (!TextUtils.isEmpty(snId) && !TextUtils.isEmpty(snZid) && !TextUtils.isEmpty(snAuthToken)) {
            String userAuthInfo = snId + ":" + snZid + ":" +  snAuthToken;
            addCustomTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(userAuthInfo));
        } else {
            removeCustomTargetingParameter(TargetingParameters.UserAuthInfo);
        }
    }

    /**
     * setRewardEnabled sets the flag to indicate if a reward is enabled to be used for ad selection
     */
    public void setRewardEnabled(boolean rewardEnabled) {
        AdLog.d(mLOG_TAG, "setTargetingRewardEnabled called with targetingRewardEnabled: " + rewardEnabled);
        // False is never sent as a value; it removes the key instead.
        if (rewardEnabled) {
            addCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled, new AdTargetingValue(rewardEnabled));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }

    /**
     * setOptionalFeatures sets the list of optional features to be used for ad selection
     */
    public void setOptionalFeatures(List<String> optionalFeatures) {
        AdLog.d(mLOG_TAG, "setOptionalFeatures called with optionalFeatures: " + optionalFeatures);
        // Only null removes the key; an empty list is still sent.
        if (optionalFeatures != null) {
            addCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures, new AdTargetingValue(optionalFeatures));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }

    /**
     * addCustomTargetingParameter adds custom targeting parameters by game specified keys and values
     *
     * @param key   the name of the custom targeting parameter
     * @param value the value of the custom targeting parameter
     */
    public void addCustomTargetingParameter(String key, AdTargetingValue value) {
        AdLog.d(mLOG_TAG, "addCustomTargetingParameter called with key: "
                + key + "and value: " + value);
        mActiveParams.add(key, value);
    }

    /**
     * removeCustomTargetingParameter removes custom targeting parameters by key.
     *
     * @param key the name of the custom targeting parameter
     */
    public void removeCustomTargetingParameter(String key) {
        AdLog.d(mLOG_TAG, "removeCustomTargetingParameter called with key: " + key);
        mActiveParams.remove(key);
    }

    /**
     * removeAllCustomTargetingParameters removes all custom targeting parameters
     */
    public void removeAllCustomTargetingParameters() {
        // Leaves alternatePlayerId unchanged and posts no notification to observers.
        mActiveParams.removeAll();
    }

    /**
     * returns the notifier Live data object to let any observers know if there is a change in the data.
     */
    public MutableLiveData<String> getOnChangedNotifier() {
        return mLiveData;
    }

    /**
     * The order of these checks matters. The adapter is tested for null before getAqInitStatus is
     * called on it.
     */
    private boolean shouldUpdateAdQualityUserId() {
        return (MeldelixAdsManager.wasStarted() && MeldelixAdsManager.getIsISAdQualityEnabled() && MeldelixAdsManager.getAdQualityAdapter() != null && (MeldelixAdsManager.getAdQualityAdapter().getAqInitStatus() == AdQualityAdapter.AqInitStatus.SUCCESS));

    }

}
