package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Wraps one SQLite database. Each open() begins a transaction that close() ends. Work is committed
 * only if setTransactionSuccessful is called in between; otherwise it is rolled back.
 */
public class ZMobileAdsDatabase {
    private static final String LOG_TAG = ZMobileAdsDatabase.class.getSimpleName();
    /**
     * Keeps each IN (...) clause at 100 bound values, under the SQLite limit of 999 variables.
     */
    private static final int MAX_BATCH_SIZE = 100;

    private final SQLiteOpenHelper mOpenHelper;
    private final Context mContext;

    private SQLiteDatabase mDb;

    /** Database table names */
    private interface DbTables {
        String INCENTIVIZED_CREDITS_TABLE = "incentivized_credit";
        String EVENTS_TABLE = "events";
        String CLIENT_STORAGE_TABLE = "client_storage_service";

        /**
         * Drives both the drop on upgrade and deleteAll. A table left out of this list survives
         * both.
         */
        String[] ALL_TABLE_NAMES = {
                INCENTIVIZED_CREDITS_TABLE,
                EVENTS_TABLE,
                CLIENT_STORAGE_TABLE
        };
    }

    /** Client storage DB fields */
    private interface ClientStorageDbFields {
        String NAME = "name";
        String VALUE = "value";
        String EXPIRY_DATE = "expiry_date";
    }

    /** Incentivized credits DB fields */
    private interface IncentivizedCreditDbFields {
        // ad info
        String AD_SLOT_NAME = "adSlotName";
        String IMPRESSION_ID = "impressionId";

        // rewarded ad data
        String REWARD_CLAIM = "w2eRewardClaim";
        String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        String PROVIDER_PAYLOAD = "w2eProviderPayload";
        String PROVIDER_SIGNATURE = "w2eProviderPayloadSignature";

        // number of times the user has been notified of the pending credits
        String NOTIFICATION_COUNT = "notificationCount";
    }

    /** Custom SQLiteOpenHelper to help manage the database. */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /** Database name */
        private static final String DATABASE_NAME = "mobileads.sqlite";

        /** Database version - increment to trigger onUpgrade */
        private static final int DATABASE_VERSION = 114;

        /**
         * Initializes a database helper object.
         * @param context The application context.
         */
        public DatabaseHelper(Context context) {
            // Any change to DATABASE_VERSION runs onUpgrade, which drops every table and all
            // stored data.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabaseTables(db);
        }

        /**
         * Creates database tables.
         * @param db The SQLiteDatabase instance to update.
         */
        private void createDatabaseTables(SQLiteDatabase db) {
            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Creating database " + DATABASE_NAME);
            }

            // This table has no primary key. Every column except notificationCount is NOT NULL, so
            // an insert without one of them fails.
            createTable(db,
                    DbTables.INCENTIVIZED_CREDITS_TABLE,
                    new FieldDef[]{
                            new FieldDef(IncentivizedCreditDbFields.AD_SLOT_NAME,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef(IncentivizedCreditDbFields.REWARD_CLAIM,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef(IncentivizedCreditDbFields.REWARD_CLAIM_SIGNATURE,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef(IncentivizedCreditDbFields.PROVIDER_PAYLOAD,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef(IncentivizedCreditDbFields.PROVIDER_SIGNATURE,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef(IncentivizedCreditDbFields.NOTIFICATION_COUNT,
                                    FieldDef.FieldType.INTEGER),
                            new FieldDef(IncentivizedCreditDbFields.IMPRESSION_ID,
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                    });
            // An INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns _id on insert. pending
            // and attempts default to 0, so new events start as non-pending with no attempts.
            createTable(db,
                    DbTables.EVENTS_TABLE,
                    new FieldDef[]{
                            new FieldDef("_id",
                                    FieldDef.FieldType.INTEGER,
                                    new String[]{"NOT NULL", "PRIMARY KEY"}),
                            new FieldDef("customFields",
                                    FieldDef.FieldType.TEXT,
                                    "NOT NULL"),
                            new FieldDef("pending",
                                    FieldDef.FieldType.BOOLEAN,
                                    new String[]{"NOT NULL", "DEFAULT 0"}),
                            new FieldDef("attempts",
                                    FieldDef.FieldType.INTEGER,
                                    new String[]{"NOT NULL", "DEFAULT 0"}),
                    });
            // name is the primary key, so a plain insert of an existing name fails. expiry_date
            // may be null.
            createTable(db,
                    DbTables.CLIENT_STORAGE_TABLE,
                    new FieldDef[]{
                            new FieldDef(ClientStorageDbFields.NAME,
                                    FieldDef.FieldType.TEXT,
                                    new String[]{"NOT NULL", "PRIMARY KEY"}),
                            new FieldDef(ClientStorageDbFields.VALUE,
                                    FieldDef.FieldType.TEXT, "NOT NULL"),
                            new FieldDef(ClientStorageDbFields.EXPIRY_DATE,
                                    FieldDef.FieldType.NUMERIC)
                    });
            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Created database " + DATABASE_NAME);
            }
        }

        /**
         * Creates a table with the given parameters.
         * @param db The SQLiteDatabase instance to update.
         * @param tableName The table name to create.
         * @param fieldDefs List of all the table's field definitions.
         */
        private static void createTable(SQLiteDatabase db,
                                        String tableName,
                                        FieldDef[] fieldDefs) {
            StringBuilder fieldList = new StringBuilder();
            for (FieldDef def : fieldDefs) {
                // Adds a comma only between fields, never before the first or after the last.
                if (fieldList.length() != 0) {
                    fieldList.append(",");
                }
                // Special SQLite cases -- expand here for more special cases as needed.
                String fieldType = (FieldDef.FieldType.BOOLEAN == def.fieldType
                        ? "TINYINT(1)"
                        : def.fieldType.name());
                StringBuilder fieldParams = new StringBuilder();
                for (String param : def.fieldParams) {
                    fieldParams.append(" " + param);
                }
                // BOOLEAN is written as TINYINT(1); other types use the enum name. Example:
                // FieldDef("pending", BOOLEAN, {"NOT NULL", "DEFAULT 0"}) gives "pending
                // TINYINT(1) NOT NULL DEFAULT 0".
                fieldList.append(def.fieldName + " " + fieldType + fieldParams.toString());
            }
            // IF NOT EXISTS lets this run again without error. A table that already exists keeps
            // its old columns, even if the definitions here have changed.
            String sqlCreate = "CREATE TABLE IF NOT EXISTS "
                    + tableName
                    + " ("
                    + fieldList.toString()
                    + ");";
            db.execSQL(sqlCreate);
            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Created table " + tableName);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Upgrading ZMobileAds database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
            }

            // Drops every table whatever the old version is. No data is carried over to the new
            // version.
            for (String tableName : DbTables.ALL_TABLE_NAMES) {
                db.execSQL(String.format(
                        Locale.US,
                        "DROP TABLE IF EXISTS %s; ",
                        DatabaseUtils.sqlEscapeString(tableName)));
            }

            // Rebuilds the empty tables with the current definitions.
            createDatabaseTables(db);
        }

        /** Definition for a database table field */
        private static class FieldDef {
            /**
             * DOUBLE is emitted as the literal type name, which SQLite gives REAL affinity.
             */
            enum FieldType {TEXT, INTEGER, NUMERIC, DOUBLE, BOOLEAN};

            public String fieldName;
            public FieldType fieldType;
            public String[] fieldParams;

            /**
             * Create a new field definition. Uses a special constructor to allow no
             * parameter arguments to be passed in if necessary.
             * @param fieldName The name of the field.
             * @param fieldType The type of the field.
             */
            public FieldDef(String fieldName,
                            FieldType fieldType) {
                // An empty parameter array makes createTable append only the name and the type.
                this(fieldName, fieldType, new String[0]);
            }

            /**
             * Create a new field definition.  Uses a special constructor to allow a single
             * parameter argument to be passed in without having to create a String[].
             * @param fieldName The name of the field.
             * @param fieldType The type of the field.
             * @param fieldParams Field parameters.
             */
            public FieldDef(String fieldName,
                            FieldType fieldType,
                            String fieldParams) {
                this(fieldName, fieldType, new String[]{fieldParams});
            }

            /**
             * Create a new field definition.
             * @param fieldName The name of the field.
             * @param fieldType The type of the field.
             * @param fieldParams Field parameters.
             */
            public FieldDef(String fieldName,
                            FieldType fieldType,
                            String[] fieldParams) {
                this.fieldName = fieldName;
                this.fieldType = fieldType;
                this.fieldParams = fieldParams;
            }
        }
    }

    public ZMobileAdsDatabase(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    /**
     * Open the database stored in this {@link ZMobileAdsDatabase} instance.
     * Always call close() after open() to avoid memory leaks.
     *
     * @return this {@link ZMobileAdsDatabase} for chaining
     * @throws SQLException if the database could not be opened
     */
    public ZMobileAdsDatabase open() throws SQLException {
        // The first call may create or upgrade the file, so onCreate or onUpgrade can run inside
        // open().
        mDb = mOpenHelper.getWritableDatabase();
        // Every read and write made through this instance runs inside this transaction until
        // close().
        mDb.beginTransaction();
        return this;
    }

    /**
     * Marks the transaction started in open() as successful.
     */
    public void setTransactionSuccessful() { mDb.setTransactionSuccessful(); }

    /**
     * Call close() after open() to avoid memory leaks.
     */
    public void close() {
        if (mDb != null && mDb.isOpen()) {
            // endTransaction commits only if the transaction was marked successful. A full disk or
            // another SQL error is logged at verbose level, never thrown, so close() itself does
            // not fail.
            if (mDb.inTransaction()) {
                try {
                    mDb.endTransaction();
                } catch (SQLiteFullException e) {
                    AdLog.v(LOG_TAG, "Could not end transaction because database or disk is full");
                } catch (SQLException e) {
                    AdLog.v(LOG_TAG, "SQL Exception: " + e.getMessage());
                }
            }
            // mDb keeps its reference after this. Using the instance again requires calling open()
            // first.
            mOpenHelper.close();
        }
    }

/*********************************************************************
 * Event Table
 *********************************************************************/
    /**
     * Get all Events that are not marked as pending from the database.
     *
     * @return a List of all Events that are not marked as pending in the database.
     * If no such Events exist in the database, this will return an
     * empty List. Will NOT return {@code null}.
     */
    public List<AdEvent> getAllNonPendingEvents() {
        List<AdEvent> events = new ArrayList<AdEvent>();
        Cursor cursor = null;
        try {
            // Only rows with pending = 0 are selected: new events and events whose pending flag
            // was set back to false.
            cursor = mDb.query(
                    DbTables.EVENTS_TABLE, new String[]{"*"},
                    "pending = 0", null, null, null, null);

            // A row that fails JSON parsing is skipped. A runtime error partway through ends the
            // loop but keeps the events already read, so the list may be partial.
            try {
                while (cursor.moveToNext()) {
                    try {
                        events.add(new AdEvent(cursor));
                    } catch (JSONException e) {
                        // purposely not checking for isEnabled:
                        // A failed event should be noticed.
                        AdLog.e(LOG_TAG, "Could not parse event from store, will ignore", e);
                    }
                }
            } catch (RuntimeException e) {
                // purposely not checking for isEnabled:
                // It should be certain that we have a problem if this comes up
                AdLog.e(LOG_TAG, "Problem while querying for non pending events", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Get all Events from the database. This may be a very large number,
     * so caution must be used!
     *
     * @return a List of all Events in the database. This will return an
     * empty List if there are no Events in the database.
     * Will NOT return {@code null}.
     */
    public List<AdEvent> getAllEvents() {
        List<AdEvent> events = new ArrayList<AdEvent>();
        Cursor cursor = null;
        try {
            cursor = mDb.query(DbTables.EVENTS_TABLE,
                    new String[]{"*"},
                    null, null, null, null, null);

            // Same handling as for non-pending events: bad rows are skipped, and a runtime error
            // returns whatever was read so far.
            try {
                while (cursor.moveToNext()) {
                    try {
                        events.add(new AdEvent(cursor));
                    } catch (JSONException e) {
                        // purposely not checking for isEnabled:
                        // A failed event should be noticed.
                        AdLog.e(LOG_TAG, "Could not parse event from store, will ignore", e);
                    }
                }
            } catch (RuntimeException e) {
                // purposely not checking for isEnabled:
                // It should be certain that we have a problem if this comes up
                AdLog.e(LOG_TAG, "Problem while querying for non pending events", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Get the total number of Events in the database.
     *
     * @return the number of events in the database as a long.
     */
    public long getEventCount() {
        // The count includes both pending and non-pending rows.
        return DatabaseUtils.queryNumEntries(mDb, DbTables.EVENTS_TABLE);
    }

    /**
     * Updates the pending field for a Collection of Event IDs in the database.
     *
     * @param events  a collection of Events whose IDs will be updated
     * @param pending true if the pending field should be set to true, false otherwise
     * @return the number of events updated.
     */
    public int updatePendingOnEvents(List<AdEvent> events, boolean pending) {
        int updateCount = 0;

        ContentValues values = new ContentValues();
        // The boolean is stored as 1 or 0, matching the "pending = 0" and "pending = 1" filters
        // used elsewhere.
        values.put("pending", pending);

        // A null or empty list returns 0 without touching the database.
        if (events == null || events.size() == 0) {
            // nothing to do
            return 0;
        }

        // The size of this statement may exceed the SQLite limit (999)
        // in cases where many Events are attempted to be updated,
        // so we must batch the updates.
        Iterator<AdEvent> eventIter = events.iterator();
        List<String> ids = new ArrayList<String>(MAX_BATCH_SIZE);

        while (eventIter.hasNext()) {
            int batchCount = 0;
            // Example: 250 events are updated in batches of 100, 100 and 50, each batch with its
            // own placeholder list.
            while (batchCount < MAX_BATCH_SIZE && eventIter.hasNext()) {
                AdEvent e = eventIter.next();
                ids.add(String.valueOf(e.getId()));
                ++batchCount;
            }

            String placeholders = makePlaceholders(batchCount);
            String whereStatement = String.format(Locale.US, "%s IN (%s)",
                    "_id", placeholders);

            String[] idArray = ids.toArray(new String[] {});
            // Adds only the rows actually matched. Ids that are no longer in the table add
            // nothing.
            updateCount += mDb.update(DbTables.EVENTS_TABLE, values, whereStatement, idArray);

            ids.clear();
        }

        return updateCount;
    }

    /**
     * Updates the attempt count of a given event.
     * This operation takes place in a transaction.
     * @param events events to update
     * @return total count of events that were updated.
     */
    public int updateEventAttemptCount(List<AdEvent> events) {
        int updateCount = 0;
        ContentValues values = new ContentValues();
        // Sorts the caller's list in place. The grouping below relies on this order putting equal
        // attempt counts next to each other.
        Collections.sort(events, AdEvent.ATTEMPT_COMPARATOR);
        List<String> updateIds = new ArrayList<String>(MAX_BATCH_SIZE);

        int i = 0;
        // Example: attempt counts [1, 1, 2] give two updates, attempts = 1 on two ids and attempts
        // = 2 on one. A run of 150 events with the same count splits into 100 and 50. An empty
        // list returns 0.
        while (i < events.size()) {
            // Get the first attempt #
            int currentAttemptValue = events.get(i).getAttemptCount();
            // Writes the count held in memory. Nothing is incremented in SQL.
            values.put("attempts", currentAttemptValue);

            // Keep adding event ids of events with the same attempt count...
            for (; i < events.size(); i++) {
                if (updateIds.size() >= MAX_BATCH_SIZE) {
                    // batch limit reached, the rest goes into the next batch
                    break;
                }
                AdEvent e = events.get(i);
                if (e.getAttemptCount() != currentAttemptValue) {
                    // attempt value has changed, time to commit to the db
                    break;
                }
                updateIds.add(String.valueOf(e.getId()));
            }

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "SET attempts = " + currentAttemptValue + " on " + updateIds.size()
                        + " events with IDs: " + TextUtils.join(" ", updateIds.toArray(new String[] {})));
            }

            String placeholders = makePlaceholders(updateIds.size());
            String whereStatement = String.format(Locale.US, "%s IN (%s)",
                    "_id", placeholders);

            String[] idArray = updateIds.toArray(new String[] {});
            updateCount += mDb.update(DbTables.EVENTS_TABLE, values, whereStatement, idArray);
            updateIds.clear();
        }

        return updateCount;
    }

    /**
     * Inserts an Event into the database.
     *
     * @param e the event to insert
     */
    public long insertEvent(AdEvent e) {
        // Returns the new row id, or -1 if the insert fails; a failure is not thrown.
        return mDb.insert(DbTables.EVENTS_TABLE, null, e.serializeToDb());
    }

    /**
     * Removes all data from all mobileads tables.
     */
    public void deleteAll() {
        // Removes rows only. The tables and their columns stay in place.
        for (String tableName : DbTables.ALL_TABLE_NAMES) {
            mDb.delete(tableName, null, null);
        }
    }

    /**
     * Removes a set of Events from the database whose IDs match the IDs
     * of the given Events and only those Events with pending = 1.
     *
     * @param events the array of Events to remove.
     * @return the number of events deleted.
     */
    public int deletePendingEvents(List<AdEvent> events) {
        int deleteCount = 0;

        if (events == null || events.size() == 0) {
            // nothing to do
            return 0;
        }

        // The size of this statement may exceed the SQLite limit (999)
        // in cases where many Events are attempted to be removed,
        // so we must batch the deletes.
        Iterator<AdEvent> eventIter = events.iterator();
        List<String> ids = new ArrayList<String>(MAX_BATCH_SIZE);

        while (eventIter.hasNext()) {
            int batchCount = 0;
            while (batchCount < MAX_BATCH_SIZE && eventIter.hasNext()) {
                AdEvent e = eventIter.next();
                ids.add(String.valueOf(e.getId()));
                ++batchCount;
            }

            String placeholders = makePlaceholders(batchCount);
            // Only rows that are still pending are deleted. A matching id whose row was set back
            // to non-pending is kept.
            String whereStatement = String.format(Locale.US, "%s IN (%s) AND %s = 1",
                    "_id", placeholders,
                    "pending");

            String[] idArray = ids.toArray(new String[] {});
            deleteCount += mDb.delete(DbTables.EVENTS_TABLE, whereStatement, idArray);

            ids.clear();
        }

        return deleteCount;
    }

    /**
     * Creates a placeholders list of input "?" strings of size num.
     *
     * @param num number of placeholders needed.
     * @return String containing a comma-delimited string of <number> "?" characters.
     */
    private static String makePlaceholders(final int num) {
        // Example: 3 gives "?,?,?". Callers always pass at least 1; a value of 0 would still
        // return a single "?".
        if (num == 1) {
            return "?";
        } else {
            // The exact length is 2*num - 1 characters, so this capacity is never exceeded.
            StringBuilder str = new StringBuilder(num*2);
            str.append("?");
            for (int i = 1; i < num; i++) {
                str.append(",?");
            }
            return str.toString();
        }
    }
}
