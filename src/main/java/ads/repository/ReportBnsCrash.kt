/*
 * Packages a caught sendBnsEvent error as a CrashReport and sends it when invoked.
 */
package ads.repository

import com.appnext.nexdk.data.network.reports.model.CrashReport

/**
 * Reports a sendBnsEvent failure.
 */
internal class ReportBnsCrash(private val error: Throwable) {
    suspend operator fun invoke() {
        // The message is converted with toString, so a null message is sent as "null".
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "sendBnsEvent",
                exception = error.message.toString(),
            ),
        )
    }
}
