/*
 * Reports an exception to CrashReporter under the openInBrowser label, carrying its localized
 * message.
 */
package app.webview2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class OpenInBrowserErrorReporter(private val exception: Exception) {
    suspend fun report(){
        CrashReporter.sendReport(
            CrashReport(
                exception = exception.localizedMessage.toString(),
                apiCall = "openInBrowser",
            )
        )
    }
}
