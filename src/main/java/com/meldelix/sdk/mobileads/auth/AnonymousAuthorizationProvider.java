package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Authenticates the anonymous user and hands back its session.
 */
public interface AnonymousAuthorizationProvider {

    void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> completionBlock);
}
