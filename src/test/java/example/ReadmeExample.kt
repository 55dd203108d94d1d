/*
 * Runs the SDK end to end under Robolectric. It resets shared state, initializes the singleton
 * with a real activity, attaches a banner with a placement and size, loads it, and then pumps the
 * main looper until one of the two load callbacks fires.
 */
package example

import android.app.Activity
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

/** The README's example: a host app starts the SDK and loads one banner, printing each callback. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun loadBanner() {
        Sdk.fresh() // test set-up only: the stand-in backend and a WebView package

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The SDK is initialized with the activity itself, whereas Sdk.initialized() uses the
        // application context.
        AppnextSDK.getInstance().initialize(activity)

        val banner = BannerView(activity)
        banner.setPlacementId("readme-placement")
        banner.setSize(BannerSize.SMALL_BANNER)
        activity.setContentView(banner)

        // Only the loaded and load-error callbacks set finished, so the wait ends on success or on
        // failure; the view, impression and click callbacks just print.
        var finished = false
        banner.load(activity, object : AdCallbacks {
            override fun onAdsLoadedSuccessfully() { println("onAdsLoadedSuccessfully"); finished = true }
            override fun onAdsLoadedError(error: AppnextError) { println("onAdsLoadedError: $error"); finished = true }
            override fun onViewLoadedSuccessfully() = println("onViewLoadedSuccessfully")
            override fun onViewError(error: AppnextError) = println("onViewError: $error")
            override fun onAdImpressionReceived(packageName: String) = println("onAdImpressionReceived: $packageName")
            override fun onAdClicked(packageName: String) = println("onAdClicked: $packageName")
        })
        // await runs the main looper between polls, so callbacks posted there run on this thread
        // and can set finished; it throws after its default 10 000 ms if neither arrives.
        Sdk.await(what = "a load callback") { finished }
    }
}
