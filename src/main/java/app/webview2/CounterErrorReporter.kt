/*
 * Sends one crash report carrying the exception's localized message under a fixed API-call label.
 */
package app.webview2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class CounterErrorReporter(private val exception: Exception) {
    suspend fun report() {
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "AnalyticsEventCounterManager_getNextCounter",
                exception = exception.localizedMessage.toString()
            )
        )
    }
}
