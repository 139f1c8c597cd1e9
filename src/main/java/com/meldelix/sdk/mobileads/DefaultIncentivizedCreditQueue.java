/*
 * Holds incentivized credits in the shared PendingCreditStorage and delivers them to the app's
 * AdsDelegate. It resends them on a timer until the app reports them processed or the retry limit
 * is reached. All storage and pause-state work runs on one background HandlerThread through
 * CreditHandler messages, and delegate callbacks are posted to the main thread. start() must run
 * first, because addCredit, onCreditProcessed and setAdsDelegate send through the handler it
 * creates.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
   
    private static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();
    
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private PendingCreditStorage mCreditStorage;
    private HandlerThread mCreditThread;
    private CreditHandler mCreditHandler;
    private Handler mMainHandler;
    
    DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }
    
    @Override
      public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // The main-looper handler is how CreditHandler hands processCredit calls to the main
        // thread.
        mMainHandler = new Handler(context.getMainLooper());
        // Retrieve our stored credits
        mCreditStorage = PendingCreditStorage.getSharedStorage(context);
        
        // Start our handler thread and message handler queue
        mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper() is called on the next line.
        mCreditThread.start();
        
        // The first QUEUE message is delayed by the retry interval, configured in seconds (30
        // becomes 30,000 ms). Each handled QUEUE message schedules the next one, which forms the
        // periodic resend loop.
        mCreditHandler = new CreditHandler(mCreditStorage, mReportService, mConfiguration, 
                mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(delegate);
        
        // Post first Queue message with delay set based on configuration
        mCreditHandler.sendEmptyMessageDelayed(CreditHandler.MESSAGE_TYPE_QUEUE, 
                (mConfiguration.getIncentivizedCreditRetryInterval() * 1000L));
    }

    @Override
    public void destroy() {
        // Clearing the handler's messages first ends the self-rescheduling QUEUE chain. quit()
        // then stops the looper, and any messages still queued are dropped.
        if (mCreditHandler != null) {
            mCreditHandler.removeCallbacksAndMessages(null);
            mCreditHandler = null;
        }
        
        if (mCreditThread != null) {
            mCreditThread.quit();
            mCreditThread = null;
        }
        
        // Dropping the main handler's callbacks discards delegate calls that were posted but have
        // not run yet.
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }
    
    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        // This requires start() to have run, since mCreditHandler is created there.
        mCreditHandler.setAdsDelegate(delegate);
    }
    
    /*
     * Public IncentivizedCreditQueue interface methods
     */

    @Override
	public void addCredit(IncentivizedCredit credit) {
    	// Only add Credit if credit has a valid initial Credit object with required fields set
        if (credit != null && credit.hasRequiredFields()) {
        	// While this flag is set, handleQueuedCredits skips the credit, so only the IMMEDIATE
        	// message below sends it.
        	credit.setExpValidationReqInProgress(true);
            // Saving and sending go through the handler thread, in order with sweeps and removals,
            // rather than running on the caller's thread.
            mCreditHandler.sendMessage(
                mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
        }
    }

    @Override
    public void onCreditProcessed(IncentivizedCredit credit) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        }
        
        // Removal is queued too, so it runs after any earlier save or send for the same credit.
        mCreditHandler.sendMessage(
            mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }

    @Override
    public List<IncentivizedCredit> getCredits() {
        // Before start() there is no storage, so an empty list is returned.
        return (mCreditStorage == null) ? new ArrayList<IncentivizedCredit>() 
                : mCreditStorage.getPendingCredits();
    }

    @Override
    public void pause() {
        if (mCreditHandler != null) {
            // Pause and resume are messages, so mPaused is only touched on the handler thread and
            // takes effect after messages already queued.
            mCreditHandler.pause();
        }
    }

    @Override
    public void resume() {
        if (mCreditHandler != null) {
            mCreditHandler.resume();
        }
    }    

    private static class CreditHandler extends Handler {
        
        /**
         * Message codes dispatched in handleMessage; QUEUE is the periodic sweep and IMMEDIATE is
         * a newly added credit.
         */
        public static final int MESSAGE_TYPE_QUEUE = 1;
        public static final int MESSAGE_TYPE_IMMEDIATE = 2;
        public static final int MESSAGE_TYPE_PAUSE = 3;
        public static final int MESSAGE_TYPE_RESUME = 4;
        public static final int MESSAGE_TYPE_PROCESSED = 5;
        
        private final PendingCreditStorage mCreditStorage;
        private final AdReportService mReportService;
        private final AdConfiguration mConfiguration;
        private final Handler mMainHandler;
        private AdsDelegate mDelegate;
        /**
         * mPaused and mPendingSend are read and written only inside handleMessage, on the handler
         * thread.
         */
        private boolean mPaused;
        private boolean mPendingSend;
        
        public CreditHandler(PendingCreditStorage creditStorage, AdReportService reportService, 
                AdConfiguration configuration, Looper looper, Handler mainHandler) {
            super(looper);
            mCreditStorage = creditStorage;
            mReportService = reportService;
            mConfiguration = configuration;
            mMainHandler = mainHandler;
        }
        
        public void setAdsDelegate(AdsDelegate delegate) {
            mDelegate = delegate;
        }
        
        public void pause() {
            sendEmptyMessage(MESSAGE_TYPE_PAUSE);
        }
        
        public void resume() {
            sendEmptyMessage(MESSAGE_TYPE_RESUME);
        }
        
        private void runOnMainThread(Runnable runnable) {
            mMainHandler.post(runnable);
        }
        
        /**
         * One sweep sends one notification for each stored credit that has no validation request
         * in progress.
         */
        private void handleQueuedCredits() {
            List<IncentivizedCredit> creditList = mCreditStorage.getPendingCredits();
            if (creditList != null) {
                // Skip credits with a validation request in progress, send the rest
                for(IncentivizedCredit credit : creditList) {
                    // Don't send notification while a validation request is in progress for this credit
                	if (credit.isExpValidationReqInProgress()) {
                		continue;
                    }
                    sendNotification(credit);
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "Notification sent for rewardClaim: "+ credit.getRewardClaim());
                    }
                }
            }
        }
        
        private void sendNotification(final IncentivizedCredit credit) {
            // With no delegate, the failed attempt is reported but the count is not incremented,
            // so the credit is retried on a later sweep without using up its limit.
            if (mDelegate == null) {
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), 
                        credit.getNotificationCount(), false, false);
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, 
                        "No delegate configured to receive Incentivized Credit notifications");
                }
                return;
            }
            
            // Make sure credit hasn't exceeded retry limits
            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                mCreditStorage.removeCredit(credit);
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), 
                        credit.getNotificationCount(), true, (mDelegate != null));
                return;
            }
            
            // Update count, report and store credit state
            credit.incrementNotificationCount();
            mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), 
                    credit.getNotificationCount(), false, true);
            mCreditStorage.saveCredit(credit);
            
            // Run delegate on main thread
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread; the app confirms through onCreditProcessed, which
                    // removes the credit from storage.
                    mDelegate.processCredit(credit);
                }
            });
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_TYPE_QUEUE:
                // While paused, the sweep does not reschedule, so the timer stops until a resume
                // restarts it.
                if (mPaused) {
                    // While paused, defer sending until resumed
                    mPendingSend = true;
                    if (AdLog.isEnabled()) {
                        AdLog.i(LOG_TAG, "Deferred sending of credits, service is paused");
                    }
                    return;
                }
                
                // Queue and handle processing of any stored credits
                handleQueuedCredits();
                
                // Queue next message
                sendEmptyMessageDelayed(MESSAGE_TYPE_QUEUE, 
                        (mConfiguration.getIncentivizedCreditRetryInterval() * 1000L));
                break;
            case MESSAGE_TYPE_IMMEDIATE:
                if (msg.obj instanceof IncentivizedCredit) {
                    IncentivizedCredit credit = (IncentivizedCredit)msg.obj;
                    // The credit is saved and sent at once, whether or not the queue is paused.
                    mCreditStorage.saveCredit(credit);
                    // Attempting to directly send notification
                    sendNotification(credit);
                } else if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: "+ msg.obj);
                }
                break;
            case MESSAGE_TYPE_PROCESSED:
                if (msg.obj instanceof IncentivizedCredit) {
                    IncentivizedCredit credit = (IncentivizedCredit)msg.obj;
                    // The processed event is reported before the credit is removed, so future
                    // sweeps no longer see it.
                    mReportService.reportIncentivizedCreditProcessed(credit.getAdSlotName(), 
                            credit.getImpressionId(), credit.getSurfaceName());
                    mCreditStorage.removeCredit(credit);
                } else if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: "+ msg.obj);
                }
                break;
            case MESSAGE_TYPE_PAUSE:
                mPaused = true;
                break;
            case MESSAGE_TYPE_RESUME:
                mPaused = false;
                // A resume restarts the sweep only if a QUEUE message arrived while paused.
                // removeMessages keeps a second timer chain from starting. If no sweep came due
                // during the pause, the existing delayed message simply continues.
                if (mPendingSend) {
                    // There is a pending send to process, remove pending status and process queue
                    mPendingSend = false;
                    removeMessages(MESSAGE_TYPE_QUEUE);
                    sendEmptyMessage(MESSAGE_TYPE_QUEUE);
                }
                break;
            default:
                // Unknown codes go to Handler's default handling.
                super.handleMessage(msg);
            }
        }
        
    }

}
