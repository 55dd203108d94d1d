/*
 * Sends a CrashReport for a caught openStore Exception when invoked.
 */
package ads.repository

import com.appnext.nexdk.data.network.reports.model.CrashReport

/** Reports an openStore failure. */
internal class ReportOpenStoreCrash(private val error: Exception) {
    suspend operator fun invoke() {
        // This apiCall label has an SDKRepository_ prefix, while the other reports use plain
        // names.
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "SDKRepository_openStore",
                exception = error.localizedMessage.toString(),
            ),
        )
    }
}
