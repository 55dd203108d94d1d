/*
 * A FrameLayout that loads a banner ad and shows it in a CustomWebView. Settings come from XML
 * attributes at construction or from the setters, and loadAds passes them to AdsGlobals.loader
 * together with loadFinished, a ViewReadyCallback whose onReady posts initCustomWebView. That
 * method waits on the "banner" SemaphoreGate and then calls loadWebView, which replaces any
 * earlier web view. getECPMInternal follows a parallel path, storing the caller's listener and
 * handing internalEcpmCallback to the loader. destroy releases the web view, drops every callback
 * and cancels the coroutine scope; it runs on detach unless the view is marked as being in a
 * RecyclerView.
 */
package banner

import app.ads2.AdsGlobals
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded
import app.gender.core.SemaphoreGate
import sdk.debug.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.webview.CustomWebView

@Suppress("ConvertToStringTemplate", "ReplaceWithOrEmpty", "SameParameterValue")
abstract class BannerViewBase(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; once destroy cancels it,
     * initCustomWebView no longer starts anything.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var customWebView: CustomWebView? = null
    private var placementId =""
    private var bannerSize = BannerSize.LARGE_BANNER
    private var postback =""
    private var category =""
    private var lockCat =""
    private var searchPackage =""
    private var smartBanner = false
    private var frameLayoutParams: ViewGroup.LayoutParams? = null

    internal var onECPMLoaded: OnECPMLoaded? = null
    internal var callbacks: AdCallbacks? = null
    internal val lockKey = "banner"

    private var isInRecyclerView = false
    private var isListenerAttached = false


    /**
     * These casts require every concrete subclass to be a BannerView; any other subclass fails
     * with a ClassCastException during construction.
     */
    private var loadFinished: AdCallback? = ViewReadyCallback(this as BannerView)
    private var internalEcpmCallback: app.ecpm.EcpmCallback? = EcpmCallbackAdapter(this as BannerView)
    // Hold a stable reference so we can unregister the listener reliably
    private val attachListener = BannerViewAttachListener(this as BannerView)

    init {
        AppLogger.logDebug("TEST", "Init BannerViewBase")
        // If the styled attributes cannot be read, the view keeps its field defaults and relies on
        // the setters.
        val attributes = try {
            context.theme.obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0)
        } catch (t: Throwable) {
            null
        }

        if (attributes != null) {
            readAttributes(attributes)
        }
    }

    private fun readAttributes(attributes: TypedArray) {
        try {
            val size: Int = attributes.getInt(R.styleable.BannerView_bannerSize, 0)
            // The integer is used as an index into BannerSize.values(), so the default 0 picks the
            // first constant; an index out of range throws, and the catch then leaves placementId
            // and the remaining attributes unread.
            bannerSize = BannerSize.values()[size]

            placementId = attributes.getString(R.styleable.BannerView_placementId) ?: ""
            smartBanner = attributes.getBoolean(R.styleable.BannerView_isSmartBanner, false)

            // The current value, false at this point, is the fallback when the attribute is
            // absent.
            isInRecyclerView =
                attributes.getBoolean(R.styleable.BannerView_isInRecyclerView, isInRecyclerView)
        } catch (_: Throwable) {
        } finally {
            try {
                attributes.recycle()

                // Sits in its own try after recycle, so if recycle throws, the attach listener is
                // never registered.
                if (isInRecyclerView) {
                    setIsInRecyclerView()
                }
            } catch (_: Throwable) {
            }
        }


    }


    fun initCustomWebView(callbacks: AdCallbacks? = null) {
        AppLogger.logDebug("TEST", "initCustomWebView")
        try {
            scope.launch {

                // Wait briefly for the shared lock; on timeout release it and load anyway
                val result = SemaphoreGate.tryAcquire(lockKey, 150L)

                // A false result means the 150 ms wait timed out without acquiring the gate.
                if (!result) {
                    try {

                        SemaphoreGate.release(lockKey)
                    } catch (e: Exception) {
                    }

                }
                // loadWebView runs in both cases, and a successful acquire is not released in this
                // method.
                loadWebView(callbacks)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0 a smart banner gets a height
     * of 50 × 2 = 100 px and full parent width.
     */
    open fun setSize(bannerSize: BannerSize) {
        try {
            this.bannerSize = bannerSize

            val scale = resources.displayMetrics.density

            frameLayoutParams = if (smartBanner) FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (50 * scale).toInt()
            )
            else
                FrameLayout.LayoutParams(
                    (bannerSize.width * scale).toInt(),
                    (bannerSize.height * scale).toInt()

                )
        } catch (_: Throwable) {
        }
    }

    open fun setSmartBanner(smartBanner: Boolean) {
        this.smartBanner = smartBanner
    }

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setPostBack(postback: String) {
        this.postback = postback
    }

    open fun setCategories(category: String) {
        this.category = category
    }

    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    open fun setSearchByPackage(packageName: String) {
        this.searchPackage = packageName
    }

    /**
     * The flag makes repeated calls register the listener only once; setting isInRecyclerView also
     * stops onDetachedFromWindow from destroying the view.
     */
    open fun setIsInRecyclerView() {
        if (!isListenerAttached) {
            this.viewTreeObserver.addOnWindowAttachListener(attachListener)
            isListenerAttached = true
            isInRecyclerView = true
        }
    }

    @JvmOverloads
    fun loadAds(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = this.placementId,
        searchKeyword: String = ""
    ) {
        try {
            // The logger is cleared on every load, so its events cover only the current request.
            AppLogger.reset()

            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("BannerView", "SDK not Initialized initializing")

                // Initializes the SDK lazily with the application context when the caller has not
                // already done so.
                AppnextSDK.getInstance().initialize(context.applicationContext)
            }

            // An empty argument keeps the stored placementId; the default is the stored value, so
            // leaving it out keeps it as well.
            if (placementId.isNotEmpty()) {
                this.placementId = placementId
            }

            // A null or empty postback leaves the stored one in place.
            if (postback != null && postback.isNotEmpty()) {
                this.postback = postback
            }

            AppLogger.recordEvent("loadAds")
            // Replaced on every call, even with null; ViewReadyCallback later reads this field and
            // passes it to initCustomWebView.
            this.callbacks = callbacks

            AppLogger.logDebug("TEST", "loadAds")

            if (loadFinished == null) {
                AppLogger.logDebug("TEST", "trying to loadAds with null loadFinished")
            }

            // After destroy, loadFinished is null here, so the loader receives no ready callback
            // and no web view is built.
            AdsGlobals.loader.loadByAdUnit(
                context = context.applicationContext,
                placementId = this.placementId,
                postback = this.postback,
                listener = this.callbacks,
                adUnit = bannerSize.adUnitType,
                adCallback = loadFinished,
                category = category,
                lockCat = lockCat,
                sp = searchPackage,
                sk = searchKeyword
            )
        } catch (e: Throwable) {
            // Any failure during the load is reported as INTERNAL_ERROR to the callbacks passed
            // in, not to the stored field.
            callbacks?.onAdsLoadedError(AppnextError.INTERNAL_ERROR)
        }
    }


    /**
     * Inside a RecyclerView, detaching is routine, so teardown is left to the attach listener or
     * an explicit destroy call.
     */
    override fun onDetachedFromWindow() {
        AppLogger.logDebug("TEST", "onWindowDetached onDetachedFromWindow general start")

        super.onDetachedFromWindow()
        if (!isInRecyclerView) {
            AppLogger.logDebug("TEST", "onWindowDetached onDetachedFromWindow general")

            destroy()
        }
    }

    @JvmOverloads
    fun getECPMInternal(onECPMLoaded: OnECPMLoaded, searchKeyword: String = "") {
        try {

            // Only the stored placementId is checked; unlike loadAds, this method takes no
            // placement argument.
            if (placementId.isEmpty()) {
                onECPMLoaded.error(AppnextError.MISSING_PLACEMENT_ID)
                return
            }

            // Stored before the request so EcpmCallbackAdapter can find the listener when the result
            // arrives.
            this.onECPMLoaded = onECPMLoaded
            AdsGlobals.loader.loadByAdUnitCallback(
                context.applicationContext,
                placementId,
                bannerSize.adUnitType,
                internalEcpmCallback,
                category,
                lockCat,
                searchPackage,
                searchKeyword
            )
        } catch (_: Throwable) {
            // Any throw, including one from the loader, is reported to the listener passed in.
            onECPMLoaded.error(AppnextError.INTERNAL_ERROR)
        }
    }

    /**
     * Removes and destroys the previous web view first, so the view never holds more than one
     * banner at a time.
     */
    fun loadWebView(callbacks: AdCallbacks? = null) {
        try {
            customWebView?.let {
                removeView(it)
                it.destroyWebView()
            }

            val scale = resources.displayMetrics.density


            val layoutParams =
                if (smartBanner)
                    // Smart banners span the parent's width; both modes scale bannerSize by
                    // density, so a 320 × 50 size at density 3 gives 960 × 150 px.
                    FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        (bannerSize.height * scale).toInt()
                    )
                else
                    FrameLayout.LayoutParams(
                        (bannerSize.width * scale).toInt(),
                        (bannerSize.height * scale).toInt()
                    )

            layoutParams.gravity = Gravity.CENTER

            // Gets the callbacks argument rather than the stored field, and no activity host or
            // rewarded listener.
            customWebView = CustomWebView(
                context,
                callBacks = callbacks,
                adActivityHost = null,
                rewardedActivityListener = null
            ).apply {
                this.layoutParams = layoutParams
                adUnitType = bannerSize.adUnitType
                adUnitId = bannerSize.id
                placementId = this@BannerViewBase.placementId
                smartBanner = this@BannerViewBase.smartBanner
            }
            AppLogger.logDebug("TEST", "addView(customWebView)")
            addView(customWebView)

            // Loading starts only after the view is added to this layout.
            customWebView?.fireUrl()
        } catch (e: Throwable) {
            // Render failures are reported as VIEW_RENDER_ERROR, separate from load errors.
            callbacks?.onViewError(AppnextError.VIEW_RENDER_ERROR)
        }
    }


    /**
     * Teardown is one-way: with loadFinished and internalEcpmCallback nulled and the scope
     * cancelled, later loadAds or getECPMInternal calls reach the loader without callbacks and
     * cannot launch the web view.
     */
    fun destroy() {
        try {
            AppLogger.logDebug("TEST", "destroyInternal")
            customWebView?.let {
                it.destroyWebView()
                removeView(it)
            }
            onECPMLoaded = null
            callbacks = null
            customWebView = null
            loadFinished = null
            AppLogger.logDebug("TEST", "loadFinished null")

            internalEcpmCallback = null

            scope.cancel()

            // isInRecyclerView becomes true only together with registering the listener, so the
            // removal matches that registration.
            if (isInRecyclerView) {
                viewTreeObserver.removeOnWindowAttachListener(attachListener)
            }
        } catch (_: Throwable) {
        }
    }
}
