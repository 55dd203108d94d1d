/*
 * Asks the SDK repository for update info and decides whether the offered zip version should be
 * downloaded, comparing it with the last downloaded version kept by SdkVersionManager. It returns
 * a Result that pairs that decision with the info. An uninitialized SDK, and any exception caught
 * around the repository call, give Result(false, null) instead of an exception. Caught exceptions
 * are logged and sent as crash reports first.
 */
package app.update

import ads.repository.CrashReporter
import android.content.Context
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.update.Result
import sdk.debug.AppLogger

class UpdateChecker(context: Context) {
    private val versionStore = SdkVersionManager(context)

    suspend fun checkForUpdate(): Result {
        val shouldUpdateLogPrefix = "---------Check------------ shouldUpdate:"

        // Without an initialized SDK the repository isn't read, so no check is made and no crash
        // report is sent.
        if(!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.logError("Appnext","SDK not Initilized checkForUpdate")
            return Result(false,null)
        }
        try {
            AppLogger.logInfo("UPDATE_SEQUENCE", "---------Check------------ Checking for updates")
            val repo = AppnextSDK.getInstance().sdkRepository
            val info = repo.getUpdateInfo()

            val versionCode = info.zipVersion
            // Update only when the offered version is newer than both the last download and the bundled one
            val shouldUpdate = VersionComparator.isNewerVersion(versionCode,versionStore.getLastDownloadedVersion()) && VersionComparator.isNewerVersion(versionCode,"1.1.27")
            AppLogger.logInfo("UPDATE_SEQUENCE", shouldUpdateLogPrefix + shouldUpdate + " versionCode:" + versionCode + " lastVersionCode:" + versionStore.getLastDownloadedVersion())
            return Result(shouldUpdate,info)
        }
        catch (e : Exception){
            AppLogger.logInfo("UPDATE_SEQUENCE", "---------Check------------ error while checking for updates ${e.message}")
            CrashReporter.sendReport(CrashReport(apiCall = "checkForUpdate",exception = e.message.toString()))
        }


        // Reached only after an exception was caught above.
        return Result(false,null)
    }



}
