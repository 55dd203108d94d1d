/*
 * Sends a CrashReport tagged openInBrowser for a caught Exception rather than any Throwable.
 */
package ads.repository

import com.appnext.nexdk.data.network.reports.model.CrashReport

/** Reports an openInBrowser failure. */
internal class ReportOpenInBrowserCrash(private val error: Exception) {
    suspend operator fun invoke() {
        // localizedMessage equals message unless a subclass overrides it, and a null value becomes
        // "null".
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "openInBrowser",
                exception = error.localizedMessage.toString(),
            ),
        )
    }
}
