/*
 * Lets one caller at a time hold a key through a single-permit semaphore per key; a successful
 * tryAcquire is paired with release to free the key.
 */
package app.gender.core

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * One holder per key: a second web view build for the same key waits up to timeoutMs, then gives up.
 */
object SemaphoreGate {
    private val gates = ConcurrentHashMap<Any, Semaphore>()

    suspend fun tryAcquire(key: Any, timeoutMs: Long): Boolean {
        // When two callers race on a new key, getOrPut on a concurrent map hands both of them the
        // semaphore that was stored first.
        val gate = gates.getOrPut(key) { Semaphore(1) }
        // acquire returns Unit, so a non-null result means the permit was taken; a timeout gives
        // null and so false.
        return withTimeoutOrNull(timeoutMs) { gate.acquire() } != null
    }

    fun release(key: Any) {
        val gate = gates[key] ?: return
        // The permit check ignores a release when nothing is held, and an unknown key is ignored
        // as well.
        if (gate.availablePermits == 0) gate.release()
    }
}
