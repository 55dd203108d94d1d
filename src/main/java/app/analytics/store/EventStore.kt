package app.analytics.store

import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent

/**
 * Keeps analytics events whose send failed until a later flush sends them.
 */
internal interface EventStore {

    /**
     * Returns the new row id, or -1 when the event was not stored.
     */
    fun insert(event: AnalyticsEvent): Long

    /**
     * Returns the oldest stored events, in the order they were stored.
     */
    fun fetchBatch(): List<AnalyticsEvent>

    /**
     * Returns how many events were deleted.
     */
    fun deleteByIds(ids: List<Long>): Int
}
