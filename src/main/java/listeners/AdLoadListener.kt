package listeners

import app.gender.core.AdCallbacks2
import com.appnext.core.AppnextError

interface AdLoadListener : AdCallbacks2 {
    fun onAdsLoadedError(error: AppnextError)
}
