/*
 * Converts a caught sendAnalyticsEvent error into a CrashReport and passes it to CrashReporter.
 */
package ads.repository

import com.appnext.nexdk.data.network.reports.model.CrashReport

/**
 * Reports a sendAnalyticsEvent failure.
 */
internal class ReportAnalyticsCrash(private val error: Throwable) {
    suspend operator fun invoke() {
        // This suspends, so call it from a coroutine; a null message becomes the text "null".
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "sendAnalyticsEvent",
                exception = error.message.toString(),
            ),
        )
    }
}
