/*
 * Fans one analytics event out to every registered EventReporter, but only after checking that a
 * context was given, the SDK is initialized and the shared config enables analytics reporting. The
 * reporter list is filled in the object's initializer with a single CoroutineAnalyticsReporter.
 * Each reporter runs inside its own try block, so a throwing reporter is logged and the rest still
 * run.
 */
package analytics

import android.content.Context
import com.appnext.nexdk.AppnextSDK
import sdk.debug.AppLogger
import reporting.EventReporter

/**
 * Dispatches analytics events to all registered reporters.
 */
object AnalyticsDispatcher {

    /**
     * Filled once, when the object is first accessed.
     */
    private val reporters = mutableListOf<EventReporter>()

    init {
        reporters.add(CoroutineAnalyticsReporter())
    }

    fun reportEvent(
        context: Context?,
        eventId: String,
        answer: String = "",
        action: String = "",
        failureReason: String = "",
        moduleType: String = "",
        apppackagenameinstall: String = "",
        auid: String = "",
        layoutId: String = ""
    ) {
        // A null context drops the event before any SDK state is read; the caller sees no error,
        // only a log line.
        if (context == null) {
            AppLogger.logError("EVENT_REPORT", "report event $eventId failed due to context is null ")
            return
        }
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.logError("Appnext", "SDK not Initilized reportEvent")
            return
        }
        // When the shared config turns analytics off, the event is dropped without any log entry.
        if (!AppnextSDK.getInstance().sdkRepository.getSharedConfig().configReportAnalytics) return

        AppLogger.logDebug("EVENT_REPORT", "Analytics events = analyticsEventType: " + action+
                " eventId: " + eventId +
                " answer = " + answer +
                " failureReason: " + failureReason+
                " moduleType: " + moduleType)
        for (reporter in reporters) {
            try {
                // Named arguments keep the mapping right, because the EventReporter signature
                // lists layoutId before failureReason, unlike this method.
                reporter.reportEvent(
                    context = context,
                    eventId = eventId,
                    answer = answer,
                    action = action,
                    failureReason = failureReason,
                    moduleType = moduleType,
                    apppackagenameinstall = apppackagenameinstall,
                    auid = auid,
                    layoutId = layoutId
                )
            } catch (e: Throwable) {
                AppLogger.logError("EVENT_REPORT", "Analytics reporter failed: ${e.stackTraceToString()}")
            }
        }
    }
}
