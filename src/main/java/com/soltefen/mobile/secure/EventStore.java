/*
 * Stores EventRecords as rows of the SQLite "reports" table and reads and deletes them again.
 * saveEvents first trims whole groups of rows by oldest date when the row cap would be passed,
 * then inserts each record, encrypting the metadata and snapshot through DataProtectionConfig
 * unless the record is already encrypted. Extra fields go into the attrs column as JSON, which
 * readEvents parses back into EventImpl objects for getBySession. Each public operation closes the
 * helper when it finishes, so every call opens the database again.
 */
package com.soltefen.mobile.secure;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.PayloadKey;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventStore implements StorageHandle {

    public static final Logger logger = LoggerFactory.getLogger(EventStore.class);

    public final SQLiteOpenHelper dbHelper;

    /**
     * Encrypts records that arrive unencrypted and supplies the group key stored for them.
     */
    public final DataProtectionConfig encryptor;

    /**
     * Upper bound on table rows, checked once at the start of each saveEvents call.
     */
    public final int maxEntries;

    public EventStore(SQLiteOpenHelper dbHelper, DataProtectionConfig encryptor, int maxEntries) {
        this.dbHelper = dbHelper;
        this.encryptor = encryptor;
        this.maxEntries = maxEntries;
    }

    /**
     * Returns how many rows were inserted; savedEventCounters is cleared first and then receives
     * the ordinal of each inserted record, so callers learn exactly which records were stored.
     */
    @Override
    public int saveEvents(Collection<EventRecord> records, Collection<Integer> savedEventCounters) {
        savedEventCounters.clear();
        long writeStart = System.currentTimeMillis();

        // countEntries yields -1 after an SQL error, which makes the trim check below less likely
        // to fire.
        int amount = (int) countEntries();

        // Example: 95 rows, 10 new records and a cap of 100 give an overflow of 5.
        if (amount + records.size() > maxEntries) {

            // before inserting anything to the db lets clear some entries
            int entriesToDelete = (amount + records.size()) - maxEntries;

            // The overflow is doubled, so the example above targets 10 rows for deletion.
            entriesToDelete *= 2;

            logger.log('w', "db exceed max size, deleting %d old entries", entriesToDelete);

            int deleted = 0;
            SQLiteDatabase sqlDatabase = null;
            Cursor uniqueDatesCursor = null;
            try {
                sqlDatabase = getWritableDb();
                // Distinct dates in ascending order, so the oldest rows go first; the date column
                // defaults to the insert timestamp.
                uniqueDatesCursor = sqlDatabase.query(true, "reports", new String[]{"date"}, null, null, null, null, "date", null);
                if (uniqueDatesCursor != null) {
                    logger.log('d', "database contain %d different dates", uniqueDatesCursor.getCount());
                    if (uniqueDatesCursor.moveToFirst()) {
                        // A whole date group is deleted per pass, so more rows than requested may
                        // go; the loop stops once the target is met or the dates run out.
                        do {
                            String dateToDelete = uniqueDatesCursor.getString(uniqueDatesCursor.getColumnIndex("date"));
                            logger.log('d', "Deleting entries with date %s", dateToDelete);
                            int amountOfDeletedEntries = sqlDatabase.delete("reports", "date=?", new String[] {dateToDelete});
                            deleted += amountOfDeletedEntries;
                        } while (entriesToDelete > deleted && uniqueDatesCursor.moveToNext());
                    }
                    // Closing here and again in finally is harmless because closeCursor skips a
                    // cursor that is already closed.
                    closeCursor(uniqueDatesCursor);

                    // log reporting
                    logger.log('d', "%d entries were requested to be deleted from db, %d where deleted", entriesToDelete, deleted);
                }

            } catch (SQLException e) {
                // Trim failures are only logged; the insert below still runs and may push the
                // table past the cap.
                logger.log('e', "exception %s while deleting %d values from the database", e.getMessage(), entriesToDelete);
            } finally {
                if (uniqueDatesCursor != null) {
                    closeCursor(uniqueDatesCursor);
                }
                closeDb();
            }

            if (deleted < entriesToDelete) {
                logger.log('w', "only %d out of the required %d were deleted", deleted, entriesToDelete);
            }

        }

        // A fresh handle is needed because the finally block above closed the helper.
        final SQLiteDatabase sqlDatabase = getWritableDb();
        int amountInserted = 0;
        try {
            for (EventRecord event : records) {
                try {
                    // Encrypted records already carry their storage key and ciphertext; others are
                    // encrypted here and tagged with the encryptor's group key.
                    boolean isEncrypted = event.isEncrypted();
                    Map<String, Object> dbAttributes = new HashMap<>();
                    Integer eventCode = event.getEventType().getCode();
                    dbAttributes.put("event", eventCode);
                    String storageKey = isEncrypted ? event.getStorageKey() : encryptor.getPayloadGroupKey();
                    dbAttributes.put("storage", storageKey);
                    if (!TextUtils.isEmpty(event.getCorrelationId())) {
                        dbAttributes.put("correlation_uuid", event.getCorrelationId());
                    }
                    if (!TextUtils.isEmpty(event.getEncryption())) {
                        dbAttributes.put("group_key", event.getEncryption());
                    }
                    // Always written, so readEvents finds this key for rows saved by this method.
                    dbAttributes.put("num_events_in_batch", event.getNumEventsInBatch());

                    ContentValues values = new ContentValues();
                    String sessionId = event.getSessionId();
                    values.put("session", sessionId);
                    byte[] encrypt;
                    // The metadata column always holds ciphertext, either from the record or from
                    // the encryptor.
                    if (isEncrypted)
                        encrypt = event.getMetadataPayload();
                    else
                        encrypt = encryptor.encrypt(event.getDescription());
                    values.put("metadata", encrypt);
                    values.put("counter", event.getOrdinal());
                    PayloadKey eventSnapshot = event.getVisualPayload();
                    // The snapshot is trimmed to its declared length before it is encrypted or
                    // stored.
                    byte[] snapshotBytes = toByteArray(eventSnapshot);
                    if (snapshotBytes != null) {
                        // Plain snapshots are encrypted with the "payloadGroup" group; a missing
                        // snapshot is stored as NULL.
                        byte[] snapshotPayload = isEncrypted ?
                                snapshotBytes :
                                encryptor.encryptWithGroup(snapshotBytes, "payloadGroup");
                        values.put("snapshot", snapshotPayload);
                    } else {
                        values.put("snapshot", (byte[]) null);
                    }
                    // The keys written here (event, storage, correlation_uuid, group_key,
                    // num_events_in_batch) are the ones readEvents reads back.
                    String jsonString = JsonUtils.toFilteredJsonString(dbAttributes, Collections.emptyList());
                    values.put("attrs", jsonString);

                    // insertOrThrow reports failure by throwing SQLException, for example when the
                    // session and counter primary key already exists; that exception ends the
                    // whole loop.
                    long rowId = sqlDatabase.insertOrThrow("reports", null, values);
                    if (rowId == -1) {
                        logger.log('e', "Failed inserting event %s to database", event);
                        // Returning from inside the try still runs the finally block, so the
                        // database is closed, but the timing log is skipped.
                        return amountInserted;
                    } else {
                        savedEventCounters.add(event.getOrdinal());
                        amountInserted++;
                    }
                } catch (WrappedRuntimeException e) {
                    logger.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
                }
            }
        } catch (SQLException e) {
            // After an SQL error the remaining records are not attempted; amountInserted counts
            // only those written before it.
            logger.log('e', "exception %s when writing entry number %d", e.getMessage(), amountInserted);
        } finally {
            closeDb();
        }

        long writeEnd = System.currentTimeMillis();
        logger.log('d', "%d entries were entered to the database which took %d milliseconds", amountInserted, writeEnd - writeStart);
        return amountInserted;
    }

    /**
     * Returns null for a null key; otherwise the backing array itself when it has exactly the
     * declared length, else a copy of its first length bytes, e.g. a 64-byte buffer with length 40
     * gives a new 40-byte array.
     */
    public final byte[] toByteArray(PayloadKey eventSnapshot) {
        byte[] snapshot = null;
        if (eventSnapshot != null) {
            byte[] bytes = eventSnapshot.bytes;
            if (bytes.length == eventSnapshot.length) {
                snapshot = bytes;
            } else {
                snapshot = new byte[eventSnapshot.length];
                System.arraycopy(bytes, 0, snapshot, 0, snapshot.length);
            }
        }
        return snapshot;
    }

    /**
     * Returns -1 when the count query throws SQLException.
     */
    public final long countEntries() {
        long amount = -1;
        try {
            SQLiteDatabase readableDatabase = getReadableDb();
            amount = DatabaseUtils.queryNumEntries(readableDatabase, "reports");
        } catch (SQLException e) {
            logger.log('e', "exception %s when querying size of database", e.getMessage());
        } finally {
            closeDb();
        }
        return amount;
    }

    /**
     * Returns up to limit rows of the session sorted by counter ascending; the result is null, not
     * empty, when nothing matches or the query fails.
     */
    @Override
    public Collection<EventRecord> getBySession(String session, int limit) {
        logger.log('d', "On getBySession for session : %s, limit : %d", session, limit);
        Cursor cursor = null;
        Collection<EventRecord> events = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = getReadableDb();
            String[] columns = new String[]{"session", "counter", "metadata", "attrs", "snapshot"};
            String selection = "session=?";
            String sortOrder = "counter";
            // Integer.MAX_VALUE means no LIMIT clause; any other value, e.g. 50, becomes "50".
            String limitAsString = limit != Integer.MAX_VALUE ? String.valueOf(limit) : null;
            cursor = sqLiteDatabase.query(true, "reports", columns, selection, new String[] {session}, null, null, sortOrder, limitAsString);
            events = readEvents(cursor);
        } catch (SQLException e) {
            logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), session);
        } finally {
            closeDb();
        }
        return events;
    }

    /**
     * Groups ordinals by session so that one DELETE runs per session. Example: (s1,3), (s1,4),
     * (s2,1) give "session=? AND counter IN (? ,?)" with args [s1, 3, 4] and a second statement
     * for s2. Returns false if any session's delete removed no rows or threw; a session where only
     * some of its rows were removed still counts as success.
     */
    @Override
    public boolean deleteEvents(Iterable<EventRecord> events) {
        Map<String, List<Integer>> toDelete = new HashMap<>();

        for (EventRecord event : events) {
            String session = event.getSessionId();
            List<Integer> deletedInSessionEvents = toDelete.get(session);
            if (deletedInSessionEvents == null) {
                deletedInSessionEvents = new ArrayList<>();
                toDelete.put(session, deletedInSessionEvents);
            }
            deletedInSessionEvents.add(event.getOrdinal());
        }
        boolean wasAllDeleted = true;

        for (Map.Entry<String, List<Integer>> entry : toDelete.entrySet()) {
            try {
                // Each session's delete uses its own writable handle; the helper is closed once,
                // after the loop.
                int deleteAmount = getWritableDb().delete("reports",
                        "session=? AND counter IN ("+placeholders(entry.getValue())+")",
                        buildDeleteArgs(entry.getKey(), entry.getValue()));
                if (deleteAmount < 1) {
                    wasAllDeleted = false;
                }
                // Logs the whole events iterable, not just this session's entry.
                logger.log('d', "successfully deleted events: %s", events);
            } catch (SQLException e) {
                logger.logException('e', "exception %s while deleting event %s from database", e, entry);
                wasAllDeleted = false;
            }
        }
        closeDb();
        return wasAllDeleted;
    }

    // Builds the "?" list of an IN clause; always yields at least one placeholder.
    public final String placeholders(List<Integer> values) {
        StringBuilder sb = new StringBuilder();
        // Example for three values: limit is 2, so passes 0 and 1 append "?" and " ," and pass 2
        // returns "? ,? ,?", one placeholder per value.
        for (int i = 0; ; i++) {
            int limit = values.size() - 1;
            sb.append("?");
            if (i >= limit)
                return sb.toString();
            sb.append(" ,");
        }
    }

    /**
     * The session goes first to bind "session=?", followed by the ids in iteration order, matching
     * the placeholders built from the same list.
     */
    public final String[] buildDeleteArgs(String s, Collection<Integer> ids) {
        String[] results = new String[ids.size() + 1];
        results[0] = s;
        int i = 1;
        for (Integer id : ids) {
            results[i++] = id.toString();
        }
        return results;
    }

    @SuppressLint("Range")
    public final Collection<EventRecord> readEvents(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            logger.log('d', "No result returned from query");
            if (cursor != null) {
                closeCursor(cursor);
            }
            return null;
        }
        long readStart = System.currentTimeMillis();
        Collection<EventRecord> events = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                try {
                    String sessionId = cursor.getString(cursor.getColumnIndex("session"));
                    byte[] metaData = cursor.getBlob(cursor.getColumnIndex("metadata"));
                    int counter = cursor.getInt(cursor.getColumnIndex("counter"));
                    byte[] bytesSnapshot = cursor.getBlob(cursor.getColumnIndex("snapshot"));
                    PayloadKey snapshot = bytesSnapshot != null ? new PayloadKey(bytesSnapshot, bytesSnapshot.length) : null;
                    String extraAttributes = cursor.getString(cursor.getColumnIndex("attrs"));
                    Map<String, Object> dbAttributes = JsonUtils.parseJsonMap(extraAttributes);
                    // saveEvents stores the event code as an Integer under "event"; rows without
                    // "num_events_in_batch" get 0.
                    EventType eventCode = EventType.fromCode(((Integer) dbAttributes.get("event")).intValue());
                    String storageKey = (String) dbAttributes.get("storage");
                    String correlationId = (String) dbAttributes.get("correlation_uuid");
                    int numEventsInBatch = dbAttributes.containsKey("num_events_in_batch") ? ((Integer) dbAttributes.get("num_events_in_batch")).intValue() : 0;
                    String groupKey = (String) dbAttributes.get("group_key");
                    EventRecord event = new EventImpl(sessionId, eventCode, metaData, snapshot, counter, storageKey, correlationId, groupKey, numEventsInBatch);
                    events.add(event);
                } catch (JSONException e) {
                    logger.logException('e', "Failed reading event attribute of persisted event error %s. this item will be lost.", e, e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        long readEnd = System.currentTimeMillis();
        // The logged count is the cursor's row count, which includes rows skipped for bad JSON.
        logger.log('d', "%d entries were fetched from the database which took %d milliseconds", cursor.getCount(), readEnd - readStart);
        closeCursor(cursor);
        return events;
    }

    /**
     * Checking isClosed first makes repeated closes, as in saveEvents, a no-op.
     */
    public final void closeCursor(Cursor cursor) {
        if (cursor.isClosed()) {
            return;
        }
        cursor.close();
    }

    public final SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase();
    }

    public final SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database it opened, so each later call reopens it through
     * getReadableDb or getWritableDb.
     */
    public final void closeDb() {
        if (dbHelper != null)
            dbHelper.close();
    }
}
