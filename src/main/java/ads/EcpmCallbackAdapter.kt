/*
 * Reports the outcome of an ECPM request to the owner's onECPMLoaded listener, either an error or
 * a converted value. After either outcome it calls clearECPMCallback on the owner.
 */
package ads

import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp
import sdk.debug.AppLogger
import app.ecpm.EcpmCallback
import netutils.toEcpm

internal class EcpmCallbackAdapter(private val owner: FullScreenVideoBase) : EcpmCallback {

    override fun onError(error: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = ${error.errorMessage}")
        owner.onECPMLoaded?.error(error)
        owner.clearECPMCallback()
    }

    override fun onLoaded(app: LightApp) {
        // If toEcpm or the listener throws, the listener gets INTERNAL_ERROR instead.
        try {
            AppLogger.logDebug("TEST", "internalEcpmCallback onSuccess app = $app")
            owner.onECPMLoaded?.ecpm(app.toEcpm())
        } catch (t: Throwable) {
            owner.onECPMLoaded?.error(AppnextError.INTERNAL_ERROR)
        }
        owner.clearECPMCallback()
    }

}
