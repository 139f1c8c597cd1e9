/*
 * Queues upload work as messages on one Looper, so the event store is read, marked and cleaned up
 * from a single thread and at most one batch is in flight. Callers send pause, resume,
 * immediate-upload and shutdown messages. handleMessage drops duplicates, and an upload message
 * then either starts a run or marks a follow-up as PENDING. A run takes the non-pending events
 * from local storage, marks them pending and hands them to the remote service. The success or
 * failure callback is posted back to the same Looper, where it deletes or re-queues events and
 * then starts the follow-up at once or schedules the next run after the configured retry interval.
 */
package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * <p/>
 * The AdEventUploader handles uploading events to the backend
 * service on the looper it is given. This ensures that events
 * are only uploaded one batch at a time and allows scheduling the
 * next upload attempt for some configured time later.
 */
class AdEventUploader extends Handler {
    /**
     * Message codes must stay distinct, since handleMessage clears queued messages by code and
     * shutdown is detected by checking for a queued MSG_SHUTDOWN.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_UPLOAD_EVENTS = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;
    private static final String LOG_TAG = AdEventUploader.class.getSimpleName();

    /**
     * When true in a message's data, the upload runs even while paused.
     */
    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";

    /**
     * IDLE means no batch is in flight, UPLOADING means a batch was handed to the remote service,
     * and PENDING means another upload was asked for during that batch and starts once it
     * finishes.
     */
    enum State {IDLE, UPLOADING, PENDING}
    private State mState;
    private AdLocalStorage mStore;
    private AdRemoteService mRemoteService;
    private AdConfiguration mConfig;
    /**
     * Set by shutdown() on the calling thread before the shutdown message is queued; once true,
     * handleMessage ignores every message.
     */
    private boolean mDead;
    private boolean mPaused;
    /**
     * Records that an upload was skipped while paused, so resume queues one replacement.
     */
    private boolean mPendingUpload;

    /**
     * The looper decides which thread runs handleMessage and the posted callbacks; state starts
     * IDLE and nothing is scheduled here, so the first run waits for an upload message.
     */
    AdEventUploader(AdRemoteService remoteService, AdLocalStorage store, AdConfiguration config, Looper looper) {
        super(looper);
        mRemoteService = remoteService;
        mStore = store;
        mDead  = false;
        mConfig = config;
        setState(State.IDLE);
    }

    /**
     * Pause and resume go through the queue, so they take effect in order with messages already
     * queued.
     */
    void pause(){
        this.sendMessage(this.obtainMessage(MSG_PAUSE));
    }

    void resume(){
        this.sendMessage(this.obtainMessage(MSG_RESUME));
    }

    /**
     * Replaces any queued or delayed upload with one forced message, so a scheduled run does not
     * fire again right after this one.
     */
    void sendEventsImmediately() {
        Bundle extraBundle = new Bundle();
        extraBundle.putBoolean(BUNDLE_KEY_FORCED, true);
        Message msg = this.obtainMessage(MSG_UPLOAD_EVENTS);
        msg.setData(extraBundle);
        removeMessages(MSG_UPLOAD_EVENTS);
        this.sendMessage(msg);
    }

    /**
     * Cancels queued uploads and sets mDead first, so waiting messages are dropped even before the
     * shutdown message is reached.
     */
    void shutdown() {
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        this.sendMessage(this.obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(final Message msg) {
        // Posted Runnables bypass handleMessage, so a callback from a run in flight still updates
        // the store after shutdown, but any upload it schedules is dropped here.
        if (mDead || msg == null || hasMessages(MSG_SHUTDOWN)) {
            if(AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            }
            return;
        }

        boolean forced = false;
        Bundle extraBundle = msg.getData();
        if(null!=extraBundle){
            forced = extraBundle.getBoolean(BUNDLE_KEY_FORCED);
        }

        if(AdLog.isEnabled()){
            AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));
        }

        // Clears further queued messages with the same code, so several queued uploads collapse
        // into this one.
        removeMessages(msg.what);
        // Process the message
        switch (msg.what) {
            case MSG_PAUSE:{
                mPaused = true;
            }
            break;
            case MSG_RESUME:{
                mPaused = false;
                if(mPendingUpload){
                    mPendingUpload = false;
                    removeMessages(MSG_UPLOAD_EVENTS);
                    sendMessage(obtainMessage(MSG_UPLOAD_EVENTS));
                    if(AdLog.isEnabled()){
                        AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                    }
                }
            }
            break;

            case MSG_UPLOAD_EVENTS:{
                // A forced upload ignores pause; an unforced one is only remembered in
                // mPendingUpload until resume.
                if(mPaused && !forced){
                    mPendingUpload = true;
                    if(AdLog.isEnabled()){
                        AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                    }
                    return;
                }
                // Only one batch runs at a time; a request during a run becomes PENDING and is
                // served when that run's callback finishes.
                if (getState() == State.UPLOADING) {
                    // If there's already another events upload running, change state to PENDING
                    setState(State.PENDING);
                } else {
                    setState(State.UPLOADING);
                    uploadEvents();
                }
            }
            break;

            case MSG_SHUTDOWN: {
                // no-op. This is here just because we need a MSG_SHUTDOWN
                // for the hasMessages() check at the top.
            }
            default:
                // do nothing
                break;
        }
    }

    private void uploadEvents() {
        // Events already marked pending are excluded, so a batch in flight is not picked up twice.
        List<AdEvent> events = mStore.getNonPendingEvents();
        if (events != null && events.size() > 0) {
            AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));

            // mark events as pending so the next run won't pick them up again
            mStore.setEventsPending(events);

            // Both callbacks post their work back to this looper, so store changes and state
            // updates run on it whatever thread the remote service answers on.
            try {
                mRemoteService.reportEvents(events, new ReportEventsListener() {
                    @Override
                    public void onReportedEvents(List<AdEvent> events) {
                        if(AdLog.isEnabled()) {
                            AdLog.d(LOG_TAG, String.format("Reported %d events successfully", events.size()));
                        }
                        handleUploadEventsSuccess(events);
                    }

                    @Override
                    public void onFailedToReportEvents(List<AdEvent> events, boolean needRetry, String s) {
                        AdLog.e(LOG_TAG, "report fail! " + s);
                        handleUploadEventsFailure(events, needRetry , s);
                    }
                });
            } catch (Exception ev) {
                // A synchronous exception from reportEvents is handled as a retriable failure of
                // the whole batch.
                AdLog.e(LOG_TAG, "Failed to report " + events.size() + " events to remote service", ev);

                /*
                 * If reporting fails with an exception, the events are treated as retriable.
                 */
                handleUploadEventsFailure(events, true, ev.getLocalizedMessage());
            }
        } else {
            // An empty or null batch takes the success path, which deletes nothing and schedules
            // the next run.
            AdLog.d(LOG_TAG, "No events to send right now");

            // call success here so that we don't delete anything
            handleUploadEventsSuccess(events);
        }
    }

    private void handleUploadEventsSuccess(final List<AdEvent> events) {
        this.post(new Runnable() {
            @Override
            public void run() {

                // if events were sent successfully, delete them
                if (events != null && events.size() > 0) {
                    mStore.deleteEvents(events);
                }

                // launch next upload run
                if (getState() == State.PENDING) {
                    // State stays PENDING here; the forced message sees it is not UPLOADING and
                    // starts a new run, which sets UPLOADING.
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    // The retry interval is multiplied by 1000 to give milliseconds; an interval
                    // of 30 delays the next run by 30000 ms.
                    if(!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    private void handleUploadEventsFailure(final List<AdEvent> events
            , final boolean needRetry
            , String s) {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Collects events that reach the retry limit, so they are deleted instead of being
                // handed back through resetEvents.
                List<AdEvent> mRetriedLimitedEvents = new ArrayList<AdEvent>();
                // if report failed due to retriable error, update attempt count in local database
                if (needRetry) {
                    ListIterator<AdEvent> it = events.listIterator(events.size());
                    AdEvent event = null;
                    while (it.hasPrevious()) {
                        event = it.previous();
                        // Example: with a retry limit of 3, an event at attempt 2 goes to 3, meets
                        // the limit and is moved out of events; one at attempt 1 goes to 2 and
                        // stays.
                        event.incrementAttemptCount();

                        // Discard events that reached the retry limit
                        if (event.getAttemptCount() >= mConfig.getEventRetryLimit()) {
                            mRetriedLimitedEvents.add(event);
                            it.remove();
                        }
                    }

                    // After the loop, events holds only events still under the limit; their new
                    // counts are saved before they are reset.
                    mStore.updateEventAttemptCount(events);
                    if(AdLog.isEnabled() && mRetriedLimitedEvents.size() > 0) {
                        AdLog.v(LOG_TAG, "Retry limit reached for " + mRetriedLimitedEvents.size() + " event(s), will delete");
                    }
                    mStore.deleteEvents(mRetriedLimitedEvents);
                    mStore.resetEvents(events);
                } else {
                    // A non-retriable failure discards the whole batch.
                    mStore.deleteEvents(events);
                }

                // launch next upload run
                if (getState() == State.PENDING) {
                    // Same follow-up rule as after a success: a PENDING request runs now,
                    // otherwise the next run is delayed.
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    if(!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    /*
     * Private state getter/setter
     */
    private State getState() {
        return mState;
    }

    private void setState(State state) {
        mState = state;
    }

    /**
     * Used only to name a message in verbose logs; unknown codes read UNKNOWN.
     */
    private String getMessageWhatString(int what) {
        String s;
        switch (what) {
            case MSG_SHUTDOWN:
                s = "SHUTDOWN";
                break;
            case MSG_UPLOAD_EVENTS:
                s = "UPLOAD_EVENTS";
                break;
            case MSG_PAUSE:
                s = "PAUSE";
                break;
            case MSG_RESUME:
                s = "RESUME";
                break;
            default:
                s = "UNKNOWN";
        }
        return s;
    }
}
