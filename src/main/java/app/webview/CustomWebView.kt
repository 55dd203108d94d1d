/*
 * Hosts an ad's web page in a rounded, initially invisible frame that holds two WebViews from
 * custom_webview_layout. The visible one loads a bundled or downloaded HTML bundle through
 * assetLoader and exposes JavaScript bridges for the host's callbacks; the hidden one follows
 * click URLs out of sight. When the SDK is initialized, init wires up WebAppInterface and starts
 * coroutines on scope that collect its flows. A flow item that asks to open the store calls
 * followClickUrl, whose RedirectTimer opens the store page unless shouldOverrideUrl cancels it
 * first by handing off a non-web URL. Callers set adUnitType and placementId before fireUrl and
 * call destroyWebView to stop the coroutines and free both WebViews.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewAssetLoader
import app.adtype.AdType
import app.adtype.AdUnitTypeRewarded
import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeDefault
import app.ads.AdActivityHost
import app.ads.WebInterfaceBridge
import app.gender.core.AdListener
import app.prefs.PrefsCache
import app.rewarded.AdActivityListener
import app.rewarded.RewardedWebInterface
import app.obbefen.AdViewJsBridge
import app.update.SdkVersionManager
import app.update.VersionComparator
import app.webview2.UrlOpener
import app.webview2.WebAppInterface
import ads.ActivityLifecycleListener
import ads.FullScreenWebInterface
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.domain.model.WebViewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import sdk.debug.AppLogger
import sdk.debug.BuildConfig
import java.util.Locale

class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    callBacks: AdListener? = null,
    adActivityHost: AdActivityHost? = null,
    rewardedActivityListener: AdActivityListener? = null,
    fullScreenActivityListener: ActivityLifecycleListener? = null
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Parent of every coroutine that scope launches, so one cancel in destroyWebView stops all the
     * flow collectors together.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    internal var webView: WebView? = null
    private var hiddenWebView: WebView? = null
    internal val versionProvider = SdkVersionManager(context)
    /**
     * Starts as the last downloaded bundle version; fireUrl overwrites it only when that bundle is
     * actually chosen.
     */
    internal var version = versionProvider.getLastDownloadedVersion()
    internal var campaignGoal = ""
    var packageName = ""
    private var redirectUrl = ""
    private val tag = ""
    var redirectTimer: RedirectTimer? = null
    /**
     * These are Path.addRoundRect radii, as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left, so the default rounds only the top-right and bottom-left corners by 70 px.
     */
    var cornerRadius = floatArrayOf(0f, 0f, 70f, 70f, 0f, 0f, 70f, 70f)

    var layoutId: String = ""
    var adUnitType: AdType = AdUnitTypeDefault
    var adUnitId: Int = 0
    var smartBanner: Boolean = false
    var placementId: String = ""
    val callbacks: AdListener? = callBacks
    /**
     * Serves URLs on the appassets.androidplatform.net host: "/assets/" reads from the APK assets
     * and "/downloaded/" from filesDir, so "/downloaded/www/1.2.0/index.html" resolves to
     * filesDir/www/1.2.0/index.html.
     */
    val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .addPathHandler("/downloaded/", WebViewAssetLoader.InternalStoragePathHandler(context, context.filesDir))
        .build()


    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }

    private val clipPath = Path()

    init {
        try {
            AppLogger.logDebug("ERROR", "CREATE CUSTOM WEBVIEW")
            AppLogger.recordEvent("before init")
            LayoutInflater.from(context).inflate(R.layout.custom_webview_layout, this, true)
            // The view stays hidden until something else makes it visible.
            visibility = View.INVISIBLE
            setBackgroundColor(Color.TRANSPARENT)
            webView = findViewById(R.id.webView)
            hiddenWebView = findViewById(R.id.hidden_webView)

            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("AdSdk", "SDK not Initilized init")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (BuildConfig.SHOW_LOGS) {
                    WebView.setWebContentsDebuggingEnabled(true)
                }
            }

            // JavaScript bridges are registered only when the SDK is initialized, while
            // setupWebView below always runs unless an earlier step throws; a throw skips the
            // remaining bridges and the setup.
            if (AppnextSDK.getInstance().isInitialized()) {
                val webAppInterface = WebAppInterface(
                    context,
                    AppnextSDK.getInstance().sdkRepository.getBaseApi()
                )
                webAppInterface.setWebView(this)
                webView?.addJavascriptInterface(webAppInterface, "AndroidInterface")

                callBacks?.let {
                    // The listener is cast to AdViewCallbacks; any other listener type throws at
                    // this point and is handled by the catch below.
                    webView?.addJavascriptInterface(AdViewJsBridge(it as AdViewCallbacks), "SuggestedApps")
                }

                adActivityHost?.let {
                    AppLogger.logDebug("CustomView", "interstitialExitInterface")
                    webView?.addJavascriptInterface(WebInterfaceBridge(it), "Interstitial")
                }

                rewardedActivityListener?.let {
                    AppLogger.logDebug("CustomView", "rewardedExitInterface")
                    webView?.addJavascriptInterface(RewardedWebInterface(it), "RewardedAd")
                }

                fullScreenActivityListener?.let {
                    AppLogger.logDebug("CustomView", "fullScreenExitInterface")
                    webView?.addJavascriptInterface(FullScreenWebInterface(it), "FullScreenVideo")
                }
                setObservers(webAppInterface)
            }
            setupWebView(webView)
        } catch (e: Throwable) {
            // The failure is logged and reported on the IO dispatcher, so init finishes without
            // rethrowing.
            scope.launch(Dispatchers.IO) {
                AppLogger.logError("CustomWebView", e.stackTraceToString())
                reportInitError(e)
            }
        }
        AppLogger.recordEvent("after init")
    }

    /**
     * Each collector runs in its own coroutine on the main dispatcher, so a long-running collect
     * does not block the others; all of them end when job is cancelled.
     */
    private fun setObservers(webAppInterface: WebAppInterface) {
        try {
            scope.launch {
                webAppInterface.observeDataFlow(this@CustomWebView)
            }
            scope.launch {
                webAppInterface.observeLoadResults(this@CustomWebView)
            }
            scope.launch {
                // Only items whose first component is true lead to following the click URL; all
                // other items are ignored here.
                webAppInterface.webViewDataFlow.collect { (openStore, data) ->
                    if (openStore) followClickUrl(data)
                }
            }
        } catch (e: Throwable) {
            scope.launch(Dispatchers.IO) {
                AppLogger.logError("CustomWebView", e.stackTraceToString())
                reportSetObserversError(e)
            }
            AppLogger.logError("CustomWebView", e.localizedMessage)
        }
    }

    /**
     * The hidden web view follows the click URL with RedirectWebViewClient; RedirectTimer opens
     * market://details for the package if the store is not reached within the resolve timeout.
     */
    private fun followClickUrl(data: WebViewData) {
        // These fields are set before the load starts because the redirect client and the timer
        // read packageName from this view.
        packageName = data.packageName
        campaignGoal = data.campaignGoal
        redirectUrl = data.url
        hiddenWebView?.webViewClient = RedirectWebViewClient(this)
        // Cancels any pending timer so that only one store fallback can be outstanding, even when
        // clicks arrive in quick succession.
        redirectTimer?.cancel()
        // The configured timeout is in seconds; for example, a value of 5 gives a 5000 ms
        // countdown.
        redirectTimer = RedirectTimer(AppnextSDK.getInstance().sdkRepository.getSharedConfig().configWebViewTimeout * 1000L, this).apply { start() }
        hiddenWebView?.loadUrl(redirectUrl)
    }

    fun getAnalyticsTag(): String = tag

    private fun setCornerRadii(radii: FloatArray) {
        // Arrays of any length other than 8 are ignored, which leaves the current shape unchanged.
        if (radii.size == 8) {
            cornerRadius = radii
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            clipPath.reset()
            clipPath.addRoundRect(rect, cornerRadius, Path.Direction.CW)
            invalidate()
        }
    }

    /**
     * The clip path is rebuilt at each new size because it stores absolute coordinates.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, cornerRadius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /**
     * Each corner value is written twice, as its x and y radius, so every corner is a circular
     * arc.
     */
    fun setCornerRadiusSides(
        topLeftRadii: Int,
        topRightRadii: Int,
        bottomRightRadii: Int,
        bottomLeftRadii: Int
    ) {
        val radii = floatArrayOf(
            topLeftRadii.toFloat(),
            topLeftRadii.toFloat(),
            topRightRadii.toFloat(),
            topRightRadii.toFloat(),
            bottomRightRadii.toFloat(),
            bottomRightRadii.toFloat(),
            bottomLeftRadii.toFloat(),
            bottomLeftRadii.toFloat()
        )
        setCornerRadii(radii)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec sizes are used whatever their mode, so the view takes the full space the parent
        // offers even under AT_MOST.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }


    fun destroyWebView() {
        // Cancelled here, not on detach: a recycled or moved view is attached again and keeps
        // delivering the app status and load results.
        job.cancel()
        try {
            AppLogger.logDebug("TEST", "destroyWebView CustomWebView")
            // Loading stops before the view is destroyed, and the view is detached from its parent
            // first so that destroy runs on a WebView that is no longer in the hierarchy.
            webView?.apply {
                stopLoading()
                onPause()
                webChromeClient = null
                webViewClient = WebViewClient()
                clearHistory()
                clearCache(true)
                clearFormData()
                destroyDrawingCache()
                (parent as? ViewGroup)?.removeView(this)
                removeAllViews()
                destroy()
            }
            hiddenWebView?.apply {
                stopLoading()
                onPause()
                webChromeClient = null
                webViewClient = WebViewClient()
                clearHistory()
                clearCache(true)
                clearFormData()
                destroyDrawingCache()
                (parent as? ViewGroup)?.removeView(this)
                destroy()
            }
            visibility = GONE
        } catch (e: Exception) {
            Log.i("ERROR", "destroyWebView")
        } finally {
            // The references are cleared even on failure, so later calls such as fireUrl's posted
            // load do nothing instead of touching destroyed views.
            webView = null
            hiddenWebView = null
        }
    }

    fun getOriginalJson(): String {
        val prefsCache = AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache
        return prefsCache.getApps(adUnitType, placementId)
    }

    /**
     * Reads the string stored under "filtered_apps_new" followed by the ad unit type and
     * placementId, and returns "" when the key is missing or the read throws.
     */
    fun getInstalledPackages(): String {
        val prefsCache = AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache
        return try {
            prefsCache.sdkPrefs.getString(
                "filtered_apps_new" + adUnitType + placementId,
                ""
            ) ?: ""
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                AppLogger.logError("PrefsCache", e.stackTraceToString())
            }
            return ""
        }

    }


    fun shouldUseSoftwareRendering(): Boolean {
        try {
            // Rewarded and full-screen video units always keep hardware rendering; other units
            // depend on the device's hardware name.
            if (adUnitType == AdUnitTypeRewarded || adUnitType == AdUnitTypeFullScreenVideo) return false
            // Hardware name prefixes of chipsets that get software rendering
            val chipsetPrefixes = listOf("mt6", "s5e8")
            // The name is lowercased with Locale.ROOT so the prefix match does not depend on the
            // device language.
            val chipLower = Build.HARDWARE.lowercase(Locale.ROOT)
            AppLogger.logDebug("RENDER_HARDWARE", chipLower)
            return chipsetPrefixes.any { chipLower.startsWith(it) }
        } catch (e: Throwable) {
            return false
        }
    }

    fun fireUrl() {
        AppLogger.logInfo("fireUrl", "adUnit =" + adUnitType)
        try {
            val defaultUrl = "https://appassets.androidplatform.net/assets/www/index.html"
            val remoteBaseUrl = "https://appassets.androidplatform.net/downloaded/www/"
            val lastDownloadedVersion = versionProvider.getLastDownloadedVersion()
            // If the last download is "1.1.30" and the comparator reports it newer than this, the
            // page is ".../downloaded/www/1.1.30/index.html"; if nothing is downloaded or the
            // download is equal or older, the bundled page is loaded.
            val bundledVersion = "1.1.27"

            // A downloaded web bundle is used only when it is newer than the bundled one
            val urlToLoad = if (lastDownloadedVersion.isNotEmpty() &&
                lastDownloadedVersion != bundledVersion &&
                VersionComparator.isNewerVersion(lastDownloadedVersion, bundledVersion)
            ) {
                version = lastDownloadedVersion
                "$remoteBaseUrl$lastDownloadedVersion/index.html"
            } else {
                defaultUrl
            }

            AppLogger.logInfo("WEB_VERSION_PATH", "Opening web view with URL $urlToLoad")
            AppLogger.recordEvent("load url")

            if (shouldUseSoftwareRendering()) {
                AppLogger.logDebug("RENDER_HARDWARE", "adUnitType = $adUnitType")
                AppLogger.logDebug("RENDER_HARDWARE", "shouldUseSoftwareRendering")
                // Software rendering is applied to this whole frame, including both child
                // WebViews.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

            // The load is posted to run after the current work on the view's message queue, and it
            // is skipped when webView has been cleared by then.
            webView?.post {
                webView?.loadUrl(urlToLoad)
            }
        } catch (e: Throwable) {
            scope.launch(Dispatchers.IO) {
                AppLogger.logError("CustomWebView", e.stackTraceToString())
                reportFireUrlError(e)
            }
        }
    }

    fun getOrientation(): String {
        val orientation = resources.configuration.orientation
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            "portrait"
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
    }

    /**
     * Installed only on the hidden view, where any load error just hides that view and logs the
     * timeout and offline cases.
     */
    private class ErrorWebViewClient : WebViewClient() {
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            AppLogger.logError("WebView", "Received Error Code: ${error.errorCode}, Description: ${error.description}")
            view.visibility = View.INVISIBLE
            if (error.errorCode == ERROR_TIMEOUT) {
                AppLogger.logError("WebView", "ERROR_TIMEOUT")
            }
            if (error.description == "net::ERR_INTERNET_DISCONNECTED") {
                AppLogger.logError("WebView", "ERR_INTERNET_DISCONNECTED")
            }
            super.onReceivedError(view, request, error)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView?) {
        webView?.settings?.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            textZoom = 100
            minimumFontSize = 1
            minimumLogicalFontSize = 1
        }


        // The hidden view gets only error handling here; followClickUrl replaces its client before
        // each redirect.
        hiddenWebView?.webViewClient = ErrorWebViewClient()
        webView?.webViewClient = AppWebViewClient(this)
        webView?.webChromeClient = CustomChromeClient()
    }

    companion object {

        /**
         * Prefers the system default handler when it also appears among the resolved activities,
         * then Chrome, then the first match; when nothing resolves, it only logs. Any failure,
         * such as an activity that cannot be started, is caught and logged.
         */
        fun openUrlInBrowser(context: Context, url: String) {
            try {
                val baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                val defaultResolveInfo = context.packageManager.resolveActivity(
                    baseIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

                val browserResolves = context.packageManager.queryIntentActivities(baseIntent, 0)

                val allBrowsers = browserResolves.map {
                    it.activityInfo.packageName
                }

                if (defaultResolveInfo != null && allBrowsers.contains(defaultResolveInfo.activityInfo.packageName)) {
                    val defaultPackage = defaultResolveInfo.activityInfo.packageName
                    AppLogger.logDebug("DEVLOG","Default browser found: $defaultPackage")
                    baseIntent.`package` = defaultPackage
                    context.startActivity(baseIntent)
                } else if (allBrowsers.isNotEmpty()) {
                    val fallbackBrowser = if(allBrowsers.contains("com.android.chrome"))  "com.android.chrome" else allBrowsers.first()
                    AppLogger.logDebug("DEVLOG","No default browser, using: $fallbackBrowser")
                    baseIntent.`package` = fallbackBrowser
                    context.startActivity(baseIntent)
                } else {
                    AppLogger.logDebug("DEVLOG","No browser available")
                }
            } catch (e: Throwable) {
                AppLogger.logError("openUrlInBrowser", "CRASH = "+e.message)
            }
        }

        /**
         * Gives code outside the class access to the private setup for an arbitrary WebView.
         */
        fun configureWebView(webView: CustomWebView, wv: WebView?) {
            webView.setupWebView(wv)
        }

        /**
         * Web URLs are loaded in the same view and returns false; every other scheme leaves the
         * WebView and returns true.
         */
        fun shouldOverrideUrl(webView: CustomWebView, url: String, view: WebView?, context: Context): Boolean {
            AppLogger.logInfo("CustomWebView", "url = $url")
            if (url.startsWith("http://") || url.startsWith("https://")) {
                view?.loadUrl(url)
                return false
            }

            if (url.startsWith("intent://")) {
                UrlOpener.openIntentUrl(context, url)
                // The redirect has reached an app or store, so the store fallback must not fire as
                // well.
                webView.redirectTimer?.cancel()
            } else {
                UrlOpener.openInBrowser(context, url)
                webView.redirectTimer?.cancel()
            }
            return true
        }
    }

}
