/*
 * Wraps one caught exception and, when report runs in a coroutine, sends its message as a
 * downloadAndExtract crash report.
 */
package app.update

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class DownloadAndExtractCrashReporter(private val error: Exception) {

    suspend fun report() {
        // A null exception message is sent as the text "null".
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "downloadAndExtract",
                exception = error.message.toString()
            )
        )
    }

}
