/*
 * Turns the results of an eCPM lookup into calls on the owner's onECPMLoaded listener. Both the
 * success path and the error path then call owner.clearECPMCallback().
 */
package app.rewarded

import app.ecpm.EcpmCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.domain.model.LightApp
import netutils.toEcpm
import sdk.debug.AppLogger

class EcpmCallbackAdapter(
    private val owner: RewardedAdBase
) : EcpmCallback {

    override fun onLoaded(app: LightApp) {
        // If logging, the toEcpm conversion or the ecpm call throws, the listener gets
        // INTERNAL_ERROR instead and the exception does not propagate.
        runCatching {
            AppLogger.logDebug("TEST", "internalEcpmCallback onSuccess app = $app")
            owner.onECPMLoaded?.ecpm(app.toEcpm())
        }.onFailure {
            owner.onECPMLoaded?.error(AppnextError.INTERNAL_ERROR)
        }

        owner.clearECPMCallback()
    }

    override fun onError(error: AppnextError) {
        AppLogger.logDebug("TEST", "onFail  error = ${error.errorMessage}")

        owner.onECPMLoaded?.error(error)
        owner.clearECPMCallback()
    }
}
