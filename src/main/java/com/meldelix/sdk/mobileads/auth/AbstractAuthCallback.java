package com.meldelix.sdk.mobileads.auth;

public abstract class AbstractAuthCallback {
    private boolean mForceRefresh = false;
    
    /**
     * With forceRefresh true, AuthHandler authenticates again even when it already holds a
     * session.
     */
    public AbstractAuthCallback(boolean forceRefresh) {
        mForceRefresh = forceRefresh;
    }
    
    /**
     * Notify listener of success
     * @param session
     */
    public abstract void onSuccess(AnonymousSession session);
    
    /**
     * Notify listener of error
     * @param errorMessage
     */
    public abstract void onError(String errorMessage);
    
    /**
     * Listener always wants fresh session.  Ignore any cached stuff.
     * @return
     */
    public boolean shouldForceRefresh() {
        return this.mForceRefresh;
    }

}
