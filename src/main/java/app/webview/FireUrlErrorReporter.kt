package app.webview

internal suspend fun reportFireUrlError(error: Throwable) {
    ads.repository.CrashReporter.sendReport(
        com.appnext.nexdk.data.network.reports.model.CrashReport(
            action = "CustomWebView_fireUrl",
            message = error.message.toString(),
        ),
    )
}
