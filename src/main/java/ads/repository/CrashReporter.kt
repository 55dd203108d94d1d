/*
 * Sends a crash report through the SDK repository on the IO dispatcher, and logs instead of
 * throwing when the SDK is not initialized or when the lookup or the send fails.
 */
package ads.repository

import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.debug.AppLogger

object CrashReporter {
    suspend fun sendReport(report: CrashReport) {
        runCatching {
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("Appnext", "SDK not Initilized sendReport")
                // runCatching is inline, so this return exits sendReport itself and nothing is
                // sent.
                return
            }
            withContext(Dispatchers.IO) {
                runCatching {
                    AppnextSDK.getInstance().sdkRepository.sendCrashReport(report)
                }.onFailure { AppLogger.logError("Appnext", "Crash Report Failed") }
            }
        }.onFailure { AppLogger.logError("Appnext", "Crash Report Failed") }
    }
}
