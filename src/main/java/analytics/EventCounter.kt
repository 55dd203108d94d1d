package analytics

import android.content.Context
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.prefs.PrefsCache
import app.prefs.reportEventCounterFailure
import ads.repository.CrashReporter

/**
 * Manages the event counter locally in SharedPreferences.
 */
object EventCounter {

    private val lock = Any()

    /**
     * Returns the next event_counter value for this report.
     * Reads current value from SharedPreferences, increments by 1, writes back.
     * Wraps around to 1 after Int.MAX_VALUE and returns 0 if anything fails.
     */
    fun incrementEventCounter(context: Context): Int {
        return runCatching {
            // The lock makes read, increment and write one step, so two concurrent callers never
            // receive the same value.
            synchronized(lock) {
                val prefs = PrefsCache(context)
                // A failed read is reported in the background and counted as 0, so the sequence
                // restarts at 1 instead of failing.
                val current = runCatching {
                    prefs.sdkPrefs?.getInt("event_counter", 0) ?: 0
                }.getOrElse { e ->
                    GlobalScope.launch(Dispatchers.IO) {
                        reportEventCounterFailure(e)
                    }
                    0
                }
                // Wraps instead of overflowing: 2147483647 gives 1, 41 gives 42.
                val next = if (current == Int.MAX_VALUE) 1 else current + 1
                prefs.saveEventCounter(next)
                next
            }
        }
            .getOrElse { e ->
                GlobalScope.launch(Dispatchers.IO) {
                    val report = CrashReport(
                        apiCall = "AnalyticsEventCounterManager_getNextCounter",
                        exception = e.localizedMessage.toString()
                    )
                    CrashReporter.sendReport(report)
                }
                // 0 is returned only when the whole increment fails.
                0
            }
    }
}
