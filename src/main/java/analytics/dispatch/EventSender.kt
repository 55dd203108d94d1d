/*
 * Sends one analytics event through the SDK repository and reduces the outcome to a Boolean, which
 * DbFlusher uses to decide whether the event is deleted and flushing continues. Failures are
 * logged and reported in the background rather than thrown.
 */
package analytics.dispatch

import android.content.Context
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sdk.debug.AppLogger
import ads.repository.CrashReporter

// Sends a single analytics event to the backend via the SDK repository
internal class EventSender() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Main public send method
    suspend fun send(
        analyticsEvent: AnalyticsEvent,
        appContext: Context
    ): Boolean {
        // Initializes the SDK on demand with the caller's context before the repository is used.
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.logError("Appnext", "SDK not Initilized sendEvent")
            AppnextSDK.getInstance().initialize(appContext)
        }

        try {
            // Single repository call
            val res = AppnextSDK.getInstance().sdkRepository.sendAnalyticsEvent(analyticsEvent)
            return res.isSuccessful
        } catch (e: Throwable) {
            // The report is launched on this sender's own scope, so the caller does not wait for
            // it.
            scope.launch {
                CrashReporter.sendReport(
                    CrashReport(
                        apiCall = "sendEvent",
                        exception = e.message.toString()
                    )
                )
            }
            AppLogger.logError("EventSender", e.message.toString())
            // False makes DbFlusher stop flushing, leaving this event stored.
            return false
        }
    }
}
