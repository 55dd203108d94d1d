/*
 * Sends a crash report tagged CustomWebView_fireUrl, carrying the error message or the text "null"
 * when there is none.
 */
package app.webview

internal suspend fun reportFireUrlError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            apiCall = "CustomWebView_fireUrl",
            exception = error.message.toString(),
        ),
    )
}
