/*
 * Forwards one eCPM result to the owner's stored callback, sending INTERNAL_ERROR if converting
 * the app fails.
 */
package app.ads

import app.ecpm.EcpmCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp
import netutils.toEcpm
import sdk.debug.AppLogger

class EcpmCallbackBridge(
    val owner: InterstitialAdManager,
) : EcpmCallback {

    override fun onLoaded(app: LightApp) {
        try {
            AppLogger.logDebug("TEST", "internalEcpmCallback onSuccess app = $app")
            owner.onECPMLoaded?.ecpm(app.toEcpm())
        } catch (e: Throwable) {
            owner.onECPMLoaded?.error(AppnextError.INTERNAL_ERROR)
        }
        // Clearing the slot after either outcome answers each request at most once; a later result
        // finds null and is dropped.
        owner.onECPMLoaded = null
    }

    override fun onError(error: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = " + error.errorMessage)
        owner.onECPMLoaded?.error(error)
        owner.onECPMLoaded = null
    }
}
