/*
 * Sends a crash report tagged with the wider view's initCustomWebView call; a null error message
 * is sent as the text "null".
 */
package app.obbefen

import com.appnext.nexdk.data.network.reports.model.CrashReport
import ads.repository.CrashReporter

suspend fun reportInitErrorCoroutine(error: Throwable) {
    CrashReporter.sendReport(
        CrashReport(
            apiCall = "AppnextSuggestedAppsWiderView_initCustomWebView",
            exception = error.message.toString()
        )
    )
}
