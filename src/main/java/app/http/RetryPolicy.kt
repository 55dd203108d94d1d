/*
 * Holds an attempt count plus per-attempt timeout and delay lists that are handed to
 * RetryingRequest, with four shared presets.
 */
package app.http

/**
 * Nothing here checks that the list sizes match maxAttempts; each preset keeps one timeout per
 * attempt.
 */
data class RetryPolicy(
    val maxAttempts: Int,
    val timeoutsMs: List<Int>,
    val delaysMs: List<Long>
) {
    /**
     * The three-attempt presets differ only in timeout, 10, 15 or 20 seconds, all with 100 ms
     * delays, while SINGLE_ATTEMPT has an empty delay list.
     */
    companion object {
        // Single attempt - no retry
        val SINGLE_ATTEMPT = RetryPolicy(
            maxAttempts = 1,
            timeoutsMs = listOf(10000),
            delaysMs = listOf()
        )
        // Three attempts with 10 s timeouts
        val DEFAULT = RetryPolicy(
            maxAttempts = 3,
            timeoutsMs = listOf(10000, 10000, 10000),
            delaysMs = listOf(100L, 100L, 100L)
        )
        //Retry with longer timeouts
        val LONG_TIMEOUT = RetryPolicy(
            maxAttempts = 3,
            timeoutsMs = listOf(20000, 20000, 20000),
            delaysMs = listOf(100L, 100L, 100L)
        )
        // Retry with medium timeouts
        val MEDIUM_TIMEOUT = RetryPolicy(
            maxAttempts = 3,
            timeoutsMs = listOf(15000, 15000, 15000),
            delaysMs = listOf(100L, 100L, 100L)
        )
    }
}
