package com.soltefen.mobile.secure;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.events.BaseEventQueue;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

public class SessionCrawlTask implements Runnable {
    public static final Logger logger = LoggerFactory.getLogger(SessionCrawlTask.class);
    public StorageHandle database;
    public final EventSink<EventRecord> eventSink;
    public final Context context;

    public final void crawl() {
        if (database == null) {
            logger.log('d', "create database instance");
            MapConfiguration configuration = new MapConfiguration(ConfigurationManager.configMap,
                    ConfigurationManager.configVersion);
            DataProtectionConfig dataProtectionConfig = DataProtectionConfig.getInstance();
            dataProtectionConfig.config = configuration;
            int maxBackupEvents = configuration.getOrDefault("maxBackupEvents", 500).intValue();
            database = new EventStore(new ReportDbHelper(context), dataProtectionConfig, maxBackupEvents);
        }

        if (((EventStore) database).countEntries() <= 0L) {
            logger.log('d', "No events stored in the db. aborting.");
            return;
        }

        // Collect the distinct session ids held in the reports table
        EventStore store = (EventStore) database;
        final ArrayList<String> sessions = new ArrayList<>();
        try {
            Cursor cursor = store.getReadableDb()
                    .query(true, "reports", new String[]{"session"}, null, null, null, null, "session", null);
            if (cursor != null) {
                EventStore.logger.log('d', "database contain %d different sessions", cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        sessions.add(cursor.getString(cursor.getColumnIndex("session")));
                    } while (cursor.moveToNext());
                }
                store.closeCursor(cursor);
            }
        } catch (SQLException e) {
            EventStore.logger.log('e', "Exception %s when trying to query db to get all sessions", e.getMessage());
        } finally {
            store.closeDb();
        }

        if (!sessions.iterator().hasNext()) {
            logger.log('d', "No events in database...");
            return;
        }
        logger.log('i', "Detected records in the db, proceeding with fetching database records");

        for (String session : sessions) {
            Collection<EventRecord> events = ((EventStore) database).getBySession(session, Integer.MAX_VALUE);
            if (events == null) {
                logger.log('w', "no events for session %s in db", session);
                continue;
            }
            boolean accepted = false;
            try {
                accepted = eventSink.offerAll(events);
                if (!accepted) {
                    BaseEventQueue.logger.log('e', "Failed adding chunk of %d events into the event queue", events.size());
                }
                if (!accepted) {
                    logger.log('w', "coordinator did not accept data chunk number %d", 1);
                }
            } catch (Exception e) {
                logger.logException('e', "Coordinator raised exception on datachunck %s", e, events);
            }
            if (!accepted) {
                break;
            }

            EventStore sessionStore = (EventStore) database;
            boolean deleted = false;
            try {
                int deletedRows = sessionStore.getWritableDb().delete("reports", "session=?", new String[]{session});
                deleted = true;
                EventStore.logger.log('d', "Session %s delete from database. %d hits were deleted successfully", session, deletedRows);
            } catch (SQLException e) {
                EventStore.logger.log('e', "exception %s while deleting session %s from database", e.getMessage(), session);
            } finally {
                sessionStore.closeDb();
            }

            if (!deleted) {
                logger.log('w', "Failed deleting session %s", session);
                StorageHandle handle = database;
                if (handle != null) {
                    EventStore eventStore = (EventStore) handle;
                    try {
                        eventStore.getWritableDb().execSQL("DELETE FROM reports");
                    } catch (SQLException e) {
                        // wiping the table is best effort
                    } finally {
                        eventStore.closeDb();
                    }
                }
                break;
            }

            boolean continueCrawling;
            try {
                continueCrawling = eventSink.continueCrawling();
            } catch (Exception e) {
                logger.logException('e', "coordinator threw exception when asked if crawling should continue, aborting task", e);
                continueCrawling = false;
            }
            if (!continueCrawling) {
                break;
            }
        }
    }

    @Override
    public void run() {
        try {
            crawl();
        } catch (Throwable e) {
            logger.logException('e', "Crawling task failed", e);
            BaseEventQueue.logger.log('w', "onCrawlingFailure");
        }
    }

    public SessionCrawlTask(final EventSink<EventRecord> eventSink, Context context) {
        this.eventSink = eventSink;
        this.context = context;
    }
}
