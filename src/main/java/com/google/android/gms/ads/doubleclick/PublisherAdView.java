/*
 * Hosts a banner-style ad inside a ViewGroup and hands every operation to a delegate object
 * created in the constructors. Each public method follows the same path: log the call through
 * Logger, return early with a fallback value when DexBridge reports the "com.google.ads" SDK as
 * disabled, otherwise time the matching Impl method with StartTimeStats and return its result. The
 * Impl methods forward straight to the shared adDelegate field, apart from the layout and measure
 * Impls, which centre and size the first child. Public constructors chain to private overloads
 * that start timing and close it once the overload returns.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.Correlator;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.zzaxi;
import com.google.android.gms.internal.ads.zzvl;
import com.google.android.gms.internal.ads.zzxb;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public final class PublisherAdView
  extends ViewGroup
{
  /**
   * Target of every Impl call; it stays null if the SDK was disabled when the view was built, and
   * the Impl methods dereference it without a check, so they rely on the public wrappers'
   * isSDKEnabled gate having passed first.
   */
  private zzxb adDelegate;
  
  // The delegate is only created while the SDK is enabled.
  private PublisherAdView(Context paramContext, StartTimeStats paramStartTimeStats)
  {
    // The super call must come first in Java, so the ViewGroup is always constructed and the log
    // line always written, even when the SDK is disabled and the method returns early.
    super(paramContext);
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;)V");
    // startMeasureIfSDKEnabled both checks the SDK and starts timing under this key; the matching
    // stopMeasure runs in the public constructor once this overload returns.
    if (!DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;)V"))
    {
      return;
    }
    adDelegate = new zzxb(this);
  }
  
  private PublisherAdView(Context paramContext, AttributeSet paramAttributeSet, StartTimeStats paramStartTimeStats)
  {
    super(paramContext, paramAttributeSet);
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    if (!DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"))
    {
      return;
    }
    // The attribute set goes to the delegate together with a true flag; the Context null check
    // runs only after the delegate exists and only on the enabled path, so a disabled SDK skips
    // it.
    adDelegate = new zzxb(this, paramAttributeSet, true);
    Preconditions.checkNotNull(paramContext, "Context cannot be null");
  }
  
  private PublisherAdView(Context paramContext, AttributeSet paramAttributeSet, int paramInt, StartTimeStats paramStartTimeStats)
  {
    super(paramContext, paramAttributeSet, paramInt);
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    if (!DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"))
    {
      return;
    }
    // The style value paramInt reaches only the ViewGroup super constructor; the delegate receives
    // the same arguments as in the two-argument overload and no Context check is made here.
    adDelegate = new zzxb(this, paramAttributeSet, true);
  }
  
  public PublisherAdView(Context paramContext)
  {
    // StartTimeStats.getInstance() is passed only to pick the private overload; that overload
    // never reads the argument.
    this(paramContext, StartTimeStats.getInstance());
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;)V");
    // Closes the timing opened by startMeasureIfSDKEnabled in the private overload; it runs
    // whether or not the SDK was enabled there.
    StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;)V");
  }
  
  public PublisherAdView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, StartTimeStats.getInstance());
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
  }
  
  public PublisherAdView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    // The three-argument overload keeps the style value so XML inflation with a default style
    // reaches super with it.
    this(paramContext, paramAttributeSet, paramInt, StartTimeStats.getInstance());
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
  }
  
  /**
   * Pattern shared by every public method below: log, return when the SDK is disabled, start a
   * measurement keyed by the method signature, run the Impl method, stop the measurement with the
   * same key.
   */
  public final void destroy()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->destroy()V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->destroy()V");
    // The Impl call sits between start and stop so only its time is counted; if it throws, the
    // exception propagates and stopMeasure is not reached.
    destroyImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->destroy()V");
  }
  
  public final AdListener getAdListener()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // With the SDK disabled callers get null instead of the delegate's listener, so they must
      // handle a null result.
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
    AdListener localAdListener = getAdListenerImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
    return localAdListener;
  }
  
  public final AdSize getAdSize()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
    AdSize localAdSize = getAdSizeImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
    return localAdSize;
  }
  
  public final AdSize[] getAdSizes()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSizes()[Lcom/google/android/gms/ads/AdSize;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // On the disabled path the result comes from DexBridge.generateEmptyObject for the array
      // type descriptor rather than from the delegate, and it is cast to AdSize[].
      return (AdSize[])DexBridge.generateEmptyObject("[Lcom/google/android/gms/ads/AdSize;");
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSizes()[Lcom/google/android/gms/ads/AdSize;");
    AdSize[] arrayOfAdSize = getAdSizesImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdSizes()[Lcom/google/android/gms/ads/AdSize;");
    return arrayOfAdSize;
  }
  
  public final String getAdUnitId()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdUnitId()Ljava/lang/String;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // Same fallback as getAdSizes, built for the String type descriptor.
      return (String)DexBridge.generateEmptyObject("Ljava/lang/String;");
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdUnitId()Ljava/lang/String;");
    String str = getAdUnitIdImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAdUnitId()Ljava/lang/String;");
    return str;
  }
  
  public final AppEventListener getAppEventListener()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAppEventListener()Lcom/google/android/gms/ads/doubleclick/AppEventListener;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAppEventListener()Lcom/google/android/gms/ads/doubleclick/AppEventListener;");
    AppEventListener localAppEventListener = getAppEventListenerImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getAppEventListener()Lcom/google/android/gms/ads/doubleclick/AppEventListener;");
    return localAppEventListener;
  }
  
  public final String getMediationAdapterClassName()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getMediationAdapterClassName()Ljava/lang/String;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return (String)DexBridge.generateEmptyObject("Ljava/lang/String;");
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getMediationAdapterClassName()Ljava/lang/String;");
    String str = getMediationAdapterClassNameImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getMediationAdapterClassName()Ljava/lang/String;");
    return str;
  }
  
  public final OnCustomRenderedAdLoadedListener getOnCustomRenderedAdLoadedListener()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getOnCustomRenderedAdLoadedListener()Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getOnCustomRenderedAdLoadedListener()Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;");
    OnCustomRenderedAdLoadedListener localOnCustomRenderedAdLoadedListener = getOnCustomRenderedAdLoadedListenerImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getOnCustomRenderedAdLoadedListener()Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;");
    return localOnCustomRenderedAdLoadedListener;
  }
  
  public final VideoController getVideoController()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // Null on the disabled path, since no delegate may exist to supply a controller.
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
    VideoController localVideoController = getVideoControllerImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
    return localVideoController;
  }
  
  public final VideoOptions getVideoOptions()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return null;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
    VideoOptions localVideoOptions = getVideoOptionsImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
    return localVideoOptions;
  }
  
  public final boolean isLoading()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->isLoading()Z");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // Reports not loading when the SDK is disabled, because no request can have been passed on.
      return false;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->isLoading()Z");
    boolean bool = isLoadingImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->isLoading()Z");
    return bool;
  }
  
  @RequiresPermission("android.permission.INTERNET")
  public final void loadAd(PublisherAdRequest paramPublisherAdRequest)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->loadAd(Lcom/google/android/gms/ads/doubleclick/PublisherAdRequest;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // A disabled SDK makes the load a silent no-op: no exception and no call to loadAdImpl.
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->loadAd(Lcom/google/android/gms/ads/doubleclick/PublisherAdRequest;)V");
    loadAdImpl(paramPublisherAdRequest);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->loadAd(Lcom/google/android/gms/ads/doubleclick/PublisherAdRequest;)V");
  }
  
  @Override
  protected final void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onLayout(ZIIII)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // Nothing is laid out on the disabled path, so any child keeps its previous position.
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onLayout(ZIIII)V");
    onLayoutImpl(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onLayout(ZIIII)V");
  }
  
  @Override
  protected final void onMeasure(int paramInt1, int paramInt2)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onMeasure(II)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      // super.onMeasure is followed by an explicit 0 by 0 size, so the view takes no space while
      // the SDK is disabled; onMeasure must always end with setMeasuredDimension, and this path
      // does so.
      super.onMeasure(paramInt1, paramInt2);
      setMeasuredDimension(0, 0);
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onMeasure(II)V");
    // On the enabled path the size comes from the first child or the ad size in onMeasureImpl.
    onMeasureImpl(paramInt1, paramInt2);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->onMeasure(II)V");
  }
  
  public final void pause()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->pause()V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->pause()V");
    pauseImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->pause()V");
  }
  
  public final void recordManualImpression()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->recordManualImpression()V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->recordManualImpression()V");
    // Forwarded only when enabled; whether it has effect depends on the delegate and the value
    // given to setManualImpressionsEnabled.
    recordManualImpressionImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->recordManualImpression()V");
  }
  
  public final void resume()
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->resume()V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->resume()V");
    resumeImpl();
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->resume()V");
  }
  
  public final void setAdListener(AdListener paramAdListener)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
    setAdListenerImpl(paramAdListener);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
  }
  
  /**
   * Varargs means a call with no arguments passes a zero-length array, which setAdSizesImpl
   * rejects with IllegalArgumentException; when the SDK is disabled that check is never reached
   * and no exception is thrown.
   */
  public final void setAdSizes(AdSize... paramVarArgs)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdSizes([Lcom/google/android/gms/ads/AdSize;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdSizes([Lcom/google/android/gms/ads/AdSize;)V");
    setAdSizesImpl(paramVarArgs);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdSizes([Lcom/google/android/gms/ads/AdSize;)V");
  }
  
  public final void setAdUnitId(String paramString)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdUnitId(Ljava/lang/String;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdUnitId(Ljava/lang/String;)V");
    setAdUnitIdImpl(paramString);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAdUnitId(Ljava/lang/String;)V");
  }
  
  public final void setAppEventListener(AppEventListener paramAppEventListener)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAppEventListener(Lcom/google/android/gms/ads/doubleclick/AppEventListener;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAppEventListener(Lcom/google/android/gms/ads/doubleclick/AppEventListener;)V");
    setAppEventListenerImpl(paramAppEventListener);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setAppEventListener(Lcom/google/android/gms/ads/doubleclick/AppEventListener;)V");
  }
  
  /**
   * Even when enabled the correlator goes to setCorrelatorImpl, whose body is empty, so the
   * argument is dropped after timing.
   */
  @Deprecated
  @KeepForSdk
  public final void setCorrelator(Correlator paramCorrelator)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setCorrelator(Lcom/google/android/gms/ads/Correlator;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setCorrelator(Lcom/google/android/gms/ads/Correlator;)V");
    setCorrelatorImpl(paramCorrelator);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setCorrelator(Lcom/google/android/gms/ads/Correlator;)V");
  }
  
  /**
   * Empty body: the value is neither stored nor forwarded to adDelegate.
   */
  @Deprecated
  @KeepForSdk
  public void setCorrelatorImpl(Correlator paramCorrelator) {}
  
  public final void setManualImpressionsEnabled(boolean paramBoolean)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setManualImpressionsEnabled(Z)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setManualImpressionsEnabled(Z)V");
    setManualImpressionsEnabledImpl(paramBoolean);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setManualImpressionsEnabled(Z)V");
  }
  
  public final void setOnCustomRenderedAdLoadedListener(OnCustomRenderedAdLoadedListener paramOnCustomRenderedAdLoadedListener)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setOnCustomRenderedAdLoadedListener(Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setOnCustomRenderedAdLoadedListener(Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;)V");
    setOnCustomRenderedAdLoadedListenerImpl(paramOnCustomRenderedAdLoadedListener);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setOnCustomRenderedAdLoadedListener(Lcom/google/android/gms/ads/doubleclick/OnCustomRenderedAdLoadedListener;)V");
  }
  
  public final void setVideoOptions(VideoOptions paramVideoOptions)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
    setVideoOptionsImpl(paramVideoOptions);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
  }
  
  /**
   * Returns the delegate's boolean for the zzvl argument, or false when the SDK is disabled.
   */
  public final boolean zza(zzvl paramzzvl)
  {
    Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->zza(Lcom/google/android/gms/internal/ads/zzvl;)Z");
    if (!DexBridge.isSDKEnabled("com.google.ads"))
    {
      return false;
    }
    StartTimeStats localStartTimeStats = StartTimeStats.getInstance();
    localStartTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->zza(Lcom/google/android/gms/internal/ads/zzvl;)Z");
    boolean bool = forwardToDelegateImpl(paramzzvl);
    localStartTimeStats.stopMeasure("Lcom/google/android/gms/ads/doubleclick/PublisherAdView;->zza(Lcom/google/android/gms/internal/ads/zzvl;)Z");
    return bool;
  }
  
  /**
   * The Impl methods below carry no SDK check; they assume adDelegate was created, which holds
   * only if the SDK was enabled at construction.
   */
  public VideoController getVideoControllerImpl()
  {
    return adDelegate.getVideoController();
  }
  
  public void setVideoOptionsImpl(VideoOptions paramVideoOptions)
  {
    adDelegate.setVideoOptions(paramVideoOptions);
  }
  
  public VideoOptions getVideoOptionsImpl()
  {
    return adDelegate.getVideoOptions();
  }
  
  public void destroyImpl()
  {
    adDelegate.destroy();
  }
  
  public AdListener getAdListenerImpl()
  {
    return adDelegate.getAdListener();
  }
  
  public AdSize getAdSizeImpl()
  {
    return adDelegate.getAdSize();
  }
  
  public AdSize[] getAdSizesImpl()
  {
    return adDelegate.getAdSizes();
  }
  
  public String getAdUnitIdImpl()
  {
    return adDelegate.getAdUnitId();
  }
  
  public AppEventListener getAppEventListenerImpl()
  {
    return adDelegate.getAppEventListener();
  }
  
  public OnCustomRenderedAdLoadedListener getOnCustomRenderedAdLoadedListenerImpl()
  {
    return adDelegate.getOnCustomRenderedAdLoadedListener();
  }
  
  @RequiresPermission("android.permission.INTERNET")
  public void loadAdImpl(PublisherAdRequest paramPublisherAdRequest)
  {
    // The request is converted with zzdb() before reaching the delegate's zza overload; a null
    // request throws NullPointerException at that call.
    adDelegate.zza(paramPublisherAdRequest.zzdb());
  }
  
  public void pauseImpl()
  {
    adDelegate.pause();
  }
  
  public void setManualImpressionsEnabledImpl(boolean paramBoolean)
  {
    adDelegate.setManualImpressionsEnabled(paramBoolean);
  }
  
  public void recordManualImpressionImpl()
  {
    adDelegate.recordManualImpression();
  }
  
  public void resumeImpl()
  {
    adDelegate.resume();
  }
  
  public void setAdListenerImpl(AdListener paramAdListener)
  {
    adDelegate.setAdListener(paramAdListener);
  }
  
  public void setAdSizesImpl(AdSize[] paramArrayOfAdSize)
  {
    // Null and zero-length arrays are both rejected; length is never negative, so the <= 0 test
    // matches only the empty case.
    if (paramArrayOfAdSize == null || paramArrayOfAdSize.length <= 0)
    {
      throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
    }
    // Passes the caller's array itself to the delegate's AdSize[] overload of zza; individual null
    // entries are not checked here.
    adDelegate.zza(paramArrayOfAdSize);
  }
  
  public void setAdUnitIdImpl(String paramString)
  {
    adDelegate.setAdUnitId(paramString);
  }
  
  public void setAppEventListenerImpl(AppEventListener paramAppEventListener)
  {
    adDelegate.setAppEventListener(paramAppEventListener);
  }
  
  public void setOnCustomRenderedAdLoadedListenerImpl(OnCustomRenderedAdLoadedListener paramOnCustomRenderedAdLoadedListener)
  {
    adDelegate.setOnCustomRenderedAdLoadedListener(paramOnCustomRenderedAdLoadedListener);
  }
  
  public String getMediationAdapterClassNameImpl()
  {
    return adDelegate.getMediationAdapterClassName();
  }
  
  public boolean isLoadingImpl()
  {
    return adDelegate.isLoading();
  }
  
  public boolean forwardToDelegateImpl(zzvl paramzzvl)
  {
    // The delegate's zza overload for zzvl decides the returned value.
    return adDelegate.zza(paramzzvl);
  }
  
  // Centers the first child inside this view.
  protected void onLayoutImpl(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // ViewGroup.getChildAt returns null when there are no children, so an empty view lays out
    // nothing; any children after the first are not laid out.
    View localView = getChildAt(0);
    // 8 is View.GONE; a gone child is skipped, while an invisible one is still centred.
    if (localView != null && localView.getVisibility() != 8)
    {
      int measuredWidth = localView.getMeasuredWidth();
      int measuredHeight = localView.getMeasuredHeight();
      // Bounds arrive in parent coordinates, so width is right minus left. Example: left 0, right
      // 320, child 300 wide gives (320 - 0 - 300) / 2 = 10; a child 340 wide gives -10 and
      // overhangs both sides equally.
      int left = (paramInt3 - paramInt1 - measuredWidth) / 2;
      // Example: top 0, bottom 100, child 50 high gives 25, so the child spans 25 to 75.
      int top = (paramInt4 - paramInt2 - measuredHeight) / 2;
      // Child coordinates are relative to this view, which is why the offsets start from zero
      // rather than from paramInt1 and paramInt2.
      localView.layout(left, top, measuredWidth + left, measuredHeight + top);
    }
  }
  
  // Uses the child's size if one is shown, otherwise the configured ad size.
  protected void onMeasureImpl(int paramInt1, int paramInt2)
  {
    int width = 0;
    View localView = getChildAt(0);
    int height;
    if (localView != null && localView.getVisibility() != 8)
    {
      // measureChild applies this view's padding to the parent specs before measuring the child,
      // so the child size already respects the incoming limits.
      measureChild(localView, paramInt1, paramInt2);
      width = localView.getMeasuredWidth();
      height = localView.getMeasuredHeight();
    }
    else
    {
      AdSize localAdSize = null;
      try
      {
        // Goes through the public getAdSize wrapper, so the lookup is gated by the SDK check and
        // timed as a nested measurement inside onMeasure's.
        localAdSize = getAdSize();
      }
      catch (NullPointerException localNullPointerException)
      {
        // A NullPointerException from the lookup is passed to zzaxi.zzc with a message and
        // measuring continues as if no size were set.
        zzaxi.zzc("Unable to retrieve ad size.", localNullPointerException);
      }
      if (localAdSize != null)
      {
        Context localContext = getContext();
        // AdSize converts its size to pixels using the Context's display metrics, so the same
        // AdSize yields different pixel values on different screens.
        width = localAdSize.getWidthInPixels(localContext);
        height = localAdSize.getHeightInPixels(localContext);
      }
      else
      {
        // Width is still 0 from its initialisation, so with no child and no ad size the desired
        // size is 0 by 0 before the minimums apply.
        height = 0;
      }
    }
    // Suggested minimums come from the background and minimum-size attributes and raise the
    // desired size when they exceed it.
    int maxWidth = Math.max(width, getSuggestedMinimumWidth());
    int maxHeight = Math.max(height, getSuggestedMinimumHeight());
    // resolveSize fits the desired size to each spec: desired 320 under AT_MOST 300 gives 300,
    // under EXACTLY 400 gives 400, and under UNSPECIFIED stays 320.
    setMeasuredDimension(View.resolveSize(maxWidth, paramInt1), View.resolveSize(maxHeight, paramInt2));
  }
}
