/*
 * Stores analytics events in the analytics_events table and returns them in batches for sending. A
 * caller inserts events one at a time, reads up to 50 of the oldest with fetchBatch, and after
 * handling them removes those rows by id with deleteByIds. Every operation catches all errors,
 * logs them and returns a neutral value instead of throwing: -1 from insert, an empty list from
 * fetchBatch and 0 from deleteByIds. Callers therefore have to check these values to notice a
 * failure.
 */
package app.analytics.store

import android.content.ContentValues
import android.content.Context
import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent
import sdk.debug.AppLogger

/**
 * The helper is created once per store; SQLiteOpenHelper opens the actual database only on the
 * first writableDatabase or readableDatabase access.
 */
internal class SqlEventStore(context: Context) : EventStore {
    private val database = AnalyticsDatabase(context)

    /**
     * Returns the new row id. SQLiteDatabase.insert itself returns -1 on failure without throwing,
     * and the catch maps thrown errors to -1 as well.
     */
    override fun insert(event: AnalyticsEvent): Long {
        return try {
            // Column names must match the schema in AnalyticsDatabase. id is left out so SQLite
            // assigns the next value.
            val values =
                ContentValues().apply {
                    put("event_id", event.eventId)
                    put("time", event.time)
                    put("answer", event.answer)
                    put("event_action", event.action)
                    put("customer_id", event.customerId)
                    put("module", event.module)

                    put("session_id", event.sessionId)
                    put("failure_reason", event.failureReason)
                    put("event_counter", event.eventCounter)
                    put("apppackagenameinstall", event.apppackagenameinstall)
                    put("vid", event.vid)
                    put("zid", event.zid)
                    put("layoutId", event.layoutId)
                    put("placementId", event.placementId)
                    put("auid", event.auid)
                }
            database.writableDatabase.insert("analytics_events", null, values)
        } catch (t: Throwable) {
            AppLogger.logError("AnalyticsDB", "insert failed: ${t.stackTraceToString()}")
            -1L
        }
    }

    /**
     * Returns at most 50 events, oldest first. An empty table gives an empty list, and so does any
     * error.
     */
    override fun fetchBatch(): List<AnalyticsEvent> {
        val batchSize = 50
        val list = mutableListOf<AnalyticsEvent>()
        try {
            // Ordering by ascending id returns rows in insertion order, so repeated
            // fetch-then-delete cycles drain the table oldest first.
            database.readableDatabase.rawQuery(
                """
                SELECT * FROM analytics_events
                ORDER BY id ASC
                LIMIT ?
                """.trimIndent(),
                arrayOf(batchSize.toString()),
            ).use { cursor ->
                val colId = cursor.getColumnIndexOrThrow("id")
                // Indexes are resolved once before the loop. getColumnIndexOrThrow throws if a
                // column is missing, and the catch below turns that into an empty result.
                val colEventId = cursor.getColumnIndexOrThrow("event_id")
                val colTime = cursor.getColumnIndexOrThrow("time")
                val colAnswer = cursor.getColumnIndexOrThrow("answer")
                val colAction = cursor.getColumnIndexOrThrow("event_action")
                val colCustomer = cursor.getColumnIndexOrThrow("customer_id")
                val colModule = cursor.getColumnIndexOrThrow("module")

                val colSessionId = cursor.getColumnIndexOrThrow("session_id")
                val colFailureReason = cursor.getColumnIndexOrThrow("failure_reason")
                val colEventCounter = cursor.getColumnIndexOrThrow("event_counter")
                val colApp = cursor.getColumnIndexOrThrow("apppackagenameinstall")
                val colVid = cursor.getColumnIndexOrThrow("vid")
                val colZid = cursor.getColumnIndexOrThrow("zid")
                val colLayoutId = cursor.getColumnIndexOrThrow("layoutId")
                val colPlacementId = cursor.getColumnIndexOrThrow("placementId")
                val colAuid = cursor.getColumnIndexOrThrow("auid")

                // Each row keeps its database id, which deleteByIds later needs to remove exactly
                // these rows.
                while (cursor.moveToNext()) {
                    list.add(
                        AnalyticsEvent(
                            id = cursor.getLong(colId),
                            eventId = cursor.getString(colEventId),
                            time = cursor.getString(colTime),
                            answer = cursor.getString(colAnswer),
                            action = cursor.getString(colAction),
                            customerId = cursor.getString(colCustomer),
                            module = cursor.getString(colModule),
                            sessionId = cursor.getString(colSessionId),
                            failureReason = cursor.getString(colFailureReason),
                            eventCounter = cursor.getInt(colEventCounter),
                            apppackagenameinstall = cursor.getString(colApp),
                            vid = cursor.getString(colVid),
                            zid = cursor.getString(colZid),
                            layoutId = cursor.getString(colLayoutId),
                            placementId = cursor.getString(colPlacementId),
                            auid = cursor.getString(colAuid),
                        ),
                    )
                }
            }
        } catch (t: Throwable) {
            AppLogger.logError("AnalyticsDB", "getBatch failed: ${t.stackTraceToString()}")
            // Events already read before the failure are discarded, not returned.
            return emptyList()
        }
        return list
    }

    /**
     * Returns how many rows were deleted. Ids absent from the table are skipped, so the count can
     * be smaller than ids.size.
     */
    override fun deleteByIds(ids: List<Long>): Int {
        // An empty list returns 0 without opening the database, and it also avoids building an
        // empty "IN ()" clause.
        if (ids.isEmpty()) return 0
        return try {
            // Builds one placeholder per id. For example, ids [3, 7, 9] give "?,?,?", the clause
            // "id IN (?,?,?)" and the args ["3","7","9"]. The values are bound as arguments rather
            // than written into the SQL text.
            val placeholders = ids.joinToString(",", transform = PlaceholderIdFormatter)
            val args = ids.map { it.toString() }.toTypedArray()
            database.writableDatabase.delete(
                "analytics_events",
                "id IN ($placeholders)",
                args,
            )
        } catch (t: Throwable) {
            AppLogger.logError("AnalyticsDB", "deleteByIds failed: ${t.stackTraceToString()}")
            // A failed delete reports 0 and leaves the rows in place, so the same events come back
            // in the next fetchBatch.
            0
        }
    }
}
