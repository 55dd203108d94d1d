package app.ads2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

/**
 * Sends the same report as reportFilteredAdsError, under the same adapter tag.
 */
internal suspend inline fun reportFilteredAdsFailure(error: Throwable) {
  CrashReporter.sendReport(
    crashReport =
      CrashReport(
        adapterTag = "NexDKAdapter_getFilteredAds",
        error = error.message.toString(),
      )
  )
}
