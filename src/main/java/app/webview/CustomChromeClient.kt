/*
 * Gives page console output its source and line, in the form "message (source:line)".
 */
package app.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import sdk.debug.AppLogger

/**
 * Passes the page's console messages to the SDK log.
 */
class CustomChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        AppLogger.logDebug(
            "WEB_CONSOLE",
            consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")"
        )
        // Returning true marks the message as handled by this client.
        return true
    }
}
