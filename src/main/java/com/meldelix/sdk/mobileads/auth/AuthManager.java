package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.HandlerThread;

/**
 * Owns one worker thread and AuthHandler, created lazily by start and dropped by shutdown.
 */
public class AuthManager implements AuthProvider {
    
    /**
     * ms delay if allowed to retry later
     */
    protected long RETRY_DELAY_IN_MILLIS = 5000;
    
    /**
     * Worker thread used for handling any authentication for the Ads SDK
     */
    protected HandlerThread mAuthWorkerThread;
    
    /**
     * Authentication Handler
     */
    protected AuthHandler mAuthHandler;
    
    /**
     * Anonymous provider for authenitcation.
     */
    protected AnonymousAuthorizationProvider mAuthProvider;
    
    
    /**
     * Create an AuthManager with the given AuthProvider.
     * @param provider
     */
    public AuthManager(AnonymousAuthorizationProvider provider) {
        this.mAuthProvider = provider;
    }
    
    /**
     * Start the auth flow
     * @param context
     */
    public void start(Context context, boolean retryLater, AbstractAuthCallback authCallback) {
        // Create the worker thread
        if (this.mAuthWorkerThread == null) {
            // Only the first call after construction or shutdown creates the thread. Later calls
            // reuse it and ignore the new context.
            this.mAuthWorkerThread = new HandlerThread("AuthWorkerThread");
            this.mAuthWorkerThread.start();
    
            // Create the Auth Handler
            this.mAuthHandler = new AuthHandler(context, this.mAuthProvider, this.mAuthWorkerThread.getLooper());
        }
        
        // Retry now or later?
        if (retryLater) {
            // A RETRY_DELAY_IN_MILLIS of 5000 delays the refresh by 5 seconds.
            this.mAuthHandler.refreshLater(authCallback, RETRY_DELAY_IN_MILLIS);
        }
        else {
            this.mAuthHandler.refreshNow(authCallback);
        }
    }
    
    /**
     * Shutdown worker thread.
     */
    public void shutdown() {
        // Shutdown handler
        if (this.mAuthHandler != null) {
            this.mAuthHandler.shutdown();
            // The held session goes with the handler, so a later start begins with no session.
            this.mAuthHandler = null;
        }
        
        // Shutdown thread
        if (this.mAuthWorkerThread != null) {
            this.mAuthWorkerThread.quit();
            this.mAuthWorkerThread = null;
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.auth.AuthProvider#initializeUserSession(com.meldelix.sdk.mobileads.auth.AbstractAuthCallback)
     */
    @Override
    public void initializeUserSession(final AbstractAuthCallback callback) {
        // Before start or after shutdown, the callback fails at once on the caller's thread.
        if (this.mAuthHandler == null) {
            callback.onError("AuthWorker unavailable");
            return;
        }
        
        // Return the current session
        AnonymousSession session = this.mAuthHandler.getUserSession();

        // Check if the session is valid
        if(session != null) {
            if(session.hasExpired()) {
                session = null;
            }
        }

        if (session != null) {              
            // A valid cached session is delivered synchronously. Otherwise the callback runs later
            // on the worker thread.
            callback.onSuccess(session);
        }
        else {
            // Time to refresh. We may be in a failed state
            if (session == null) {
                this.mAuthHandler.refreshNow(callback);
            }
        }
    }
    
    @Override
    public AnonymousSession getUserSession() {
        AnonymousSession result = null;
        if (this.mAuthHandler != null) {
            // May return an expired session or null; initializeUserSession is the path that checks
            // expiry.
            result = this.mAuthHandler.getUserSession();
        }
        return result;
    }
}
