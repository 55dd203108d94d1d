/*
 * Sends a crash report tagged "AppnextSDK_initialize" with the wrapped error's message, written as
 * "null" when absent.
 */
package sdk.debug

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class InitErrorReporter(private val error: Throwable) {

     suspend fun report() {
        CrashReporter.sendReport(CrashReport(apiCall = "AppnextSDK_initialize", exception = error.message.toString()))
    }
}
