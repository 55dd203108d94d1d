/*
 * Wraps a caught fetchApps error in a CrashReport that is passed to CrashReporter.
 */
package ads.repository

import com.appnext.nexdk.data.network.reports.model.CrashReport

/** Reports a fetchApps failure. */
internal class ReportFetchAppsCrash(private val error: Throwable) {
    suspend operator fun invoke() {
        // Only the message text is passed to CrashReport; the stack trace is not included.
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "fetchApps",
                exception = error.message.toString(),
            ),
        )
    }
}
