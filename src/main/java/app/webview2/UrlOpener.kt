package app.webview2

import android.content.Context
import android.content.Intent
import android.net.Uri
import sdk.debug.AppLogger
import java.util.Locale

object UrlOpener {
    fun openIntentUrl(context: Context, intentUrl: String) {
        try {
            if (!intentUrl.startsWith("intent://")) return

            // Only browsable targets; explicit component and selector are dropped
            val intent = Intent.parseUri(
                intentUrl, Intent.URI_INTENT_SCHEME
            ).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        } catch (error: Exception) {
            error.printStackTrace()
            AppLogger.logError("WebAppInterface", "Error opening URL in webview: ${error.message}")
        }
    }

    fun openInBrowser(context: Context, url: String) {
        try {
            AppLogger.logInfo("WebInterface", "openInBrowser + -> $url")

            val uri = Uri.parse(url)

            // A null or non-https scheme, such as "http" or "market", returns without starting
            // anything; case is ignored.
            if (uri.scheme?.lowercase(Locale.ROOT) != "https") return

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.logError("WebAppInterface", "Error opening URL in browser: ${e.message}")
        }
    }
}
