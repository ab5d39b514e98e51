/*
 * Opens the SQLite file "GB.db" and creates the single "reports" table, keyed by session and
 * counter, with a date column that defaults to the insert time. On a version increase the table is
 * dropped and rebuilt, so every stored row is discarded. SQL errors in either step are logged and
 * not rethrown.
 */
package com.soltefen.mobile.secure;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class ReportDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which deletes all stored reports.
     */
    private static final int DATABASE_VERSION = 62;

    public static final Logger logger = LoggerFactory.getLogger(ReportDbHelper.class);

    public ReportDbHelper(Context context) {
        super(context, "GB.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        try {
            logger.log('d', "On create database %s with create statement %s", "GB.db", "CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )");
            // EventStore trims rows by the date column; the composite primary key rejects a second
            // row with the same session and counter.
            sqLiteDatabase.execSQL("CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )");
        } catch (SQLException e) {
            logger.logException('e', "Invalid sql statement", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            logger.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
            sqLiteDatabase.execSQL(
                    "DROP TABLE IF EXISTS reports");
            // Recreates the table with the current schema after the drop.
            onCreate(sqLiteDatabase);
        } catch (SQLException e) {
            logger.logException('e', "Invalid sql statement", e);
        }
    }
}
