/*
 * Bridges the internal eCPM result to the banner's public onECPMLoaded listener. A loaded app is
 * converted and passed to ecpm, and an error goes through unchanged. With no listener set, both
 * are dropped.
 */
package banner

import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp
import sdk.debug.AppLogger
import netutils.toEcpm

class EcpmCallbackAdapter(
    private val bannerView: BannerView
) : app.ecpm.EcpmCallback {

    override fun onLoaded(app: LightApp) {
        // Any throw while converting or delivering the result, including one from ecpm() itself,
        // is reported as INTERNAL_ERROR instead.
        try {
            AppLogger.logDebug("TEST", "internalEcpmCallback onSuccess app = $app")
            val ecpmCallback = bannerView.onECPMLoaded
            if (ecpmCallback != null) {
                ecpmCallback.ecpm(app.toEcpm())
            }
        } catch (_: Throwable) {
            // The listener is read again here; if its own ecpm call threw, it also hears error
            // after that.
            val ecpmCallback = bannerView.onECPMLoaded
            if (ecpmCallback != null) {
                ecpmCallback.error(AppnextError.INTERNAL_ERROR)
            }
        }
    }

    override fun onError(error: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = ${error.errorMessage}")
        // The listener is read at call time; after destroy it is null, so late results are
        // dropped.
        val ecpmCallback = bannerView.onECPMLoaded
        if (ecpmCallback != null) {
            ecpmCallback.error(error)
        }
    }
}
