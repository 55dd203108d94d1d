package cache

import app.analytics.store.EventStore

/**
 * Process-wide objects created once on first use and shared by every caller.
 */
internal object CacheHolder {

    /**
     * Volatile so that a thread reading it outside the lock sees the finished store.
     */
    @Volatile
    var eventStore: EventStore? = null
}
