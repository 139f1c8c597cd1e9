/*
 * Stores string values by key in a private SharedPreferences file whose name is given at
 * construction or defaulted. Reads hand their result straight to the callback before returning,
 * and every write commits before returning. The preferences object is fetched once from the first
 * context passed in and reused for all later calls.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.mraid.MRAIDCache;

/**
 * Default {@link com.meldelix.sdk.mobileads.mraid.MRAIDCache} implementation.
 *
 * @see com.meldelix.sdk.mobileads.mraid.MRAIDCache
 */
public class MRAIDDefaultCache implements MRAIDCache {
  private static final String DefaultCacheName = "com.meldelix.MRAIDCache";

  private final String mCacheName;

  private SharedPreferences mCache;

  public MRAIDDefaultCache() {
    this(DefaultCacheName);
  }

  public MRAIDDefaultCache(String cacheName) {
    mCacheName = cacheName;
  }

  @Override
  public void cacheGet(Context context, String key, CompletionBlock<String> callback) {
    String value;
    // A key that was never set, or was removed, passes null to the callback.
    value = getDefaultCache(context).getString(key, null);
    callback.onComplete(value);
  }

  @Override
  public void cacheSet(Context context,
                                String key,
                                String value) {
    SharedPreferences.Editor editor = getDefaultCache(context).edit();
    editor.putString(key, value);
    // commit writes synchronously and blocks the calling thread until the file is saved.
    editor.commit();
  }

  @Override
  public void cacheRemove(Context context, String key) {
    SharedPreferences.Editor editor = getDefaultCache(context).edit();
    editor.remove(key);
    editor.commit();
  }

  @Override
  public void clear(Context context) {
    SharedPreferences.Editor editor = getDefaultCache(context).edit();
    editor.clear();
    editor.commit();
  }

  protected SharedPreferences getDefaultCache(Context context) {
    // The check is not synchronized, and the context of the first call alone decides which
    // preferences instance is cached.
    if (mCache == null) {
      mCache = context.getSharedPreferences(mCacheName, Context.MODE_PRIVATE);
    }
    return mCache;
  }
}
