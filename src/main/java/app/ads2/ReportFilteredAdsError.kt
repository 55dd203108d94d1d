/*
 * Sends a crash report tagged NexDKAdapter_getFilteredAds for the given error. A null message is
 * sent as "null".
 */
package app.ads2

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

internal suspend inline fun reportFilteredAdsError(error: Throwable) {
  CrashReporter.sendReport(
    report =
      CrashReport(
        apiCall = "NexDKAdapter_getFilteredAds",
        exception = error.message.toString(),
      )
  )
}
