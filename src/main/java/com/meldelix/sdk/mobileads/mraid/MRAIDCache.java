package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Key/value store the creative reaches through the mraidinternal:// cache commands.
 */
public interface MRAIDCache {
  void cacheGet(Context context, String key, CompletionBlock<String> callback);

  void cacheSet(Context context, String key, String value);

  void cacheRemove(Context context, String key);

  void clear(Context context);
}
