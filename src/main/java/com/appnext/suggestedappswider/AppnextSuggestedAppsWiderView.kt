/*
 * Shows the suggested-apps ad in a centred 300×250 dp web view inside a FrameLayout. The placement
 * id comes from the view's XML attribute, with a fallback to a companion value that every instance
 * shares. load() only records the container's ecpm, then starts a coroutine on the main thread.
 * The web view is built by loadWebView(), which replaces any earlier one, and failures there reach
 * the callbacks as VIEW_RENDER_ERROR.
 */
package com.appnext.suggestedappswider

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.Keep
import ads.repository.CrashReporter
import app.adtype.AdUnitTypeSuggestedApps
import app.gender.core.AdListener
import app.obbefen.loadWebViewCoroutine
import app.webview.CustomWebView
import com.appnext.core.AppnextError
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sdk.debug.AppLogger

@Keep
class AppnextSuggestedAppsWiderView @JvmOverloads
constructor(context: Context, val attrs: AttributeSet? = null, val defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    // Work runs on the main dispatcher because it adds and removes child views. SupervisorJob
    // keeps one failed child coroutine from cancelling the others.
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Holds the web view currently attached to this layout, or null before the first load.
    private var customWebView: CustomWebView? = null

    // This view's own placementId attribute, kept so that another view's cannot replace it.
    private var attrPlacementId: String? = null

    // The placement this view loads: its own attribute, else the one the loader set last.
    internal val viewPlacementId: String get() = attrPlacementId ?: placementId

    companion object {
        const val WIDTH_DP = 300
        const val HEIGHT_DP = 250

        /**
         * This field is shared by all instances, so a view created with a placementId attribute
         * changes the fallback for every view that has none.
         */
        @JvmField
        var placementId = ""
    }

    init {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0)
        try {
            attrPlacementId = typedArray.getString(R.styleable.BannerView_placementId)
            // When the attribute is missing, the shared value stays as it was.
            placementId = attrPlacementId ?: placementId
        } finally {
            typedArray.recycle()
        }
    }

    // Returns at once, while loadWebViewCoroutine runs later in the view's main-thread scope.
    private fun initCustomWebView(adCallbacks: AdListener?) {
        scope.launch {
            loadWebViewCoroutine(adCallbacks)
        }
    }

    /**
     * @param adCallbacks handling the events that are triggered due web view events
     */
    suspend fun loadWebView(adCallbacks: AdListener?) {
        try {
            // Each call first removes and destroys the earlier web view, so repeated loads leave
            // at most one web view as a child.
            customWebView?.let {
                // destroy previous web view
                this.removeView(it)
                AppLogger.logDebug("DEV_TEST", "destroyWebView from loadwebview")
                it.destroyWebView()
            }

            // create custom web view
            val screenDensity = resources.displayMetrics.density
            // The size is turned from dp into pixels. For example, at a density of 2.0 the view is
            // 600 by 500 px.
            val layoutParams = FrameLayout.LayoutParams(
                (WIDTH_DP * screenDensity).toInt(), (HEIGHT_DP * screenDensity).toInt()
            )
            layoutParams.gravity = Gravity.CENTER
            customWebView = CustomWebView(context, callBacks = adCallbacks, adActivityHost = null, rewardedActivityListener = null).apply {
                placementId = viewPlacementId
                adUnitType = AdUnitTypeSuggestedApps
                setLayoutParams(layoutParams)
                // toInt() throws if the placement id is not numeric, and the catch below handles
                // that as a render error.
                adUnitId = AdUnitTypeSuggestedApps.getPlacementId().toInt()
                cornerRadius = floatArrayOf(70f, 70f, 70f, 70f, 70f, 70f, 70f, 70f)
            }

            // add web view and fire its url
            this.addView(customWebView)
            // fireUrl runs only after the web view has been added as a child of this layout.
            customWebView?.fireUrl()
        } catch (t: Throwable) {
            // Errors reach the callbacks as VIEW_RENDER_ERROR and are reported on the IO
            // dispatcher.
            (adCallbacks as? AdViewCallbacks)?.onViewError(AppnextError.VIEW_RENDER_ERROR)
            GlobalScope.launch(Dispatchers.IO) {
                CrashReporter.sendReport(
                    CrashReport(
                        apiCall = "AppnextSuggestedAppsWiderView_loadWebView",
                        exception = t.message.toString(),
                    )
                )
            }
        }
    }

    fun load(
        container: AppnextSuggestedAppsWiderDataContainer,
        callbacks: AdViewCallbacks?
    ) {
        try {
            AppLogger.recordEvent("AppnextSuggestedAppsWiderView load ${container.ecpm}")

            // A throwable raised inside the launched coroutine does not reach this catch. This
            // catch only covers the synchronous part of the call.
            initCustomWebView(callbacks)
        } catch (t: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                CrashReporter.sendReport(
                    CrashReport(
                        apiCall = "AppnextSuggestedAppsWiderView_load",
                        exception = t.message.toString(),
                    )
                )
            }
        }
    }
}
