/*
 * Defines the SQLite helper behind the analytics event store: the file Database-Analytics at
 * schema version 1, holding a single analytics_events table. The table is created on first open.
 * On an upgrade it is dropped and rebuilt, so any stored events are lost. Errors in either step
 * are logged and then rethrown.
 */
package app.analytics.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import sdk.debug.AppLogger

/**
 * The application context is passed to the helper so it does not keep a shorter-lived context.
 */
internal class AnalyticsDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "Database-Analytics",
    null,
    1,
) {
    override fun onCreate(db: SQLiteDatabase) {
        try {
            // Every column is NOT NULL, so inserting a row with any null field fails. The
            // AUTOINCREMENT id gives the insertion order that fetchBatch sorts on.
            db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS analytics_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                event_id TEXT NOT NULL,
                time TEXT NOT NULL,
                answer TEXT NOT NULL,
                event_action TEXT NOT NULL,
                customer_id TEXT NOT NULL,
                module TEXT NOT NULL,
                session_id TEXT NOT NULL,
                failure_reason TEXT NOT NULL,
                event_counter INTEGER NOT NULL,
                apppackagenameinstall TEXT NOT NULL,
                vid TEXT NOT NULL,
                zid TEXT NOT NULL,
                layoutId TEXT NOT NULL,
                placementId TEXT NOT NULL,
                auid TEXT NOT NULL
            )
            """.trimIndent(),
            )
        } catch (t: Throwable) {
            AppLogger.logError("AnalyticsDB", "onCreate failed: ${t.stackTraceToString()}")
            // Rethrowing sends the failure to whoever called writableDatabase or readableDatabase,
            // rather than leaving a database without its table.
            throw t
        }
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        try {
            db.execSQL("DROP TABLE IF EXISTS analytics_events")
            // Recreates the empty schema; old rows are not migrated.
            onCreate(db)
        } catch (t: Throwable) {
            AppLogger.logError("AnalyticsDB", "onUpgrade failed: ${t.stackTraceToString()}")
            throw t
        }
    }
}
