/*
 * Holds the process-wide mutex that DbFlusher locks around each flush, plus a shared IO scope.
 */
package analytics.dispatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

internal object SenderState {
    val mutex = Mutex()
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
}
