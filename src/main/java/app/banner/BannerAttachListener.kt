/*
 * Registered by SuggestedBannerViewBase.setIsInRecyclerView. onWindowAttached does nothing, so a
 * banner that was released stays released when a window returns.
 */
package app.banner

import android.view.ViewTreeObserver
import com.appnext.adunits.suggestedbanner.SugegstedBannerView

/**
 * RecyclerView mode: a detach from a recycled row keeps the view, so it is released only when
 * its window goes away.
 */
class BannerAttachListener(view: SugegstedBannerView) : ViewTreeObserver.OnWindowAttachListener {
    private val controller: SuggestedBannerViewBase = view

    override fun onWindowAttached() {
    }

    override fun onWindowDetached() {
        controller.release()
    }
}
