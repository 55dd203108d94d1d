/*
 * Links banner teardown to the window: attaching does nothing, and a window detach destroys the
 * banner.
 */
package banner

import android.view.ViewTreeObserver
import com.appnext.adunits.banner.BannerView

/**
 * RecyclerView mode: a detach from a recycled row keeps the banner, so it is destroyed only when
 * its window goes away.
 */
class BannerViewAttachListener(
    private val bannerView: BannerView
) : ViewTreeObserver.OnWindowAttachListener {

    override fun onWindowAttached() {
    }

    override fun onWindowDetached() {
        bannerView.destroy()
    }
}
