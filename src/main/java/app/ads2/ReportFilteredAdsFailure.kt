/*
 * Sends a crash report tagged NexDKAdapter_getFilteredAds, built exactly as in
 * reportFilteredAdsError. A null message becomes "null".
 */
package app.ads2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

internal suspend inline fun reportFilteredAdsFailure(error: Throwable) {
  CrashReporter.sendReport(
    report =
      CrashReport(
        apiCall = "NexDKAdapter_getFilteredAds",
        exception = error.message.toString(),
      )
  )
}
