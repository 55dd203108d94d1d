/*
 * Suspends while collecting loadResultFlow into a LoadResultCollector for the given view.
 */
package app.webview

import app.webview2.WebAppInterface

internal suspend fun WebAppInterface.observeLoadResults(customWebView: CustomWebView) {
    loadResultFlow.collect(LoadResultCollector(customWebView))
}
