/*
 * Reports a Throwable to CrashReporter under a fixed API-call label, sending its localized
 * message, or "null" when it has none.
 */
package app.webview2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class WebAppErrorReporter(private val error: Throwable) {
    suspend fun report() {
        CrashReporter.sendReport(
            CrashReport(
                exception = error.localizedMessage.toString(),
                apiCall = "WebAppInterface_get"
            )
        )
    }
}
