package app.update

import ads.repository.CrashReporter
import analytics.AnalyticsDispatcher
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.launch
import sdk.debug.AppLogger

class UpdateRunner(private val updater: AppUpdater) {

    /**
     * Exceptions from the check or the download are caught here and never reach the caller.
     */
    suspend fun run() {
        val missingParamsLogPrefix = "one of the parameters is null or blank "
        try {
            AppLogger.update("---------START------------ Starting Update sequence")
            val result = updater.checker.checkForUpdate()
            val versionCode = result.updateInfo?.zipVersion
            // zipUrl!! below relies on the isNotBlank check, and this check also keeps a blank
            // versionCode from being stored.
            if (result.shouldUpdate
                && result.updateInfo != null
                && result.updateInfo.zipUrl?.isNotBlank() == true
                && !versionCode.isNullOrBlank()

            ) {
                updater.downloader.downloadAndExtract(
                    zipUrl = result.updateInfo.zipUrl!!,
                    versionCode = versionCode,
                    ctx = updater.context,
                    md5 = result.updateInfo.md5
                )
               AppLogger.update("---------FINISHED------------ Updating as last downloaded version")
                // Stored only after downloadAndExtract returns without throwing, so a failed
                // version still counts as newer on the next check.
                val versionStore = VersionStore(updater.context)
                versionStore.lastDownloadedVersion = versionCode
            }
            else{
                // Also reached when shouldUpdate is false; the whole result is logged.
                AppLogger.update("$missingParamsLogPrefix$result")
            }

        } catch (e: Exception) {

            AppLogger.update("---------MANAGER------------ error  ${e.message}")
            AnalyticsDispatcher.reportEvent(
                updater.context,
                eventName = "zip_download_failure",
                action = "action"
            )
            // Launched on the updater's scope, so run() returns without waiting for the report.
            updater.scope.launch {
                CrashReporter.sendReport(
                    CrashReport(
                        message = "checkAndUpdate",
                        error = e.message.toString()
                    )
                )
            }
            e.printStackTrace()
        }
    }
}
