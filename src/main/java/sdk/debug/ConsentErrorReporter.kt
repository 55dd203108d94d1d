/*
 * Sends a crash report tagged "setConsent" with the wrapped exception's message, written as "null"
 * when absent.
 */
package sdk.debug

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class ConsentErrorReporter(private val error: Exception) {

     suspend fun report() {
        CrashReporter.sendReport(CrashReport(apiCall = "setConsent", exception = error.message.toString()))
    }
}
