/*
 * Suspends before a retry, unless the attempt number has reached maxAttempts.
 */
package app.http

import kotlinx.coroutines.delay
import sdk.debug.AppLogger

suspend fun delayBeforeRetry(attempt: Int, retryPolicy: RetryPolicy) {
    if (attempt < retryPolicy.maxAttempts) {
        // Attempt 1 uses delaysMs[0]; beyond the list's end the last entry repeats, and an empty
        // list gives zero.
        val delayMs = retryPolicy.delaysMs.getOrNull(attempt - 1)
            ?: retryPolicy.delaysMs.lastOrNull() ?: 0L
        if (delayMs > 0L) {
            AppLogger.logError("NETWORK", "Delay before next request = $delayMs")
            delay(delayMs)
        }
    }
}
