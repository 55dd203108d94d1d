package app.webview

internal suspend fun reportInitError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            action = "CustomWebView_init",
            message = error.message.toString(),
        ),
    )
}
