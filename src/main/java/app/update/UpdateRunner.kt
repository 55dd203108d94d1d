/*
 * Runs one update pass. It asks the updater's checker whether to update, downloads and extracts
 * the offered zip, and only then stores that zip version as the last downloaded one. Because the
 * version is stored after downloadAndExtract returns, an exception there leaves the stored version
 * unchanged, so a later check can offer the same version again. Any exception is logged, counted
 * as a zip_download_failure analytics event and sent as a crash report.
 */
package app.update

import ads.repository.CrashReporter
import analytics.AnalyticsDispatcher
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.launch
import sdk.debug.AppLogger

class UpdateRunner(private val updater: AppUpdater) {

    suspend fun run() {
        val missingParamsLogPrefix = "one of the parameters is null or blank "
        try {
            AppLogger.logInfo("UPDATE_SEQUENCE", "---------START------------ Starting Update sequence")
            val result = updater.checker.checkForUpdate()
            val versionCode = result.updateInfo?.zipVersion
            // A missing info object, a blank URL or a blank version skips the download, even when
            // shouldUpdate is true.
            if (result.shouldUpdate
                && result.updateInfo != null
                && result.updateInfo.zipUrl?.isNotBlank() == true
                && !versionCode.isNullOrBlank()

            ) {
                updater.downloader.downloadAndExtract(
                    url = result.updateInfo.zipUrl!!,
                    zipVersion = versionCode,
                    context = updater.context,
                    md5 = result.updateInfo.md5
                )
               AppLogger.logInfo("UPDATE_SEQUENCE", "---------FINISHED------------ Updating as last downloaded version")
                val versionStore = SdkVersionManager(updater.context)
                versionStore.setLastDownloadedVersion(versionCode)
            }
            else{
                // Also logged when the checker found no newer version, despite the prefix.
                AppLogger.logInfo("UPDATE_SEQUENCE", "$missingParamsLogPrefix$result")
            }

        } catch (e: Exception) {

            AppLogger.logInfo("UPDATE_SEQUENCE", "---------MANAGER------------ error  ${e.message}")
            AnalyticsDispatcher.reportEvent(
                updater.context,
                eventId = "zip_download_failure",
                action = "action"
            )
            // The crash report is sent in the updater's scope, so run returns without waiting for
            // it.
            updater.scope.launch {
                CrashReporter.sendReport(
                    CrashReport(
                        apiCall = "checkAndUpdate",
                        exception = e.message.toString()
                    )
                )
            }
            e.printStackTrace()
        }
    }
}
