package analytics.dispatch

import android.content.Context
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import sdk.debug.AppLogger
import app.analytics.store.EventStore
import app.analytics.store.SqlEventStore
import ads.repository.CrashReporter

/**
 * Sends the stored analytics events batch by batch, holding the shared mutex
 * so that flushes don't run at the same time.
 */
internal class DbFlusher(
    private val eventStore: EventStore,
    private val appContext: Context,
    private val completion: CompletableDeferred<Boolean>
) {
    suspend fun run() {
        // Only one flush runs at a time
        SenderState.mutex.withLock {
            try {
                // A store that is not a SqlEventStore throws here; the catch below completes with
                // true.
                val manager = eventStore as SqlEventStore

                // New sender for this flush
                val sender = EventSender()

                var hasError = false
                while (true) {
                    val batch = manager.fetchBatch()
                    // Sent rows are deleted each pass, so the next fetch returns new rows until
                    // the store is empty.
                    if (batch.isEmpty()) break // No more data

                    val sentIds = ArrayList<Long>()
                    // Try to send each event
                    for (event in batch) {
                        val isSuccess = sender.send(event, appContext)

                        // Events after the first failure are not sent and stay stored for a later
                        // flush, while those sent before it are still deleted.
                        if (isSuccess) sentIds.add(event.id) else {
                            hasError = true
                            break // stop this batch on first failure
                        }
                    }

                    if (sentIds.isNotEmpty()) {
                        // delete only sent items
                        manager.deleteByIds(sentIds)
                    }

                    // Stop flushing queue if an error occurred
                    if (hasError) {
                        break
                    }
                }
                // The result is true when any send failed and false when everything was sent.
                completion.complete(hasError)
            } catch (e: Throwable) {
                AppLogger.logDebug("InitIssue", e.toString())

                CrashReporter.sendReport(
                    CrashReport(
                        apiCall = "DBFlusher_flushDB",
                        exception = e.localizedMessage ?: "null"
                    )
                )
                // Completing here too means a waiter never hangs when the flush throws.
                completion.complete(true)
            }
        }
    }
}
