/*
 * Once an ad is ready, posts to the banner's UI queue so initCustomWebView runs with the banner's
 * stored callbacks.
 */
package banner

import com.appnext.adunits.banner.BannerView

class ViewReadyCallback(
    private val bannerView: BannerView
) : AdCallback {

    override fun onReady() {
        bannerView.post {
            initWebViewOnPost(bannerView)
        }
    }

    companion object {
        fun initWebViewOnPost(bannerView: BannerViewBase) {
            bannerView.initCustomWebView(bannerView.callbacks)
        }
    }
}
