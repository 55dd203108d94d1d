/*
 * Sends a crash report tagged setObservers, carrying the error message or the text "null" when
 * there is none.
 */
package app.webview

internal suspend fun reportSetObserversError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            apiCall = "setObservers",
            exception = error.message.toString(),
        ),
    )
}
