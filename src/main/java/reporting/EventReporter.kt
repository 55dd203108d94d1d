/*
 * The contract for one analytics destination: a single call carrying the event id and all its
 * descriptive fields as plain strings.
 */
package reporting

import android.content.Context

/**
 * One destination for analytics events; AnalyticsDispatcher hands every event to each reporter.
 */
interface EventReporter {

    fun reportEvent(
        context: Context,
        eventId: String,
        answer: String,
        action: String,
        layoutId: String,
        failureReason: String,
        moduleType: String,
        apppackagenameinstall: String,
        auid: String
    )
}
