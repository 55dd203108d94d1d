/*
 * Controls inspector logging with a flag that turns on only when it is requested and the host app
 * is marked debuggable. When the flag turns on, a banner with the package, Android API level and
 * WebView version is logged once. logLine and logAdLoad write to the log only while the flag is
 * set.
 */
package sdk.debug

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import androidx.webkit.WebViewCompat

internal object DebugInspector {
    
    /**
     * Volatile so that a change made by updateDebugMode is seen by threads calling logLine; only
     * updateDebugMode can set it.
     */
    @Volatile
    var debugEnabled = false
        private set
    private const val TAG = "AppnextSDK-Inspector"
     fun updateDebugMode(context: Context, enabled: Boolean) {
        val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val newState = enabled && isDebuggable
        
        // An unchanged state returns early, so repeated calls do not print the banner again.
        if (debugEnabled == newState) return
        debugEnabled = newState
        
        if (debugEnabled) {
            val packageName = context.packageName
            Log.i(TAG, """I/AppnextSDK-Inspector:
================================================
Appnext SDK Debug Mode Enabled
SDK Version: 3.0.0.17
Package: $packageName
Android: ${Build.VERSION.SDK_INT}
WebView: ${getWebViewVersion(context)}
================================================
""")
        }
    }

     fun logLine(text: String) {
        if (debugEnabled) {
            Log.i(TAG, text)
        }
    }

     fun logAdLoad(adUnit: String, placementId: String, data: String) {
        logLine("[AD_LOAD] adUnit=$adUnit")
        logLine("[AD_LOAD] placementId=$placementId")
        logLine("[AD_LOAD] $data")
    }

    /**
     * Falls back to "Unknown" when no WebView package is reported or the lookup throws.
     */
    private fun getWebViewVersion(context: Context): String = try {
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: "Unknown"
    } catch (e: Exception) {
        "Unknown"
    }
}
