/*
 * Keeps an anonymous user session and refreshes it on the thread of the Looper given to the
 * constructor. Callers queue refresh requests with refreshNow or refreshLater, each carrying an
 * optional callback. handleMessage takes out the callback and either hands back the cached session
 * or asks the provider to authenticate. In the second case it blocks the looper thread on a latch
 * until AnonymousAuthListener gets the result, stores any new session in the shared mUserSession
 * field, notifies the callback and releases the latch. A shutdown message clears every pending
 * message, including delayed refreshes.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

/**
 * Handler used to refresh the user session.
 */
public class AuthHandler extends Handler {
    
    /**
     * Codes for msg.what; handleMessage does nothing for any other value.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_TOKEN = 1;
    
    
    private static final String LOG_TAG = AuthHandler.class.getSimpleName();
    /**
     * Stored as the application context, which is what authenticateUser hands to the provider.
     */
    private final Context mContext;
    
    /**
     * User session
     */
    private AnonymousSession mUserSession = null;
    
    /**
     * provider and persistence 
     */
    private AnonymousAuthorizationProvider mProvider = null;

    public AuthHandler(Context context, AnonymousAuthorizationProvider provider, Looper authLooper) {
        super(authLooper);
        this.mContext = context.getApplicationContext();
        this.mProvider = provider;
    }
    
    /**
     * Returns the user session
     * @return
     */
    public AnonymousSession getUserSession() {
        // Null until the first successful refresh; a failed refresh leaves the previous session in
        // place.
        return this.mUserSession;
    }
    
    /**
     * Refresh token now.
     * @param listener
     * @return
     */
    public boolean refreshNow(AbstractAuthCallback listener) {
        // Returns false when the message cannot be queued, for example when the looper is
        // quitting.
        return sendMessage(obtainMessage(MSG_REFRESH_TOKEN, listener));
    }
    
    /**
     * Refresh the session later
     * @param listener
     * @param delayedTime
     * @return
     */
    public boolean refreshLater(AbstractAuthCallback listener, long delayedTime) {
        // delayedTime is in milliseconds from now, so refreshLater(cb, 5000) runs the refresh
        // about five seconds later unless shutdown removes it first.
        return sendMessageDelayed(obtainMessage(MSG_REFRESH_TOKEN, listener), delayedTime);
    }
    
    /**
     * Shutdown handler
     * @return
     */
    public boolean shutdown() {
        // Queued behind messages already due, so those run first; delayed refreshes and any
        // message still pending when this is handled are dropped.
        return sendEmptyMessage(MSG_SHUTDOWN);
    }
    
    /**
     * Refresh the session and notify the listener of the result.
     * @param listener
     * @return
     */
    protected boolean refreshSessionAndNotifyListener(final AbstractAuthCallback listener) {
        
        // Is the listener waiting for a force refresh
        boolean forceRefresh = (listener != null) ? listener.shouldForceRefresh() : false;
        
        // Is the session available and not expired
        boolean isSessionAvailable =  (this.mUserSession != null && !this.mUserSession.hasExpired());

        // Example: with a cached unexpired session and a null listener, nothing is authenticated;
        // a listener whose shouldForceRefresh is true authenticates even then.
        if (forceRefresh || !isSessionAvailable) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }
            
            
            // A new listener with its own one-count latch is made for each refresh, so results
            // from an earlier attempt cannot end this wait.
            AnonymousAuthListener authListener = new AnonymousAuthListener(listener);
            
            // Authenticate User
            authenticateUser(authListener);

            // Wait for results
            return waitForResults(authListener);
        }

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Session already available");
        }
        
        // Call success
        if (listener != null) {
            listener.onSuccess(this.mUserSession);
        }
        return true;
    }

    /**
     * Authenticate the user
     * @param authListener
     */
    protected void authenticateUser(AnonymousAuthListener authListener) {
        if (this.mProvider == null) {
            // Completes synchronously, so the latch is already released and waitForResults returns
            // false at once.
            authListener.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
            return;
        }
        this.mProvider.authenticateAnonymousUser(this.mContext, authListener);
    }

    /**
     * Blocks until the listener has a result
     * @param authListener
     * @return
     */
    protected boolean waitForResults(AnonymousAuthListener authListener) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }
        
        // Waits for result
        if (authListener.waitForResult()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }
            return true;
        }
        else {
            // Failed refresh
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh failed");
            }
            return false;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(final Message msg) {
        // Process an incoming message
        switch(msg.what) {
            case MSG_SHUTDOWN:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received shutdown message");
                }
                // A null token removes every pending callback and message; the looper itself keeps
                // running.
                removeCallbacksAndMessages(null);
                break;
                
            case MSG_REFRESH_TOKEN:
                // Null when the message carried no callback; the refresh still runs, only without
                // notification.
                AbstractAuthCallback authCallback = extractAuthCallback(msg);
                refreshSessionAndNotifyListener(authCallback);
                break;
           
        }

    }
    
    /**
     * Validate and extract the AbstractAuthCallback from the message.
     */
    protected AbstractAuthCallback extractAuthCallback(Message message) {
        AbstractAuthCallback result = null;
        Object mutableObject = message.obj;
        if (mutableObject != null) {
            // A null obj already fails instanceof; any other type also leaves result null.
            if (mutableObject instanceof AbstractAuthCallback) {
                result = (AbstractAuthCallback) mutableObject;
            }
        }
        return result;
    }

    /**
     * AnonymousAuth listener allow this class to get invoke when an an AnonymousSession is available.
     * 
     *
     */
    protected class AnonymousAuthListener implements CompletionBlock<AnonymousSessionResult> {

        private AbstractAuthCallback mAuthCallback;
        private CountDownLatch mDoneSignal;
        /**
         * Set by onComplete before countDown, and the latch makes that write visible to the thread
         * returning from await.
         */
        private boolean mResult;

        public AnonymousAuthListener(AbstractAuthCallback authCallback) {
            this.mAuthCallback = authCallback;
            this.mDoneSignal = new CountDownLatch(1);
            this.mResult = false;
        }

        public boolean waitForResult() {
            try {
                // No timeout: waits until onComplete runs.
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    // After an interrupt, mResult is returned as it stands, which stays false if
                    // onComplete has not run yet.
                    AdLog.w(LOG_TAG, "Done signal interrupted: " + e);
                }
            }
            return mResult;
        }

        @Override
        public void onComplete(AnonymousSessionResult result) {
            AnonymousSession session = result.getSession();
            
            // Extract the session
            if (session != null) {
                this.mResult = true;
                // Only a non-null session replaces the cached one.
                AuthHandler.this.mUserSession = session;
            } else {
                this.mResult = false;
            }

            try {
                // The finally below releases the waiting thread even if onError or onSuccess
                // throws.
                if (this.mAuthCallback != null) {
                    if (session == null) {
                        this.mAuthCallback.onError(result.getErrorMessage());
                    } else {
                        this.mAuthCallback.onSuccess(session);
                    }
                }
            } finally {
                // Countdown the signal.
                mDoneSignal.countDown();
            }
        }
    }

}
