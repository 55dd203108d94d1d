/*
 * Wraps one caught exception and, when report runs in a coroutine, sends its message as an unzip
 * crash report.
 */
package app.update

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class UnzipCrashReporter(private val error: Exception) {

    suspend fun report() {
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "unzip",
                exception = error.message.toString()
            )
        )
    }

}
