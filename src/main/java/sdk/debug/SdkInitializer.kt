/*
 * Runs the follow-up steps of initialization: it checks the SDK version, starts the update runner,
 * stores the default WebView user agent on the sdk, and logs how long the process took since
 * startTime. The update step and the user-agent step each catch their own failure and send it to
 * CrashReporter, so a failure in one does not stop the steps after it.
 */
package sdk.debug

import ads.repository.CrashReporter
import android.content.Context
import android.webkit.WebSettings
import app.update.AppUpdater
import app.update.SdkVersionManager
import app.update.UpdateRunner
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SdkInitializer(
    private val context: Context,
    private val sdk: AppnextSDK,
    private val startTime: Long
) {

     suspend fun initialize() {
        // check for update if needed
        try {
            SdkVersionManager(context.applicationContext).checkIfNewSdk(context.applicationContext)
            val updater = AppUpdater(context.applicationContext)
            // If the singleton is not initialized, the update is skipped and only an error is
            // logged; the version check above has already run.
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("Appnext", "SDK not Initilized checkAndUpdate")
            } else {
                // Launched on the IO dispatcher without waiting, so initialize finishes before the
                // update runner does.
                GlobalScope.launch(Dispatchers.IO) {
                    UpdateRunner(updater).run()
                }
            }
        } catch (error: Throwable) {
            CrashReporter.sendReport(CrashReport(apiCall = "AppnextSDK_initialize", exception = error.message.toString()))
        }

        // save the user agent
        val userAgent = try {
            // The !! turns a null user agent into an exception, which is reported by the catch
            // below like any other failure.
            WebSettings.getDefaultUserAgent(context)!!
        } catch (error: Throwable) {
            CrashReporter.sendReport(CrashReport(apiCall = "AppnextSDK_initialize", exception = error.message.toString()))
            ""
        }
        sdk.userAgent = userAgent

        val endTime = System.currentTimeMillis()
        // Elapsed milliseconds since startTime; for example, a start of 1000 and an end of 1350
        // log 350.
        val time = endTime - startTime
        AppLogger.logInfo("Dana", time.toString())
        AppLogger.logDebug("AppnextSDK", "initialize - done")
    }
}
