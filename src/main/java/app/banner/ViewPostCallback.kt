package app.banner

import banner.AdCallback
import com.appnext.adunits.suggestedbanner.SugegstedBannerView

class ViewPostCallback(view: SugegstedBannerView) : AdCallback {
    private val controller: SuggestedBannerViewBase = view
    override fun onReady() {
        // Deferred through post, so initCustomWebView runs later rather than inside onReady.
        controller.post {
            runInitCustomWebView(controller)
        }
    }

    private fun runInitCustomWebView(controller: SuggestedBannerViewBase) {
        controller.initCustomWebView(controller.callbacks)
    }
}
