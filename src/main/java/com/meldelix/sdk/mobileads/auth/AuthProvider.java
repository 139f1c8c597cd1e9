package com.meldelix.sdk.mobileads.auth;

/**
 * Auth provider interface
 *
 */
public interface AuthProvider {

    /**
     * Initialize a session for the anonymous user.
     * 
     * @param callback
     */
    public void initializeUserSession(final AbstractAuthCallback callback);

    /**
     * Returns an anonymous session.
     * @return
     */
    public AnonymousSession getUserSession();
}
