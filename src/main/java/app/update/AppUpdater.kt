/*
 * Holds the shared context, update checker, zip downloader and an IO scope where one failed child
 * job doesn't cancel others.
 */
package app.update

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppUpdater(val context: Context) {

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val checker = UpdateChecker(context)
    val downloader = ZipDownloader(context)

}
