package sdk.debug

import repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

class InitErrorReporter(private val error: Throwable) {

     suspend fun report() {
        // A null message is sent as the text "null".
        CrashReporter.sendReport(CrashReport(errorName = "AppnextSDK_initialize", errorMessage = error.message.toString()))
    }
}
