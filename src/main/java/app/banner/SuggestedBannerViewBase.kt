/*
 * Hosts a suggested banner as a FrameLayout that wraps one CustomWebView. Placement and flags come
 * from XML attributes or setters. loadAds starts a load through AdsGlobals.loader,
 * initCustomWebView launches web view setup on the main-thread scope, and loadWebView replaces the
 * web view. release() tears down the web view, the callbacks and the scope. It runs on window
 * detach, or, in RecyclerView mode, when BannerAttachListener sees the window go away. After
 * release the view cannot be used again.
 */
package app.banner

import app.webview.CustomWebView
import app.ads2.AdsGlobals
import banner.AdCallback
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.suggestedbanner.SugegstedBannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sdk.debug.AppLogger
import app.ecpm.EcpmCallback

/**
 * This is the only constructor. With null attrs the styled attribute read yields only defaults.
 */
abstract class SuggestedBannerViewBase(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The current ad web view. It is null before the first loadWebView and after release.
     */
    private var customWebView: CustomWebView? = null
    /**
     * A fixed size that supplies the ad unit type, the unit id and the dp dimensions used below.
     */
    private var bannerSize = BannerSize.SUGGESTED_BANNER
    private var placementId = ""
    private var postback = ""
    private var category = ""
    private var lockCat = ""
    private var searchPackage = ""
    private var smartBanner = false
    private var layoutParams: ViewGroup.LayoutParams? = null

    /**
     * Set by getECPMInternal and cleared by release.
     */
    internal var onECPMLoaded: OnECPMLoaded? = null
    /**
     * Set by every loadAds call and cleared by release.
     */
    internal var callbacks: AdCallbacks? = null

    /**
     * When true, detaching from the window no longer triggers release.
     */
    private var isInRecyclerView = false
    /**
     * Guards setIsInRecyclerView so the attach listener is added only once.
     */
    private var isListenerAttached = false

    /**
     * The cast throws during construction unless the concrete subclass is a SugegstedBannerView,
     * so that is the only subclass this base class supports.
     */
    private var loadFinished: AdCallback? = ViewPostCallback(this as SugegstedBannerView)
    /**
     * Passed to the loader for ECPM requests. It is null after release.
     */
    private var internalEcpmCallback: EcpmCallback? = EcpmCallbackAdapter(this as SugegstedBannerView)
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. release cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())


    /**
     * A single listener instance, so the add and the remove work on the same object.
     */
    private val attachListener = BannerAttachListener(this as SugegstedBannerView)

    init {
        try {
            context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.BannerView,
                0,
                0
            )
        } catch (_: Throwable) {
            // If the styled attributes cannot be read, the field defaults stay in place: an empty
            // placementId, no smart banner, and not in a RecyclerView.
            null
        }?.let { typedArray ->
            val success = try {
                // A missing attribute gives an empty placementId.
                placementId = typedArray.getString(R.styleable.BannerView_placementId) ?: ""
                smartBanner = typedArray.getBoolean(R.styleable.BannerView_isSmartBanner, false)
                isInRecyclerView = typedArray.getBoolean(R.styleable.BannerView_isInRecyclerView, false)
                true
            } catch (_: Throwable) {
                try {
                    typedArray.recycle()
                } catch (_: Throwable) {
                }
                false
            }
            // The failure path has already recycled the array, so the success flag keeps it from
            // being recycled twice.
            if (success) {
                runCatching {
                    typedArray.recycle()
                    if (isInRecyclerView) {
                        // This runs after recycle so the listener is registered only once the
                        // attributes are fully read.
                        setIsInRecyclerView()
                    }
                }
            }
        }
    }

    fun initCustomWebView(callbacks: AdCallbacks? = null) {
        // The key is built from placementId at call time, so the placement must be set before this
        // is called.
        val adUnitKey = "${placementId}_${bannerSize.adUnitType}"
        try {
            // The scope runs on Dispatchers.Main, which the view operations in loadWebView need.
            scope.launch {
                initCustomWebViewCoroutine(adUnitKey, callbacks)
            }
        } catch (_ : Exception) {
        }
    }


    /**
     * Only web views created afterwards by loadWebView use the new value.
     */
    open fun setSmartBanner(smartBanner: Boolean) {
        this.smartBanner = smartBanner
    }

    /**
     * Sets the placement ID
     */
    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    /**
     * Sets the PostBack
     */
    open fun setPostBack(postback: String) {
        // The next loadAds call can still replace this with a non-empty postback argument.
        this.postback = postback
    }

    /**
     * Sets the categories parameter
     */
    open fun setCategories(category: String) {
        this.category = category
    }
    /**
     * Sent as lockCat on the next load or ECPM request.
     */
    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    /**
     * Stored as searchPackage and sent as sp.
     */
    open fun setSearchByPackage(packageName: String) {
        searchPackage = packageName
    }

    /**
     * Loads ads with provided callbacks
     *
     * @param callbacks [AdCallbacks]
     */
    @JvmOverloads
    fun loadAds(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = this.placementId,
        searchKeyword: String = ""
    ) {
        try {
            AppLogger.reset()
            // Initialize SDK if needed
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("BannerView", "SDK not Initialized initializing")
                AppnextSDK.getInstance().initialize(context.applicationContext)
            }

            // Update placement ID if provided
            if (placementId.isNotEmpty()) {
                // The default argument is the current placementId, so leaving it out reassigns the
                // same value. An empty argument keeps the stored placement.
                this.placementId = placementId
            }

            // Update postback if provided
            if (!postback.isNullOrEmpty()) {
                // A null or empty postback keeps the previous one, so loadAds cannot clear it.
                this.postback = postback
            }

            AppLogger.recordEvent("loadAds")
            // This is replaced even by null, so a call without callbacks drops the earlier ones.
            this.callbacks = callbacks

            // Arguments are positional: loadFinished is the completion callback, and searchPackage
            // is sent as sp.
            AdsGlobals.loader.loadByAdUnit(
                context.applicationContext, this.placementId, this.postback, this.callbacks,
                bannerSize.adUnitType,
                loadFinished,
                category, lockCat, searchPackage, searchKeyword
            )

        } catch (_: Throwable) {
            // The error goes to the argument, which is null when no callbacks were given.
            callbacks?.onAdsLoadedError(AppnextError.INTERNAL_ERROR)
        }
    }


    /**
     * Loads a new [CustomWebView] into this view
     */
    suspend fun loadWebView(
        callbacks: AdCallbacks? = null
    ) {
        try {
            // The previous web view is removed and destroyed first, so the view never holds more
            // than one ad web view.
            customWebView?.let { webView ->
                removeView(webView)
                webView.destroyWebView()
            }

            // Density converts the banner's dp sizes into pixels.
            val density = resources.displayMetrics.density

            // A smart banner fills the parent's width and only its height is scaled. For example,
            // a height of 50 dp at density 2.0 becomes 100 px, and toInt() truncates any fraction.
            val params = if (smartBanner) {
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    (bannerSize.height * density).toInt()
                )
            } else {
                LayoutParams(
                    (bannerSize.width * density).toInt(),
                    (bannerSize.height * density).toInt()
                )
            }
            // Centers the banner when this layout is larger than the banner.
            params.gravity = Gravity.CENTER

            // Only ad callbacks are supplied. A banner has no activity host or full-screen
            // listeners.
            CustomWebView(
                context = context,
                callBacks = callbacks,
                adActivityHost = null,
                rewardedActivityListener = null,
                fullScreenActivityListener = null
            ).apply {
                this.layoutParams = params
                adUnitType = bannerSize.adUnitType
                adUnitId = bannerSize.id
                placementId = this@SuggestedBannerViewBase.placementId
                smartBanner = this@SuggestedBannerViewBase.smartBanner

                // The field is assigned before fireUrl(), which is called through it.
                customWebView = this
                this@SuggestedBannerViewBase.addView(this)
                // Called after addView, so the web view is already in this layout when it fires.
                customWebView?.fireUrl()

            }

        } catch (_: Throwable) {
            // Failures reach only the callbacks passed to this method, not the stored callbacks
            // field.
            callbacks?.onViewError(AppnextError.VIEW_RENDER_ERROR)
        }
    }

    /**
     * Releases all resources and cleans up the ad view.
     * Call this method when the ad view is no longer needed to prevent memory leaks.
     */
    fun release() {
        try {
            AppLogger.logDebug("TEST","onDetachedFromWindow")
            // The web view is destroyed before it is removed, the reverse of the order loadWebView
            // uses.
            customWebView?.let { webView ->
                webView.destroyWebView()
                this@SuggestedBannerViewBase.removeView(webView)
            }
            // After these assignments the view holds no references to the caller's listeners or
            // callbacks.
            onECPMLoaded = null
            callbacks = null
            customWebView = null
            loadFinished = null
            internalEcpmCallback = null
            // Once cancelled, the scope never runs another launch, so initCustomWebView does
            // nothing after release() and the view cannot be reused.
            scope.cancel()
            // The listener is only registered in RecyclerView mode, so it is only removed in that
            // mode.
            if (isInRecyclerView) viewTreeObserver.removeOnWindowAttachListener(attachListener)
        } catch (_: Throwable) {
        }
    }

    /**
     * Made public, so code outside the view can also call it directly.
     */
    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Inside a RecyclerView, detaching happens on every recycle and the view is attached again
        // later, so cleanup is skipped here and release() must be called explicitly.
        if (!isInRecyclerView) {
            release()
        }
    }

    /**
     * Sets up listener to detect when view is attached to window
     * Used when ad view is inside RecyclerView
     */
    open fun setIsInRecyclerView() {
        // The flag stops the same listener from being added twice. Setting isInRecyclerView also
        // stops onDetachedFromWindow from releasing the view.
        if (!isListenerAttached) {
            viewTreeObserver.addOnWindowAttachListener(attachListener)
            isListenerAttached = true
            isInRecyclerView = true
        }
    }

    /**
     * Requests the eCPM value for the current placement.
     */
    @JvmOverloads
    fun getECPMInternal(onECPMLoaded: OnECPMLoaded, searchKeyword: String = "") {
        try {
            // Checked before the listener is stored, so a rejected request leaves the earlier one
            // in place.
            if (placementId.isEmpty()) {
                onECPMLoaded.error(AppnextError.MISSING_PLACEMENT_ID)
                return
            }
            // A second request made before the first answers leaves only the newer listener
            // stored.
            this.onECPMLoaded = onECPMLoaded
            // Arguments are positional: internalEcpmCallback is the listener, and searchPackage is
            // sent as sp.
            AdsGlobals.loader.loadByAdUnitCallback(
                context.applicationContext, placementId, bannerSize.adUnitType,
                internalEcpmCallback,
                category, lockCat, searchPackage, searchKeyword
            )
        } catch (_: Throwable) {
            onECPMLoaded.error(AppnextError.INTERNAL_ERROR)
        }
    }
}
