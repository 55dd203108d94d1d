/*
 * Suspends while collecting dataFlow into an AppsStatusCollector bound to the given view.
 */
package app.webview

import app.webview2.WebAppInterface

internal suspend fun WebAppInterface.observeDataFlow(customWebView: CustomWebView) {
    dataFlow.collect(AppsStatusCollector(customWebView))
}
