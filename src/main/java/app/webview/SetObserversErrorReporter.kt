package app.webview

internal suspend fun reportSetObserversError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            action = "setObservers",
            message = error.message.toString(),
        ),
    )
}
