/*
 * Sends a crash report tagged CustomWebView_init, carrying the error message or the text "null"
 * when there is none.
 */
package app.webview

internal suspend fun reportInitError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            apiCall = "CustomWebView_init",
            exception = error.message.toString(),
        ),
    )
}
