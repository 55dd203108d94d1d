package app.ads2

import app.json.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

// Simple singleton holder
object AdsGlobals {
    /**
     * selectApp in AppnextAdLoader reaches getNextApp through this single shared instance.
     */
    val loader = AppnextAdLoader()

    // “Global” coroutine scope for async work
    val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val mutex = Mutex() // shared across calls
    // Global Json parser to reuse
    val jsonParser = JsonParser
}
