/*
 * Small helpers the SDK shares: dark-mode and connectivity checks, an installed-package test, MD5
 * hex digests, a LightApp-to-ECPM conversion, request headers and the WebView's major version.
 * NetworkTypeHelper turns the active network's transport into a numeric code. Every helper reads
 * the system state at the time of the call and caches nothing.
 */
package netutils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.webkit.WebViewCompat
import com.appnext.core.ECPM
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.domain.model.LightApp
import java.security.MessageDigest

/**
 * Masking uiMode with UI_MODE_NIGHT_MASK drops the other mode bits, such as the UI type, so only
 * the night setting is compared.
 */
fun isDarkMode(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

/**
 * Returns false when there is no ConnectivityManager, no active network or no capabilities.
 * Otherwise it checks only that the network declares NET_CAPABILITY_INTERNET, not that the network
 * is validated.
 */
fun isInternetAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * The package counts as present when getPackageInfo returns without NameNotFoundException. Any
 * other exception propagates to the caller.
 */
fun isPackageInstalled(pm: PackageManager, packageName: String, flags: Int): Boolean = try {
    pm.getPackageInfo(packageName, flags)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, so the result is
 * always 32 characters.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * The ecpm string is parsed leniently: "1.25" gives 1.25, while an empty or non-numeric value
 * gives 0.0 rather than failing.
 */
fun LightApp.toEcpm(): ECPM = ECPM(ecpm.toDoubleOrNull() ?: 0.0, bannerId)

/**
 * Headers sent with every request: the user agent the SDK stored at start.
 */
fun createHeaders(context: Context): LinkedHashMap<String, Any?> =
    linkedMapOf("User-Agent" to AppnextSDK.getInstance().userAgent)

/**
 * Major version of the device's WebView package, 0 when there is none.
 */
fun getWebViewMajorVersion(context: Context): Int = try {
    // Takes the part of the version name before the first dot, so "80.0.1" gives 80. A missing
    // package, a non-numeric prefix or any thrown exception gives 0.
    WebViewCompat.getCurrentWebViewPackage(context)?.versionName
        ?.substringBefore('.')?.toIntOrNull() ?: 0
} catch (e: Exception) {
    0
}

object NetworkTypeHelper {

    /**
     * 0 no network, 1 Wi-Fi, 2 cellular, 3 any other transport.
     */
    fun getNetworkTypeCode(context: Context): Int {
        // The order of the checks matters: a network that has both Wi-Fi and cellular transports
        // reports 1.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return 0) ?: return 0
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            else -> 3
        }
    }
}
