/*
 * Builds an AnalyticsEvent on a background coroutine and tries to deliver it. Each call gathers
 * the advertising ID, a formatted timestamp, the next counter from EventCounter, the stored zip
 * version and the current placement, then sends the event through EventSender. An event that fails
 * to send goes into a shared SqlEventStore, and a DbFlusher is started on SenderState's scope with
 * a deferred that this coroutine awaits. Any throwable becomes a CrashReport and a log entry
 * instead of escaping.
 */
package analytics

import android.content.Context
import analytics.dispatch.DbFlusher
import analytics.dispatch.EventSender
import analytics.dispatch.SenderState
import reporting.EventReporter
import ads.repository.CrashReporter
import app.analytics.store.SqlEventStore
import cache.CacheHolder
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent
import com.appnext.nexdk.data.network.reports.model.CrashReport
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sdk.debug.AppLogger

/**
 * Coroutine-based analytics reporter.
 */
class CoroutineAnalyticsReporter : EventReporter {

    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the scope and the launches
     * after it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun reportEvent(
        context: Context,
        eventId: String,
        answer: String,
        action: String,
        layoutId: String,
        failureReason: String,
        moduleType: String,
        apppackagenameinstall: String,
        auid:String
    ) {
        scope.launch {
            try {
                // Checked again here because the coroutine may run after the dispatcher's own
                // check.
                if (!AppnextSDK.getInstance().isInitialized()) {
                    AppLogger.logError("Appnext", "SDK not Initilized logEvent")
                    return@launch
                }

                // The cached gaid is used when present; otherwise getGAID is called, and any throw
                // yields the fixed constant string.
                val gaid = try { AppnextSDK.getInstance().gaid ?: AppnextSDK.getInstance().getGAID(context) } catch (e: Throwable) { "00000000-0000-0000-0000-000000000000" }

                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(Date(System.currentTimeMillis()))
                val counter = EventCounter.incrementEventCounter(context)
                val timezoneOffset = 0L
                val sdkVer = "3.0.0.17"

                val prefs = context.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)
                val zipVer = prefs.getString("last_working_zip_version", "1.1.27") ?: ""

                val placementId = AppnextSDK.getInstance().sdkRepository.currentAd?.placementId.orEmpty()

                val ev = AnalyticsEvent(
                    timezoneOffset,
                    eventId,
                    timestamp,
                    answer,
                    action,
                    gaid,
                    moduleType,
                    "",
                    failureReason,
                    counter,
                    apppackagenameinstall,
                    sdkVer,
                    zipVer,
                    layoutId,
                    placementId,
                    auid
                )
                // Shared event store, created once on first use
                val db = CacheHolder.eventStore ?: synchronized(CacheHolder) {
                    // The second null check inside the lock stops two concurrent events from each
                    // building a store; applicationContext keeps the store from holding the
                    // caller's Context.
                    CacheHolder.eventStore ?: SqlEventStore(context.applicationContext).also { CacheHolder.eventStore = it }
                }
                // Only a failed send is written to the store; a successful send is not persisted.
                val sendSuccess = EventSender().send(ev, context)
                if (!sendSuccess) {
                    db.insert(ev)
                }
                val guard = CompletableDeferred<Boolean>()
                SenderState.scope.launch {
                    DbFlusher(db, context, guard).run()
                }
                // Suspends until guard is completed; if it never is, this coroutine stays
                // suspended.
                guard.await()
            } catch (e: Throwable) {
                val report = CrashReport(apiCall = "logEvent", exception = e.message.toString())
                CrashReporter.sendReport(report)
                AppLogger.logError("", e.localizedMessage.toString())
            }
        }
    }
}
