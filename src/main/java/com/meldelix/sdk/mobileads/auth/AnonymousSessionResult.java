/*
 * Holds the outcome of an anonymous authentication: a session on success, or an error message on
 * failure. AuthHandler checks the session first and reads the message only when the session is
 * null.
 */
package com.meldelix.sdk.mobileads.auth;

public class AnonymousSessionResult {
    
    /**
     * Succesful result of the session
     */
    private final AnonymousSession mSession;
    
    /** 
     * Failure case
     */
    private final String mErrorMessage;
    
    
    public AnonymousSessionResult(AnonymousSession session, String errorMessage) {
        this.mSession = session;
        this.mErrorMessage = errorMessage;
    }

    public AnonymousSession getSession() {
        return mSession;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

}
