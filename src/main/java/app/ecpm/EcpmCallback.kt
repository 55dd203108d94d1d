package app.ecpm

import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.LightApp

/**
 * Hears the app selected by an ECPM request, or why none was.
 */
interface EcpmCallback {
    fun onLoaded(app: LightApp)
    fun onError(error: AppnextError)
}
