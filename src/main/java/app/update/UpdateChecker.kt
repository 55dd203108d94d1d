package app.update

import ads.repository.CrashReporter
import android.content.Context
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.update.Checker
import sdk.debug.AppLogger

class UpdateChecker(context: Context) {
    private val versionStore = VersionStore(context)

    /**
     * Never throws: an uninitialised SDK or any exception yields Result(false, null), so callers
     * never receive update info to act on.
     */
    suspend fun checkForUpdate(): Checker.Result {
        val shouldUpdateLogPrefix = "---------Check------------ shouldUpdate:"

        // Returns before sdkRepository is reached.
        if(!AppnextSDK.getInstance().isInitialized) {
            AppLogger.error("Appnext","SDK not Initilized checkForUpdate")
            return Checker.Result(false,null)
        }
        try {
            AppLogger.update("---------Check------------ Checking for updates")
            val repo = AppnextSDK.getInstance().sdkRepository
            val info = repo.getUpdateInfo()

            // A null zipVersion short-circuits shouldUpdate to false.
            val versionCode = info.zipVersion
            // Update only when the offered version is newer than both the last download and the bundled one
            var shouldUpdate = versionCode != null && VersionUtils.isNewerVersion(versionCode,versionStore.lastDownloadedVersion) && VersionUtils.isNewerVersion(versionCode,"1.1.27")
            AppLogger.update(shouldUpdateLogPrefix + shouldUpdate + " versionCode:" + versionCode + " lastVersionCode:" + versionStore.lastDownloadedVersion)
            return Checker.Result(shouldUpdate,info)
        }
        catch (e : Exception){
            AppLogger.update("---------Check------------ error while checking for updates ${e.message}")
            // A message-less exception is reported with the text "null".
            CrashReporter.sendReport(CrashReport(message = "checkForUpdate",error = e.message.toString()))
        }


        return Checker.Result(false,null)
    }



}
