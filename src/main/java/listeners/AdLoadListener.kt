/*
 * Adds a failed-load callback, with its AppnextError, to AdListener.
 */
package listeners

import app.gender.core.AdListener
import com.appnext.core.AppnextError

interface AdLoadListener : AdListener {
    fun onAdsLoadedError(error: AppnextError)
}
