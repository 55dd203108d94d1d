/*
 * Emits the fixed Boolean it was built with into the host's loadResultFlow.
 */
package app.webview2

class BooleanEmitter(private val host: WebAppInterface, private val value: Boolean){
    suspend fun emit() {
        host.loadResultFlow.emit(value)
    }
}
