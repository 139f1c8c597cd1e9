package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DefaultAdStandInLoadService
 * This class should over-ride the Loading aspect of the Ads SDK service.
 */
public class DefaultAdStandInLoadService implements AdStandInLoadService {

    private static final String LOG_TAG = DefaultAdStandInLoadService.class.getSimpleName();
    private MRAIDWebView mMRAIDWebView;
    private MRAIDContent mMRAIDContent;
    private Context mContext;
    private AdConfiguration mConfiguration;
    
    public DefaultAdStandInLoadService(AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    /* Interface methods */
    
    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // The context is kept only so the load callbacks can pass it to AdLog.m. The delegate and
        // options passed to start are not used.
        mContext = context;
        
        AdLog.setEnabled(true);
        AdLog.setMemoryLogEnabled(true);
        AdLog.m(LOG_TAG, "Before loading in MRAID Stand-In Ad", context);
        
        /*
         * Start loading required items. 
         */
        loadAd(context);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
    	// Only use when we need to completely destroy the loader service, not just pause it.
        mMRAIDWebView.destroy();
        // After destroy, mConfiguration is null, so loadAd must not be called again on this
        // instance.
        mMRAIDWebView = null;
        mConfiguration = null;
    }

    /**
     * Load results never reach an AdsDelegate. They are only logged through onLoaded and
     * onFailedToLoad.
     */
    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    	// Intentionally empty / No Op definition
    }
    
    /**
     * Initializes and preloads the MRAID Stand-In Ad.
     * @param context
     */
    @Override
    public void loadAd(Context context) {
    	
    	AdLog.d(LOG_TAG, "Starting loadAd of Stand-In Ad");

        String standInPayload = mConfiguration.getStandInPayload(); 
		String standInPayloadType = mConfiguration.getStandInPayloadType();
		JSONObject contentObject = new JSONObject();
		AdContent content = null;

		try {
			contentObject.put("payload", standInPayload);
			contentObject.put("payloadType", standInPayloadType);
			content = new AdContent(contentObject);
		} catch (JSONException e) {
			// On this path no web view is created, nothing is loaded and neither onLoaded nor
			// onFailedToLoad runs.
			AdLog.e(LOG_TAG, "Unable to create development mode ad content, " + e.getLocalizedMessage());
			return;
		}

    	mMRAIDContent = MRAIDContent.createFromAdContent(content, context);
    	// The delegate holds this service so it can forward the load result back to it.
    	StandInMRAIDDelegate delegate = new StandInMRAIDDelegate(context, this);
    	mMRAIDWebView = new MRAIDWebView(context, delegate);
        mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
    }
    
    /* Internal callbacks from MRAID Delegate */
    
    /**
     * Callback method run when the MRAID Ad Stand-In has loaded successfully
     * 
     */
    public void onLoaded() {
    	// A successful load is only logged; nothing here shows the ad.
    	AdLog.m(LOG_TAG, "Loaded MRAIDWebView successfully", mContext);
    }
    
    /**
     * Callback method run when the MRAID Stand-In failed to load
     * 
     */
    public void onFailedToLoad() {
    	AdLog.m(LOG_TAG, "Failed to load MRAIDWebView.", mContext);
    }
    
    /* Internal class definitions */
    
    /*
     * Internal implementation of MRAIDDelegate for callbacks and ways to talk back to our providing class
     */
    private class StandInMRAIDDelegate implements MRAIDDelegate {
    	
        private Context mContext;
        private DefaultAdStandInLoadService mService;
        
        StandInMRAIDDelegate(Context context, DefaultAdStandInLoadService service) {
            mContext = context;
            mService = service;
        }
    	
        @Override
        public void onLoaded(MRAIDWebView mraidWebView) {
            AdLog.d(LOG_TAG, "Loaded Stand-In MRAIDWebView succesfully.");            
            
            // Callback back to our parent Service to let it know
            mService.onLoaded();
        }

        @Override
       public void onFailedToLoad(MRAIDWebView mraidWebView) {
        	// Failed to load the ad!
            AdLog.e(LOG_TAG, "Failed to load Stand-In MRAIDWebView.");            

            // Callback back to our parent Service to let it know
            mService.onFailedToLoad();
        }

		/**
		 * All other MRAID requests are ignored. The void callbacks do nothing, and the boolean
		 * ones return false, which declines expand, resize, video playback, dialogs and view
		 * changes.
		 */
		@Override
		public void close(MRAIDWebView view) {
		}

		@Override
		public void collapse(MRAIDWebView view) {
		}

		@Override
		public void credit(MRAIDWebView view, String payload, String signature) {
		}

		@Override
		public boolean expand(MRAIDWebView view) {
			return false;
		}

		@Override
		public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view) {
			// Features are built from the context passed to loadAd, not the one stored by start.
			return new MRAIDSupportedFeatures(mContext);
		}

		@Override
		public void hideView(MRAIDWebView webView, View view) {
		}

		@Override
		public void openMRAID(MRAIDWebView view, String url) {
		}

		@Override
		public void openURL(MRAIDWebView view, String url) {
		}

		@Override
		public boolean playVideo(MRAIDWebView view, String url,
				final PlayVideoCallback callback) {
			return false;
		}

		@Override
		public void proceed(MRAIDWebView view) {
		}

		@Override
		public void report(MRAIDWebView view, String eventType, JSONObject eventParameters) {
		}

		@Override
		public void reportAdConsent(JSONObject eventParameters) {
		}

		@Override
		public boolean resize(MRAIDWebView view, JSONObject resizeProperties,
				MRAIDBridge bridge) {
			return false;
		}

		@Override
		public boolean showFacebookRequestDialog(
				Map<String, String> inputParams,
				final FacebookRequestDialogCallback callback) {
			return false;
		}

		@Override
		public boolean showFullscreenAd(MRAIDWebView view) {
			return false;
		}

		@Override
		public boolean showView(MRAIDWebView webView, View view) {
			return false;
		}

		@Override
		public void toast(MRAIDWebView view, String message, int duration) {
		}

		@Override
		public void useCustomClose(MRAIDWebView view, boolean useCustomClose) {
		}
    };
}
