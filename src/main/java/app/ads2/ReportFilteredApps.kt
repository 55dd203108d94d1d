/*
 * Sends the banner IDs of filtered apps to the repository's sendBns under a group name built from
 * the placement and the ad unit, together with the advertising ID when it can be read. It is a
 * suspend inline function, so it runs inside the caller's coroutine.
 */
package app.ads2

import android.content.Context
import app.adtype.AdType
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.domain.model.LightApp
import sdk.debug.AppLogger

/**
 * An empty apps list is still sent, as an empty bid list.
 */
internal suspend inline fun reportFilteredApps(
    placementId: String,
    adUnit: AdType,
    context: Context,
    apps: List<LightApp>,
) {
  try {
    // Returns without sending anything when the SDK isn't initialized. Only a log line is written
    // then; no crash report is sent.
    if (!AppnextSDK.getInstance().isInitialized()) {
      AppLogger.logError("Appnext", "SDK not Initilized getFilteredAds")
      return
    }

    // For example, placementId "p1" and an ad unit whose placementId is "banner" give
    // "p1_banner_bns".
    val adGroup = "${placementId}_${adUnit.getPlacementId()}_bns"

    val repository = AppnextSDK.getInstance().sdkRepository
    // Apps with a blank bannerId are left out, and the order of the rest is kept.
    repository.sendBns(
      // Falls back to an all-zero advertising id when it can't be read
      aid =
          runCatching {
                // The cached gaid is used first. getGAID is called only when that is null.
                AppnextSDK.getInstance().gaid ?: AppnextSDK.getInstance().getGAID(context)
              }
              .getOrDefault("00000000-0000-0000-0000-000000000000"),
      bids = ArrayList(apps.mapNotNull { app -> app.bannerId.takeIf { it.isNotBlank() } }),
      filename = adGroup,
    )
  } catch (e: Throwable) {
    // Any failure, including one from sendBns, is reported here and not rethrown.
    reportFilteredAdsError(e)
  }
}
