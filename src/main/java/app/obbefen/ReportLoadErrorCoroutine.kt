/*
 * Sends a crash report tagged with the wider view's load call, using the error message, or "null",
 * as its text.
 */
package app.obbefen

import com.appnext.nexdk.data.network.reports.model.CrashReport
import ads.repository.CrashReporter

suspend fun reportLoadErrorCoroutine(error: Throwable) {
    CrashReporter.sendReport(
        CrashReport(
            apiCall = "AppnextSuggestedAppsWiderView_load",
            exception = error.message.toString()
        )
    )
}
