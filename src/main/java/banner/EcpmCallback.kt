package banner

import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp
import sdk.debug.AppLogger
import ecpm.EcpmListener
import netutils.toEcpm

class EcpmCallback(
    private val bannerView: BannerView
) : EcpmListener {

    override fun onSuccess(app: LightApp) {
        // Any throw while converting or delivering the result, including one from ecpm() itself,
        // is reported as INTERNAL_ERROR instead.
        try {
            AppLogger.logDebug("TEST", "internalEcpmCallback onSuccess app = $app")
            val ecpmCallback = bannerView.onECPMLoaded
            if (ecpmCallback != null) {
                ecpmCallback.ecpm(toEcpm(app))
            }
        } catch (_: Throwable) {
            val ecpmCallback2 = bannerView.onECPMLoaded
            if (ecpmCallback2 != null) {
                ecpmCallback2.error(AppnextError.INTERNAL_ERROR)
            }
        }
    }

    override fun onFailure(appnextError: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = ${appnextError.errorMessage}")
        // The listener is read at call time; after destroy it is null, so late results are
        // dropped.
        val ecpmCallback = bannerView.onECPMLoaded
        if (ecpmCallback != null) {
            ecpmCallback.error(appnextError)
        }
    }
}
