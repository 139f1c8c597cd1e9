/*
 * Stores ad events in a local database and keeps the last banner and full-screen impression
 * details in shared preferences. Each database method holds mSynchLock while it opens the
 * database, does its work and closes it in a finally block, so threads never overlap on the
 * connection. mEventCount tracks how many events are stored: start loads it on the handler thread,
 * addEvent increments it and deleteEvents decrements it, and addEvent refuses new events once it
 * reaches the configured maximum. The impression details are process-wide static caches, read
 * lazily and written back on each set.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DefaultAdLocalStorage implements AdLocalStorage {
    private static final String LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY = "fullscreenImpressionDetails";
    private static final String LAST_BANNER_IMPRESSION_DETAILS_KEY = "bannerImpressionDetails";
    private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
    private static final String OPEN_DB_ERROR = "Could not open database";

    private final static String LOG_TAG = DefaultAdLocalStorage.class.getSimpleName();
    /**
     * The preferences, and the two impression caches below, are static: they are shared by all
     * instances and outlive destroy.
     */
    private static SharedPreferences sSharedPreferences = null;
    private static AdImpressionDetails sLastFullScreenImpressionDetails = null;
    private static AdImpressionDetails sLastBannerImpressionDetails = null;

    /**
     * One lock serializes all database access for this instance. The monitor is reentrant, so
     * updateEventAttemptCount can call addEvent while holding it.
     */
    private final Object mSynchLock = new Object();
    private final HandlerThread mHandlerThread;
    private ZMobileAdsDatabase mDb;
    private Handler mHandler;
    private AdConfiguration mConfig;
    /**
     * Stays 0 until the sync task posted by start has run, so before then the cap check in
     * addEvent counts no stored events.
     */
    private long mEventCount = 0;

    DefaultAdLocalStorage(AdConfiguration config,  HandlerThread handlerThread) {
        mConfig = config;
        mHandlerThread = handlerThread;
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {
        // The database is created only when absent, so calling start again after destroy creates a
        // new one.
        if (mDb == null) {
            mDb = new ZMobileAdsDatabase(context);
        }
        // Without a thread nothing is posted, so pending flags are not reset and the count stays
        // 0. The thread must already be started, or getLooper returns null.
        if (mHandlerThread != null) {
            mHandler = new Handler(mHandlerThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The reset runs before the count sync, and both run on the handler thread
                    // rather than the caller's thread.
                    resetAllEvents();
                    syncEventCount();
                }
            });

        }
    }


    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {

    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
        mDb = null;
    }

    @Override
    public void addEvent(AdEvent adEvent) {
        if (adEvent == null) {
            return;
        }

        // A non-null id means the event was already stored, which prevents inserting the same
        // event twice.
        if (adEvent.getId() != null) {
            return; // cannot add event, already added
        }

        // the number of stored events is capped by the configuration
        if (mEventCount >= mConfig.getEventRecordMax()) {
            return;
        }

        synchronized (mSynchLock) {
            try {
                mDb.open();

                // Only a result other than -1 counts as success: the event gets its id, the count
                // grows and the transaction is marked successful. With -1 the id stays null, so a
                // later call may try again.
                long eventId = mDb.insertEvent(adEvent);
                if (eventId != -1) {
                    adEvent.setId(eventId);
                    mEventCount++;
                    mDb.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    /**
     * Deletes the given pending events from the database
     * @param events
     */
    @Override
    public void deleteEvents(List<AdEvent> events) {
        // The list of events must not be null
        synchronized (mSynchLock) {
            try {
                mDb.open();

                // Attempt to delete the list of events from the database
                int rowsDeleted = mDb.deletePendingEvents(events);
                // The count changes only when every listed row was deleted. Example: three events
                // with two rows deleted leaves mEventCount unchanged and the transaction not
                // marked successful.
                if (rowsDeleted == events.size()) {
                    mEventCount-=rowsDeleted;
                    mDb.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, "Could not deleteEvents", e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    @Override
    public List<AdEvent> getNonPendingEvents() {
        // Stays null when the database throws, so callers get null rather than an empty list.
        List<AdEvent> events = null;
        synchronized (mSynchLock) {
            try {
                mDb.open();

                // Attempt to retrieve the list of events from the database
                events = mDb.getAllNonPendingEvents();
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
        return events;
    }

    /**
     * Marks the given events as pending
     * @param events
     */
    @Override
    public void setEventsPending(List<AdEvent> events) {
        // A null list is ignored; the same holds for resetEvents.
        if (events == null) {
            return;
        }

        synchronized (mSynchLock) {
            try {
                mDb.open();
                mDb.updatePendingOnEvents(events, true);
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    /**
     * Resets the given events back to NOT pending
     * @param events
     */
    @Override
    public void resetEvents(List<AdEvent> events) {
        if (events == null) {
            return;
        }

        synchronized (mSynchLock) {
            try {
                mDb.open();
                mDb.updatePendingOnEvents(events, false);
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    /**
     * Resets all stored events back to NOT pending
     */
    @Override
    public void resetAllEvents() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // Clears the pending flag on every stored event, so anything marked pending before
                // start becomes visible to getNonPendingEvents again.
                mDb.updatePendingOnEvents(mDb.getAllEvents(), false);
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    /**
     * Update event's attempt count in the db
     *
     * @param events
     */
    @Override
    public void updateEventAttemptCount(List<AdEvent> events) {
        // Requires a non-null list, since its size is read before any check.
        List<AdEvent> updateList = new ArrayList<>(events.size());
        Iterator<AdEvent> iter = events.iterator();

        synchronized (mSynchLock) {
            while (iter.hasNext()) {
                AdEvent event = iter.next();
                // Events that are not yet persisted to the local DB
                // (no id yet) are stored instead of being updated.
                if (event.getId() == null) {
                    // Events with no id are inserted rather than updated. addEvent takes the same
                    // lock again, and it can still drop an event once the cap is reached.
                    this.addEvent(event);
                } else {
                    updateList.add(event);
                }
            }

            if (!updateList.isEmpty()) {
                try {
                    mDb.open();

                    int rowsUpdated = mDb.updateEventAttemptCount(updateList);

                    // The transaction is marked successful only if at least one row was updated.
                    if (rowsUpdated != 0) {
                        mDb.setTransactionSuccessful();
                    }
                } catch (SQLException e) {
                    AdLog.e(LOG_TAG, "Could not open database", e);
                } finally {
                    mDb.close();
                }
            }
        }
    }



    /**
     * Initially sync the mEventCount with the number of events stored in the database
     */
    private void syncEventCount() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // Replaces the in-memory count with the number of rows currently stored.
                mEventCount = mDb.getEventCount();
            } catch (SQLException e) {
                AdLog.e(LOG_TAG, OPEN_DB_ERROR, e);
            } finally {
                // Always make sure to close the database
                mDb.close();
            }
        }
    }

    public static AdImpressionDetails getLastFullScreenAdImpressionDetails(Context context) {
        // Locks on the key string constant, which is interned, so every caller of the full-screen
        // getter and setter shares one lock.
        synchronized (LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY) {
            if (sLastFullScreenImpressionDetails == null) {
                final String lastImpressionDetail = getSharedPreferences(context).getString(LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY, null);
                // With nothing stored, null is returned and the cache stays empty, so later calls
                // read preferences again.
                if (lastImpressionDetail == null) {
                    return null;
                }
                sLastFullScreenImpressionDetails = new AdImpressionDetails(lastImpressionDetail);
            }

            return sLastFullScreenImpressionDetails;
        }
    }

    public static void setLastFullScreenAdImpressionDetails(Context context, AdImpressionDetails impressionDetails) {
        synchronized (LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY) {
            // The cache is updated before the write, so the getter returns the new value at once.
            sLastFullScreenImpressionDetails = impressionDetails;
            persistImpressionDetail(context, LAST_FULL_SCREEN_IMPRESSION_DETAILS_KEY, impressionDetails);
        }
    }

    public static AdImpressionDetails getLastBannerAdImpressionDetails(Context context) {
        synchronized (LAST_BANNER_IMPRESSION_DETAILS_KEY) {
            if (sLastBannerImpressionDetails == null) {
                final String lastImpressionDetail = getSharedPreferences(context).getString(LAST_BANNER_IMPRESSION_DETAILS_KEY, null);
                if (lastImpressionDetail == null) {
                    return null;
                }
                sLastBannerImpressionDetails = new AdImpressionDetails(lastImpressionDetail);
            }

            return sLastBannerImpressionDetails;
        }
    }

    public static void setLastBannerAdImpressionDetails(Context context, AdImpressionDetails impressionDetails) {
        synchronized (LAST_BANNER_IMPRESSION_DETAILS_KEY) {
            sLastBannerImpressionDetails = impressionDetails;
            persistImpressionDetail(context, LAST_BANNER_IMPRESSION_DETAILS_KEY, impressionDetails);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // The first context passed in is used to open the preferences. Later contexts are ignored
        // once the field is set.
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES,
                                                              Context.MODE_PRIVATE);
        }

        return sSharedPreferences;
    }

    private static void persistImpressionDetail(Context context,
                                                String key,
                                                AdImpressionDetails impressionDetails) {
        SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences(context).edit();
        // Stored as the object's toString form, which the getters read back through the
        // AdImpressionDetails(String) constructor.
        sharedPrefsEditor.putString(key, impressionDetails.toString());
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPrefsEditor.apply();
    }
}
