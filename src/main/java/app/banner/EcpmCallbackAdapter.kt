/*
 * Relays eCPM results from an EcpmCallback to the banner view's onECPMLoaded listener. The
 * listener is read again on each call, so a listener set after construction is still used.
 */
package app.banner

import com.appnext.adunits.suggestedbanner.SugegstedBannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.domain.model.LightApp
import app.ecpm.EcpmCallback
import netutils.toEcpm
import sdk.debug.AppLogger

class EcpmCallbackAdapter(view: SugegstedBannerView) : EcpmCallback {
    private val controller: SuggestedBannerViewBase = view
    override fun onLoaded(app: LightApp) {
        // Any throwable from logging, the toEcpm conversion or the listener's ecpm call goes to
        // the same listener as INTERNAL_ERROR; with a null listener, nothing happens.
        try {
            AppLogger.logDebug("TEST", "internalEcpmCallback onLoaded app = $app")
            val loaded: OnECPMLoaded? = controller.onECPMLoaded
            loaded?.ecpm(app.toEcpm())
        } catch (e: Throwable) {
            controller.onECPMLoaded?.error(AppnextError.INTERNAL_ERROR)
        }
    }

    override fun onError(error: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = ${error.errorMessage}")
        controller.onECPMLoaded?.error(error)
    }
}
