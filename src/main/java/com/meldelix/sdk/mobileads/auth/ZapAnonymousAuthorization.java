package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Flow:
 * <ol>
 *     <li>Call {@code #authenticateAnonymousUser(Context, CompletionBlock)}.</li>
 *     <li>Get deviceId from storage.</li>
 *     <li>If deviceId is not stored, generate a new deviceId and store it.</li>
 *     <li>If stored anonymousUserId is not known, then call {@code RegisterDeviceCall}</li>
 *     <li>If anonymousUserId is known, or once it has been retrieved from the register device call,
 *     then call {@code IssueTokenCall}.</li>
 *     <li>Pass the results of the issuetoken call to all {@code CompletionBlock}s that registered
 *     to be notified of completion.</li>
 * </ol>
 */
public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {
    /**
     * Non-null apart from the first ever call: an entry is added before the in-progress check, so
     * every caller is held here until one shared request finishes.
     */
    private static final String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();
    private final String mAppId;
    private static ZapAnonymousAuthorization sSharedInstance;
    private final List<CompletionBlock<AnonymousSessionResult>> mCompletionBlocks = new ArrayList<>();
    private volatile AnonymousSession session;
    /**
     * Guarded by this instance's monitor. True from the first queued caller until onResult has
     * dispatched to every waiting block.
     */
    private boolean mRequestInProgress = false;
    /**
     * Built once from the first Context passed in. Later Contexts are ignored, so all instances
     * share one set of values read from preferences.
     */
    private static ZapAnonymousAuthorizationStorage sStorage;

    private ZapAnonymousAuthorization(final String appId) {
        mAppId = appId;
    }

    /**
     * Creates or retrieves an existing ZapAnonymousAuthorization singleton. This prevents multiple
     * concurrent requests from firing while a request is already in flight, and stores shared
     * resources to prevent repeated reading and writing to disk.
     *
     * @param appId The current application id.  Note that multiple application ids cannot be
     *              used with one application.  If you attempt to pass in a different application id
     *              this method will return null.
     * @return A singleton instance of ZapAnonymousAuthorization, or null if the appId passed in
     * is empty or differs from the instance already created.
     */
    public static synchronized ZapAnonymousAuthorization getSharedInstance(final String appId) {
        // Rejects both null and "" before any instance is created, so an empty id can never become
        // the shared app id.
        if(TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return null;
        }
        if (sSharedInstance == null) {
            sSharedInstance = new ZapAnonymousAuthorization(appId);
        }
        // The first non-empty appId fixes the singleton for the life of the process. Any later,
        // different id gets null rather than a second instance.
        if (!appId.equals(sSharedInstance.mAppId)) {
            Log.e(LOG_TAG, "Cannot change ZapAnonymousAuthorization appId from " + sSharedInstance.mAppId + " to " + appId + ". Returning null instead.");
            return null;
        }
        return sSharedInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void authenticateAnonymousUser(final Context context, final CompletionBlock<AnonymousSessionResult> completionBlock) {
        authenticateAnonymousUser(ServiceThreadPoolExecutor.getSharedThreadPool(), context, completionBlock);

    }


    /**
     * Runs the anonymous authorization on the given executor.
     *
     * @param executor        A specific executor used to call the anonymous authorization.
     * @param context         An application context used to store data between launches.
     * @param completionBlock The completion that should be run once we have either a token or an error.
     */
    public synchronized void authenticateAnonymousUser(final
                                                       Executor executor,
                                                       final Context context, final
    CompletionBlock<AnonymousSessionResult> completionBlock) {

        // Queue the caller before checking the flag. A caller that arrives while a request is
        // running still receives that request's result.
        mCompletionBlocks.add(completionBlock);
        if (!mRequestInProgress) {
            mRequestInProgress = true;

        } else {
            //Another request is in progress - we have to wait for completion blocks to run
            return;
        }
        // Only the caller that starts a request reaches this point. Waiting callers never touch
        // storage or the network.
        ZapAnonymousAuthorizationStorage storage = getStorage(context);

        final String deviceId = storage.getDeviceId();
        final String anonymousUserId = storage.getAnonymousUserId();
        //If user is not registered, register the user. Otherwise call #issueToken
        if (anonymousUserId != null) {
            callIssueToken(executor,anonymousUserId, deviceId);
        } else {
            callRegisterDevice(executor, deviceId, storage);
        }
    }

    /**
     * @param deviceId The device id
     * @param storage The storage object
     */
    void callRegisterDevice(final Executor executor,final String deviceId, final ZapAnonymousAuthorizationStorage storage) {
        RegisterDeviceCall registerDeviceCall = new RegisterDeviceCall(deviceId);
        registerDeviceCall.execute(executor, new CompletionBlock<RegisterDeviceResult>() {
            @Override
            public void onComplete(RegisterDeviceResult result) {
                String userId = result.getUserId();

                // The id is persisted before the token call, so a later failure of that call does
                // not force another registration.
                if (userId != null) {
                    storage.setAnonymousUserId(userId);

                    callIssueToken(executor,userId, deviceId);

                } else {
                    // A failed registration still has to reach onResult. Otherwise
                    // mRequestInProgress stays true and every later caller only queues.
                    onResult(new AnonymousSessionResult(null, result.getErrorMessage()));
                }
            }
        });
    }

    /**
     * @param userId The user id to use when getting a token.
     */
    void callIssueToken(Executor executor,String userId, String deviceId) {

        IssueTokenCall tokenCall = new IssueTokenCall(mAppId, userId, deviceId);
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "ZADE: starting Issue token call");
        }
        tokenCall.execute(executor, new CompletionBlock<IssueTokenResult>() {
            @Override
            public void onComplete(IssueTokenResult result) {

                AnonymousSessionResult sessionResult = new AnonymousSessionResult(result.getSession(), result.getErrorMessage());
                // Overwritten on every result, including failures, so the static getters return ""
                // or null after an error.
                session = sessionResult.getSession();
                onResult(sessionResult);

            }
        });
    }

    /**
     * Called when we have either a session object or an error. Ensures all listeners receive the
     * result, and then empties the list of registered listeners.
     *
     * @param result The result object
     */
    synchronized void onResult(AnonymousSessionResult result) {
        for (int i = 0; i < mCompletionBlocks.size(); i++) {
            MainThreadExecutor.postResult(result, mCompletionBlocks.get(i));
        }
        //Clear listeners
        mCompletionBlocks.clear();
        mRequestInProgress = false;
    }



    static synchronized ZapAnonymousAuthorizationStorage getStorage(final Context context) {
        if (sStorage == null) {
            sStorage = new ZapAnonymousAuthorizationStorage(context);
        }
        return sStorage;
    }

    /**
     * Formats the session as "snid:zid". For example, snid 1 and zid "abc" give "1:abc". Returns
     * "" until a session exists.
     */
    public static synchronized String getAnonymousZid() {
        if (sSharedInstance == null || sSharedInstance.session == null) {
            return "";
        }
        int snid = sSharedInstance.session.getSnid();
        String zid = sSharedInstance.session.getZid();

        return new StringBuilder(Integer.toString(snid)).append(":").append(zid).toString();
    }

    public static synchronized String getZid() {
        if (sSharedInstance == null || sSharedInstance.session == null) {
            return "";
        }
        return sSharedInstance.session.getZid();
    }

    public static synchronized String getPlayerId(final Context context) {
        if (sSharedInstance == null || sSharedInstance.session == null) {
            return "";
        }
        return sSharedInstance.session.getPlayerIdFromClientStorage(context);
    }

    /**
     * Unlike the getters above it, this is not synchronized. It returns null, not "", when there
     * is no session.
     */
    public static ApiToken getApiToken(){
        if(sSharedInstance != null && sSharedInstance.session != null){
            return sSharedInstance.session.getApiToken();
        }
        return null;
    }
}
