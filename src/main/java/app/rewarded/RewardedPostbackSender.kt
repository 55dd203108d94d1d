/*
 * Sends the rewarded postback parameters as a POST through retryingBinaryRequest with the default
 * retry policy, run on Dispatchers.IO so the suspending caller's thread is not blocked. Success
 * and failure are only logged and send returns Unit either way, so callers cannot tell whether the
 * reward reached the server.
 */
package app.rewarded

import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RetryPolicy
import app.http.retryingBinaryRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.debug.AppLogger

/**
 * Passed unchanged as the last argument of each request.
 */
class RewardedPostbackSender(

    private val params: Map<String, String>

) {

    suspend fun send() {

        val url = "https://admin.rewards.example/adminService.asmx/SetRewards"

        try {

            val response = withContext(Dispatchers.IO) {
                retryingBinaryRequest(RetryPolicy.DEFAULT, "POST", url, null, emptyMap(), params)
            }

            // retryingBinaryRequest reports exhausted retries as NetworkError. The catch handles
            // anything thrown outside that.
            when (response) {

                is NetworkSuccess -> {
                    AppLogger.logDebug("REWARDED_POSTBACK", "Success")
                }

                is NetworkError -> {
                    AppLogger.logError("REWARDED_POSTBACK",
                                       "Failed after retries: ${response.exception.message}")
                }
            }

        } catch (e: Exception) {

            AppLogger.logError("REWARDED_POSTBACK",
                               "Unexpected error: ${e.message}")
        }
    }
}
