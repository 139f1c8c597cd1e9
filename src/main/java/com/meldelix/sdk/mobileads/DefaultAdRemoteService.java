/*
 * Sends ad-selection, reward-validation, reward-grant-verification and event-report calls to a
 * remote ad engine, retrying some of them with delays. Every request goes through callAdEngine,
 * which merges the shared global targeting parameters with any per-call overrides into the call.
 * callAdEngine then passes the call to callApi, which gets an auth session first and refreshes the
 * token once if the result reports an expired or core-auth error. Delayed retries are posted on a
 * main-looper Handler created in start and cleared in destroy. Because of this, start must run
 * before any retry can be scheduled, and retries posted after destroy are dropped. Outcomes go to
 * the caller's listeners and, when a report service is set, to AdReportService.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.RewardGrantVerificationCall;
import com.meldelix.sdk.mobileads.adengine.RewardGrantVerificationResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedSelectAdsCause;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its collaborators in fields that start() and destroy() change, so the object's state
 * depends on its lifecycle. Before start(), mContext, mMainHandler and mUserAgent are null. After
 * destroy(), mMainHandler is null again and the global targeting parameters are empty.
 */
class DefaultAdRemoteService implements AdRemoteService {

    /**
     * Together with E_W2E_REWARD_CLAIMED, this sets the inclusive code range 40961..40964 that
     * shouldRetryForCompleteActivityError treats as final.
     */
    private static final int E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD = 40961;
    private static final int E_W2E_REWARD_CLAIMED = 40964;

    private static final String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();

    protected String mAdEngineUrlOverride;
    protected Handler mMainHandler;
    protected Context mContext;
    /**
     * Supplies the retry limits, delays and installed-games list, and receives player and app
     * identifiers from updateAdConfigurationFromUserSession after each selectAds completion.
     */
    protected final AdConfiguration mConfiguration;
    /**
     * Shared for the whole service lifetime: every callAdEngine call writes these into the
     * request, and the add and remove methods change them.
     */
    protected final AdTargetingParameters mGlobalTargetingParameters;
    protected AuthProvider mAuthProvider;
    protected String mUserAgent;
    protected AdReportService mReportService;
    /**
     * Passed into CompleteActivityCall, SelectAdsCall and ReportCall, and copied into the
     * configuration when a session exists.
     */
    protected int mClientId;

    /**
     * Only stores its arguments; the Context, the Handler and the user agent are set up later in
     * start().
     */
    DefaultAdRemoteService(AuthProvider authProvider,
                           AdConfiguration config,
                           int mClientId,
                           AdTargetingParameters activeParams,
                           String adEngineUrlOverride) {
        this.mConfiguration = config;
        this.mGlobalTargetingParameters = activeParams;
        this.mAdEngineUrlOverride = adEngineUrlOverride;
        this.mAuthProvider = authProvider;
        this.mClientId = mClientId;
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrlOverride) {
        this.mAdEngineUrlOverride = adEngineUrlOverride;
    }

    @Override
    public void setReportService(AdReportService s) {
        mReportService = s;
    }

    @Override
    public void start(Context context, AdsDelegate delegate, final ClientConfigOptions clientConfigOptions) {
        // The Handler is bound to the main looper of the given context, so every delayed retry
        // runs on the main thread.
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        // Resolved once here and sent with every selectAds call as device.userAgent.
        mUserAgent = getDefaultUserAgent(mContext);
        if (mReportService != null){
            mReportService.reportMobileSessionStart();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
        if (mMainHandler != null) {
            // Removing all callbacks with a null token drops every pending retry. Setting the
            // field to null then makes the schedule methods return early instead of posting again.
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        // Clears the shared targeting parameters, so later calls made on this instance carry no
        // global context.
        removeAllGlobalContextParameters();
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {

    }

    /**
     * Runs one validation attempt for an incentivized credit. A returned reward leads to success.
     * Otherwise the first server error decides whether another attempt is scheduled or the
     * listener is told of failure. The attempt count only grows through
     * scheduleRetryForCompleteActivity, which posts this method again.
     */
    private void completeActivityInternal(final Context context, final IncentivizedCredit credit,
            final CompleteActivityListener listener, final int attempt) {
        CompleteActivityCall call = new CompleteActivityCall(
                context,
                credit,
                mClientId
        );

        final String adSlotName = credit.getAdSlotName();
        final String impressionId = credit.getImpressionId();

        if (mReportService != null) {
            mReportService.reportActivityRewardValidationStarted(adSlotName, impressionId);
        }

        callAdEngine(call, null, new TimestampedCompletionBlock<CompleteActivityResult>() {
            @Override
            public void onComplete(final CompleteActivityResult result) {
                // A successful transport result can still lack a reward; that case is handled as a
                // validation failure carrying server error details.
                if (result.isSuccess()) {
                    // If valid fulfill it
                    if (result.getReward() != null) {
                        if (mReportService != null) {
                            mReportService.reportActivityRewardValidationSuccess(adSlotName, impressionId);
                        }
                        listener.onCompleteActivitySuccess(result.getReward());

                    } else {
                        if (mReportService != null) {
                            mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
                        }
                        // These defaults remain when the errors array is missing or empty. Code -1
                        // falls below 40961, so with no server flags it counts as retryable.
                        int errorCode = -1;
                        String errorDesc = "Unknown error";
                        boolean fshouldRetry = false;
                        boolean shouldRetryEnabled = false;

                        try {
                            // Get the errors array
                            final JSONArray errors = result.getErrors();

                            if (errors != null && errors.length() > 0) {
                                final JSONObject error = errors.getJSONObject(0);
                                // Get the error code
                                errorCode = error.optInt("code");
                                // Get the error description
                                errorDesc = error.getString("description");
                                fshouldRetry = error.optBoolean("shouldRetry", false);
                                shouldRetryEnabled = error.optBoolean("shouldRetryEnabled", false);
                            }
                        } catch (final JSONException e) {
                            // Log an error that the validation response was not properly formatted
                            if (AdLog.isEnabled()) {
                                AdLog.d(LOG_TAG, "Unexpected format of error message");
                            }
                        }

                        // The early return skips the reset of the in-progress flag at the end.
                        // That keeps isExpValidationReqInProgress true, which the next attempt's
                        // retry check requires.
                        if (shouldRetryForCompleteActivity(shouldRetryEnabled, fshouldRetry, errorCode, credit, attempt)) {
                            scheduleRetryForCompleteActivity(context, credit, listener, attempt+1);
                            return;
                        }

                        // Marks the error final by raising the notification count to the limit, so
                        // the check below reports failure. This happens when the server enables
                        // its flag but says not to retry, or when the code lies in 40961..40964.
                        // For example, code 40963 with no flags sets the count and fires
                        // onCompleteActivityFailure.
                        if ((shouldRetryEnabled && !fshouldRetry) || !shouldRetryForCompleteActivityError(errorCode)) {
                            credit.setNotificationCount(mConfiguration.getIncentivizedCreditRetryLimit());
                        }

                        // When the count is still below the limit, no listener callback happens on
                        // this path.
                        if(credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()){
                            listener.onCompleteActivityFailure(Integer.toString(errorCode), errorDesc);
                        }
                    }

                } else {
                    if (mReportService != null) {
                        mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
                    }

                    // A transport-level failure schedules no retry here; the listener hears of it
                    // only if the notification count has already reached the limit.
                    if(credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()){
                        listener.onCompleteActivityFailure(result.getErrorType(), result.getErrorMessage());
                    }

                }
                // Reached on every path except a scheduled retry, ending this credit's validation
                // cycle.
                credit.setExpValidationReqInProgress(false);
            }
        });
    }

    /**
     * Retries only while attempt is below the configured validation retry limit and the credit is
     * still marked in progress. Within that, an explicit server shouldRetryEnabled flag takes
     * precedence over the error-code range. For example, with limit 3 and attempt 2, a flag pair
     * of true/false returns false whatever the code.
     */
    private boolean shouldRetryForCompleteActivity(boolean shouldRetryEnabled, boolean fshouldRetry,
            int errorCode, IncentivizedCredit credit, final int attempt) {

        // Compared against the attempt count, not against the credit's notification count, which
        // is only logged here.
        final int maxAttempt = mConfiguration.getIncentivizedCreditValidationRetryLimit();
        if(AdLog.isEnabled()){
            AdLog.d(LOG_TAG, "shouldRetryForCompleteActivity for attempt:" + attempt
                    + " maxAttempt: " + maxAttempt
                    + " notification count: " + credit.getNotificationCount());
        }

        if ((attempt < maxAttempt) && credit.isExpValidationReqInProgress()) {
            if (shouldRetryEnabled) {
                return fshouldRetry;
            } else {
                return shouldRetryForCompleteActivityError(errorCode);
            }
        }
        return false;
    }

    @Override
    public void verifyRewardGrant(final Context context, final IncentivizedCredit credit,
            final String adUnitId, final int attempt) {
        // No listener is involved. The only reaction to the result is a possible retry, so success
        // and final failure both end silently.
        RewardGrantVerificationCall verificationCall = new RewardGrantVerificationCall(context, credit, adUnitId);
        callAdEngine(verificationCall, null, new TimestampedCompletionBlock<RewardGrantVerificationResult>() {
            @Override
            public void onComplete(RewardGrantVerificationResult result) {
                final SimpleHttpResponse response = result.getHttpResponse();
                // Retries go through the main Handler with a Fibonacci delay. Starting from
                // attempt 0, retries 1 to 4 wait 1, 1, 2 and 3 seconds, and attempt 4 stops the
                // chain.
                if(shouldRetryForRewardedAdComplete(attempt, response.getStatusCode())) {
                    scheduleRetryForRewardAdComplete(context, credit, adUnitId, attempt + 1);
                }
            }
        });
    }

    // 5th fibonacci number starting with 0 is 3.
    private static int fibonacciBackoffDelay(int attempt) {
        // Returns the attempt-th Fibonacci number, with 0 for attempts at or below zero. Values up
        // to attempt 4 come from the table. Larger ones are built iteratively; for example,
        // attempt 6 steps through 5 and then 8.
        final int[] cache = new int[] {0, 1, 1 ,2, 3};

        if(attempt <= 0) {
            return 0;
        } else if(attempt < 5) {
            return cache[attempt];
        }

        // Seeds the loop with F(4)=3 and F(3)=2, so each pass of i produces F(i).
        int xMinus1 = cache[4];
        int xMinus2 = cache[3];
        for (int i = 5; i <= attempt; i++) {
            int temp = xMinus1;
            xMinus1 = xMinus1 + xMinus2;
            xMinus2 = temp;
        }

        return xMinus1;
    }

    /**
     * A status code of -1 stands for a response with no HTTP status, such as a network failure. So
     * network errors and 5xx responses are retried while attempt is below 4.
     */
    private boolean shouldRetryForRewardedAdComplete(int attempt, int responseCode) {
        // Retry on network or server errors, no more than 4 times.
        return (responseCode == -1 || responseCode >= 500) && attempt < 4;
    }

    private void scheduleRetryForRewardAdComplete(final Context context,
                                               final IncentivizedCredit credit,
                                               final String adUnitId, final int attempt) {
        final int delay = fibonacciBackoffDelay(attempt);
        // The Fibonacci value is in seconds; for example, attempt 3 gives 2 seconds, so 2000 ms.
        final long delayMillis = 1000L * delay;
        if(AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Scheduling RewardedAdCompleteCall for attempt:" + attempt + " with a delay of: "
                    + delayMillis);
        }

        // Copied into a local so the null check and the post use the same reference. A null
        // handler, before start or after destroy, drops the retry silently.
        final Handler handler = mMainHandler;
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyRewardGrant(context, credit, adUnitId, attempt);
            }
        }, delayMillis);
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        // Both checks throw before anything is stored, so the shared parameters never receive a
        // null key or value.
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        mGlobalTargetingParameters.add(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        mGlobalTargetingParameters.remove(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalTargetingParameters.removeAll();
    }

    @Override
    public void completeActivity(final Context context, final IncentivizedCredit credit, final CompleteActivityListener listener) {
        // Even the first attempt goes through the scheduler, so it waits the configured initial
        // delay and needs start() to have created the Handler.
        scheduleRetryForCompleteActivity(context, credit, listener, 0);
    }

    /**
     * Runs a single selection with delayed retries disabled and both retry counts at zero, so any
     * failure goes straight to onFailure. Timings are reported, and the caller's listener gets the
     * ads in the shape it expects.
     */
    @Override
    public void selectAds(final List<String> slotNames, final String requestId, final AdTargetingParameters targetingParamOverrides, int maxWaterfallLineItems, final SelectAdsListener listener) {
        selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxWaterfallLineItems, 0, false, 0, 0, new SelectAdsInternalListener() {

            @Override
            public void onSuccess(SelectAdsResult result, List<String> slotNames, String requestId,
                AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime,
                long selectAdsPrepTime, int retryCount) {
                // Measured from the start time captured inside selectAdsInternal, so it covers
                // auth, network and preparation.
                final long selectAdsDuration = System.currentTimeMillis() - selectAdsStartTime;
                onComplete(result, slotNames, requestId);

                AdLog.d(LOG_TAG, "selectAds succeeded for requestId: " + requestId + " targetingParamOverrides: "
                    + targetingParamOverrides + " and slotNames: " + Arrays.toString(slotNames.toArray()));

                // The cached-result time is always passed as 0 from this entry point.
                reportSelectAdsSuccess(slotNames, requestId, selectAdsDuration, callMs, authMs, selectAdsPrepTime, 0);
            }

            @Override
            public void onFailure(SelectAdsResult result, List<String> slotNames, String requestId,
                AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime,
                long selectAdsPrepTime, int retryCount, FailedSelectAdsCause failedAdsCause) {
                final long selectAdsDuration = System.currentTimeMillis() - selectAdsStartTime;
                // Listener delivery happens before reporting, on both the success and the failure
                // path.
                onComplete(result, slotNames, requestId);

                AdLog.d(LOG_TAG, "selectAds failed for requestId: " + requestId + " targetingParamOverrides: "
                    + targetingParamOverrides + " slotNames: " + Arrays.toString(slotNames.toArray())
                    + " and error message: " + result.getErrorMessage());

                reportSelectAdsFailure(slotNames, requestId, selectAdsDuration, callMs, authMs, selectAdsPrepTime,
                    failedAdsCause, result);
            }

            private void onComplete(final SelectAdsResult result, final List<String> slotNames, final String requestId) {
                // With no listener, this also skips updateAdConfigurationFromUserSession, so
                // session identifiers reach the configuration only when someone is listening.
                if (listener == null) {
                    return;
                }

                // Runs before the callback so the listener sees configuration values refreshed
                // from the current session.
                updateAdConfigurationFromUserSession();

                // Fire call back
                final Map<String, AdSlotResult> ads = result.getAds();
                // The parallel-interstitial listener keeps the slot-name-keyed map and also gets
                // the requested slot names. Other listeners get only the map's values, in the
                // order that map returns them.
                if (listener instanceof ParallelInterstitialController.PALSelectAdsListener) {
                    ((ParallelInterstitialController.PALSelectAdsListener)listener)
                        .onSelectAdsComplete(slotNames, requestId, ads);
                } else {
                    listener.onSelectAdsComplete(requestId, new ArrayList<AdSlotResult>(ads.values()));
                }
            }
        });
    }

    /**
     * Builds and sends one SelectAdsCall. The retry state (enable flag, count and limit) is
     * carried through the arguments rather than in fields, so concurrent requests do not share
     * retry progress.
     */
    protected void selectAdsInternal(final List<String> slotNames, final String requestId,
                 final AdTargetingParameters targetingParamOverrides, final int maxWaterfallLineItems,
                 final int serverSelectAdsExecutionTime, final boolean enableRetryWithDelay, final int retryCount,
                 final int retryCountLimitForCurrentAttempt, final SelectAdsInternalListener listener) {
        final long selectAdsStartTime = System.currentTimeMillis();
        AdLog.d(LOG_TAG, "selectAds called for requestId: " + requestId
                + " targetingParamOverrides: " + targetingParamOverrides
                + " and slotNames: " + (slotNames == null ? "null" : Arrays.toString(slotNames.toArray())));

        // This early return calls neither onSuccess nor onFailure, so the caller's listener is
        // never invoked for a null or empty slot list.
        if ((slotNames == null) || (slotNames.size() == 0)) {
            AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            return;
        }

        final long selectAdsCallPreparationStartTime = System.currentTimeMillis();
        final SelectAdsCall selectAdsCall = new SelectAdsCall(mContext, slotNames, requestId, mClientId);
        selectAdsCall.setContextParameter("device.userAgent", mUserAgent);
        selectAdsCall.setContextParameter("client.maxWaterfallLineItems", maxWaterfallLineItems);
        selectAdsCall.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());
        // The server execution time passed in is used as the call's connection timeout.
        selectAdsCall.setConnectionTimeout(serverSelectAdsExecutionTime);

        final List<Long> installedGames = mConfiguration.getXPromoInstalledGames();
        // The game list is attached only when non-empty, so the engine never receives an empty
        // user.gamelist parameter.
        if (!installedGames.isEmpty()) {
            selectAdsCall.setContextParameter("user.gamelist", new JSONArray(installedGames));
        }

        // Covers only building the call, not auth or network time.
        final long selectAdsPrepTime = System.currentTimeMillis() - selectAdsCallPreparationStartTime;

        callAdEngine(selectAdsCall, targetingParamOverrides, new TimestampedCompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                // callMs and authMs are read from the completion block, where callApi filled them
                // in before invoking onComplete.
                handleSelectAdsInternalResult(result, slotNames, requestId, targetingParamOverrides,
                    maxWaterfallLineItems, this.callMs, this.authMs, selectAdsStartTime, selectAdsPrepTime,
                    serverSelectAdsExecutionTime, enableRetryWithDelay, retryCount,
                    retryCountLimitForCurrentAttempt, listener);
            }
        });
    }

    /**
     * Routes a finished attempt: a successful result goes to onSuccess, and a failure is
     * classified and then either retried or passed to onFailure. Each completed chain therefore
     * produces exactly one listener callback, carrying the final retryCount.
     */
    protected void handleSelectAdsInternalResult(SelectAdsResult result, List<String> slotNames, String requestId,
            AdTargetingParameters targetingParamOverrides, int maxWaterfallLineItems, long callMs, long authMs,
            long selectAdsStartTime, long selectAdsPrepTime, int serverSelectAdsExecutionTime,
            boolean enableRetryWithDelay, int retryCount, int retryCountLimitForCurrentAttempt,
            SelectAdsInternalListener listener) {
        // Check for entire transaction failure
        if(!result.isSuccess()) {
            // Classification happens before the retry decision because the cause decides whether a
            // retry makes sense at all.
            final FailedSelectAdsCause failedAdsCause = getFailedAdsCause(result);

            // Let's see if we should retry or not
            if(enableRetryWithDelay && shouldRetry(failedAdsCause, retryCount,
                retryCountLimitForCurrentAttempt)) {
                // The retry reuses the same listener and start parameters, so the eventual
                // callback describes the whole chain. Each attempt records its own start time,
                // though.
                retrySelectAdsInternal(slotNames, requestId, targetingParamOverrides, maxWaterfallLineItems,
                    serverSelectAdsExecutionTime, retryCount, retryCountLimitForCurrentAttempt, listener);
            } else {
                // Fire failure once no retry is due
                listener.onFailure(result, slotNames, requestId, targetingParamOverrides,
                    callMs, authMs, selectAdsStartTime, selectAdsPrepTime, retryCount, failedAdsCause);
            }
        } else {
            listener.onSuccess(result, slotNames, requestId, targetingParamOverrides, callMs,
                authMs, selectAdsStartTime, selectAdsPrepTime, retryCount);
        }
    }

    /**
     * The count limit is checked first. For example, retryCount 1 with a limit of 2 and cause Http
     * returns true, while the same cause at retryCount 2 returns false.
     */
    protected boolean shouldRetry(FailedSelectAdsCause failedAdsCause, int retryCount,
                  int retryCountLimitForCurrentAttempt) {

        if(retryCount >= retryCountLimitForCurrentAttempt) {
            return false;
        }

        switch (failedAdsCause) {
            // Offline and NoData are treated as final because repeating the request cannot change
            // them; every other cause is retried.
            case NoData:
            case Offline:
                return false;
            default:
                return true;
        }
    }

    protected void retrySelectAdsInternal(final List<String> slotNames, final String requestId,
            final AdTargetingParameters targetingParamOverrides, final int maxWaterfallLineItems,
            final int serverSelectAdsExecutionTime, final int retryCount,
            final int retryCountLimitForCurrentAttempt, final SelectAdsInternalListener listener) {
        final int newRetryCount = retryCount + 1;
        // The delay grows geometrically: initial × 1000 × multiplier^(n−1). For example, an
        // initial value of 1.5 with multiplier 2 gives 1500 ms for the first retry, 3000 ms for
        // the second and 6000 ms for the third.
        final long delayInMilliseconds = (newRetryCount > 0) ? (long)(mConfiguration.getSelectAdsRetryDelayInitial() * 1000L *
            Math.pow(mConfiguration.getSelectAdsRetryDelayMultiplier(), (newRetryCount - 1))) : 0L;

        // Unlike the other schedulers, this dereferences mMainHandler directly, so it assumes
        // start() has run and destroy() has not.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-enters with retries enabled and the incremented count, so shouldRetry sees
                // the progress on the next failure.
                selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxWaterfallLineItems,
                    serverSelectAdsExecutionTime, true, newRetryCount, retryCountLimitForCurrentAttempt, listener);
            }
        }, delayInMilliseconds);
    }

    @Override
    public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {
        // The events list handed to the listener is the same one sent, so the caller can tell
        // which batch succeeded or failed.
        callAdEngine(new ReportCall(mContext, events, mClientId), null, new TimestampedCompletionBlock<ReportResult>() {
            @Override
            public void onComplete(ReportResult result) {
                if (result.isSuccess()) {
                    listener.onReportedEvents(events);
                } else {
                    // The result's shouldRetry flag is passed through, which leaves the decision
                    // to resend to the listener.
                    listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Tries three sources in turn: WebSettings on API 17 and above, then a temporary WebView, then
     * the http.agent system property. Below API 17 the string stays empty, so the WebView route is
     * taken.
     */
    private String getDefaultUserAgent(Context c) {
        String ua = "";

        // On API 17 and above, get the default user agent directly from WebSettings instead
        // of using a webview to discover.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ua = getDefaultUserAgentNewApi();
        }

        // If that is unavailable or fails, fall back to the webview approach.
        if (ua != null && !TextUtils.isEmpty(ua)) {
            return ua;
        } else {
            WebView webview;
            try {
                webview = new WebView(c);
                ua = webview.getSettings().getUserAgentString();
                // The WebView exists only to read its settings and is destroyed right after. If
                // construction throws, the catch falls back to the JVM property.
                webview.destroy();
            } catch (Exception e) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Could not get default user agent from WebView", e);
                }
                ua = System.getProperty("http.agent");
            }
        }
        return ua;
    }

    private String getDefaultUserAgentNewApi() {
        String newApiUa = null;
        try {
            // Exceptions from WebSettings are caught and logged, so failure here yields null and
            // the caller moves on to the WebView fallback.
            newApiUa = WebSettings.getDefaultUserAgent(mContext);
        } catch (Exception e) {
            if(AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", e);
            }
        }

        return newApiUa;
    }

    /**
     * Every engine request passes through here. The global parameters are written first and the
     * per-call overrides after them, then the URL override and the debug flag are applied before
     * authentication.
     */
    protected <Result extends AdEngineResult> void callAdEngine(AdEngineMethodCall<Result> call, AdTargetingParameters targetingParamOverrides, TimestampedCompletionBlock<Result> completionBlock) {
        JSONObject contextParams = new JSONObject();
        // Set our global values
        mGlobalTargetingParameters.addToJSON(contextParams);
        // Set the parameter override
        if (targetingParamOverrides != null) {
            targetingParamOverrides.addToJSON(contextParams);
        }

        // Transfer the built context params from the JSON into the AdEngineMethodCall
        call.copyContextParameters(contextParams);

        // Set our override
        call.setAdEngineURLOverride(mAdEngineUrlOverride);

        // Enable debug mode in the call instance if it's enabled in AdLog
        call.setDebugMode(AdLog.isEnabled());

        callApi(call,false,completionBlock);
    }

    /**
     * Obtains a session, sets its token on the call and executes the call. If the result shows an
     * expired session or a core auth exception, it runs once more with a forced token refresh; a
     * second such result is delivered as it is.
     */
    private <Result extends AdEngineResult> void callApi(final ApiCall<Result> call, final boolean forceAnonAuthRefresh, final TimestampedCompletionBlock<Result> listener) {
        final long authStartTime = System.currentTimeMillis();
        mAuthProvider.initializeUserSession(new AbstractAuthCallback(forceAnonAuthRefresh) {
            @Override
            public void onSuccess(final AnonymousSession session) {
                final long callStartTime = System.currentTimeMillis();
                // Stores timings on the completion block itself. On a forced-refresh retry these
                // are overwritten, so they describe the last pass only.
                listener.authMs = callStartTime - authStartTime;
                call.setToken(session.getApiToken());
                call.execute(new CompletionBlock<Result>() {
                    @Override
                    public void onComplete(Result result) {
                        listener.callMs = System.currentTimeMillis() - callStartTime;
                        if (result.hasAuthSessionExpiredError() || result.hasCoreAuthExceptionError()) {
                            if (forceAnonAuthRefresh) {
                                // Give up, fire complete
                                listener.callMs = System.currentTimeMillis() - callStartTime;
                                listener.onComplete(result);
                            } else {
                                // Call call again but force refresh the token
                                callApi(call, true, listener);
                            }
                        } else {
                            // Happy case
                            listener.onComplete(result);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                listener.authMs = System.currentTimeMillis() - authStartTime;
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize session: " + message);
                }

                // An auth failure becomes an ordinary error result built from the message, so
                // callers handle it like any failed request and never see a separate auth error
                // path.
                Result errorResult = call.createResult(new SimpleHttpResponse(message));
                listener.onComplete(errorResult);
            }
        });
    }

    /**
     * Internal counterpart of SelectAdsListener that carries timing and retry data so the final
     * callback can report them. For each selectAdsInternal chain, one of its two methods is called
     * once the retry decision is final, unless the slot list was empty.
     */
    protected interface SelectAdsInternalListener {
        public void onSuccess(SelectAdsResult result, List<String> slotNames, String requestId,
            AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime,
            long selectAdsPrepTime, int retryCount);
        public void onFailure(SelectAdsResult result, List<String> slotNames, String requestId,
            AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime,
            long selectAdsPrepTime, int retryCount, FailedSelectAdsCause failedAdsCause);
    }

    /**
     * The checks run in a fixed order and the first match wins. Being offline overrides
     * everything, and a non-200 status comes before the auth checks. For example, a 200 response
     * with no auth errors and no data gives NoData, which shouldRetry never retries.
     */
    protected FailedSelectAdsCause getFailedAdsCause(AdEngineResult result) {
        final FailedSelectAdsCause failedAdsCause;

        // No need for retries when we don't even have a connection
        if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
            failedAdsCause = FailedSelectAdsCause.Offline;
        } else {
            if (result.getHttpResponse().getStatusCode() != 200) {
                failedAdsCause = FailedSelectAdsCause.Http;
            } else if (result.hasCoreAuthExceptionError()) {
                failedAdsCause = FailedSelectAdsCause.AuthException;
            } else if (result.hasAuthSessionExpiredError()) {
                failedAdsCause = FailedSelectAdsCause.AuthExpired;
            } else if (!result.hasData()) {
                failedAdsCause = FailedSelectAdsCause.NoData;
            } else {
                // Reached when the response is 200, has data and shows no auth error, yet was
                // still marked unsuccessful.
                failedAdsCause = FailedSelectAdsCause.InvalidData;
            }
        }

        return failedAdsCause;
    }

    protected void reportSelectAdsFailure(List<String> slotNames, String requestId, long selectAdsDuration,
            long selectAdsMs, long authMs, long selectAdsPrepTime, FailedSelectAdsCause cause, AdEngineResult result) {
        // Without a report service, failures are only logged, not reported.
        if (mReportService != null) {
            mReportService.reportSelectAdsFailed(slotNames, requestId, selectAdsDuration, selectAdsMs, authMs,
                    selectAdsPrepTime, cause, result.getErrorMessage());
        }
    }

    protected void reportSelectAdsSuccess(List<String> adSlotNames, String requestId, long duration,
            long selectAdsMs, long authMs, long selectAdsPrepTime, long esTimeSpentCachedResult) {
        if (mReportService != null) {
            mReportService.reportSelectAdsCompleted(adSlotNames, requestId, duration, selectAdsMs, authMs,
                selectAdsPrepTime, esTimeSpentCachedResult);
        }
    }

    /**
     * Assumes start() has run, since mMainHandler is null before it and after destroy().
     */
    protected void runOnMainThread(final Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * Copies the player, network and app identifiers from the current session, plus this service's
     * client id, into the shared configuration. Nothing changes when no session exists yet.
     */
    private void updateAdConfigurationFromUserSession() {
        final AnonymousSession session = mAuthProvider.getUserSession();
        if (session != null) {
            mConfiguration.setPlayerId(session.getPlayerIdFromClientStorage(mContext));
            mConfiguration.setSnid(session.getSnid());
            mConfiguration.setZid(session.getZid());
            mConfiguration.setAppId(session.getApiToken().getAppId());
            mConfiguration.setClientId(mClientId);
        }
    }

    /**
     * Returns false only for codes 40961 through 40964 inclusive. For example, 40960 and 40965 are
     * retryable, while 40962 is not.
     */
    private boolean shouldRetryForCompleteActivityError(int errorCode) {
        // Errors in the reward-limit range are final and not retried
        return (errorCode < E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD)
                || (errorCode > E_W2E_REWARD_CLAIMED);
    }

    /**
     * The first attempt waits the configured initial delay. Later attempts wait base^attempt
     * seconds, which ignores the initial delay. For example, with base 2, attempt 3 waits 8
     * seconds, so 8000 ms.
     */
    private void scheduleRetryForCompleteActivity(final Context context, final IncentivizedCredit credit,
            final CompleteActivityListener listener, final int attempts) {
        double delay = mConfiguration.getIncentivizedCreditValidationInitialDelayInSeconds();
        final double retryDelayBase = mConfiguration.getIncentivizedCreditValidationRetryDelayBase();
        if (attempts > 0) {
            delay = Math.pow(retryDelayBase, attempts);
        }
        // The double is truncated when cast, so fractional milliseconds are dropped; for example,
        // 1.2345 seconds becomes 1234 ms.
        final long delayInMilliseconds = (long)(1000 * delay);
        if(AdLog.isEnabled()){
            AdLog.d(LOG_TAG, "Scheduling completeActivityInternal for attempt:"
                    + attempts + " with a delay of: " + delay + " and delayMs of: " + delayInMilliseconds
                    + " notification count: " + credit.getNotificationCount());
        }
        // A null handler means start() has not run or destroy() has, and the attempt is dropped
        // without notifying the listener.
        final Handler handler = mMainHandler;
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeActivityInternal(context, credit, listener, attempts);
            }
        }, delayInMilliseconds);
    }
}
