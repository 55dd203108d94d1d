/*
 * Downloads a zip over HTTP with retries, checks its MD5 against an expected value, and unpacks it
 * into a versioned folder under the app's files directory. downloadAndExtract drives the flow,
 * calculateMd5 hashes the in-memory bytes, and unzip writes the files. Each failure is logged,
 * reported as an analytics event where relevant, and rethrown. Crash reports run on the class's
 * own coroutine scope and are not awaited.
 */
package app.update

import analytics.AnalyticsDispatcher
import android.content.Context
import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RetryPolicy
import app.http.retryingBinaryRequest
import com.appnext.nexdk.AppnextSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.debug.AppLogger
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.zip.ZipInputStream

class ZipDownloader(context: Context) {
    /**
     * SupervisorJob keeps one failing report coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Reads the stream to its end, so any later use of the same bytes needs a fresh stream.
     */
    fun calculateMd5(bis: ByteArrayInputStream): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (bis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
            val md5Bytes = digest.digest()
            // Convert bytes to hex
            return String.format("%032x", BigInteger(1, md5Bytes))
        } catch (e: Exception) {
            AppLogger.logError("UPDATE_SEQUENCE", "MD5 calculation failed: ${e.message}")
            throw e
        }
    }

    /**
     * Throws on a network error, an MD5 mismatch or an unzip failure. Returns quietly for any
     * result that is neither success nor error, and skips extraction when zipVersion is null.
     */
    suspend fun downloadAndExtract(url: String, zipVersion: String?, context: Context, md5: String) {
        try {
            AppLogger.logInfo("UPDATE_SEQUENCE", "---------DOWNLOAD------------ download started for zip version $zipVersion at url: $url")
            // The request runs on the IO dispatcher whatever context the caller suspends in.
            val result = withContext(Dispatchers.IO) {
                retryingBinaryRequest(RetryPolicy.DEFAULT, "GET", url, null, emptyMap(), null)
            }
            val bytes = when (result) {
                is NetworkSuccess -> result.data
                is NetworkError -> {
                    AppLogger.logError(
                        "UPDATE_SEQUENCE",
                        "---------DOWNLOAD------------ Failed: ${result.exception.message}"
                    )
                    AnalyticsDispatcher.reportEvent(
                        context = context,
                        action = "action",
                        eventId = "zip_download_failure"
                    )
                    // This exception is caught by the outer catch, which logs it again and
                    // launches a crash report before rethrowing.
                    throw IOException("Failed to download file: ${result.exception.message}")
                }
                // any other result ends the update without extracting
                else -> return
            }

            AppLogger.logInfo("UPDATE_SEQUENCE", "---------DOWNLOAD------------ download finished")

            val calculatedMd5 = try {
                // Each inputStream() call makes a new stream over the same array, so hashing here
                // leaves the bytes whole for unzip.
                calculateMd5(bytes.inputStream())
            } catch (e: Exception) {
                AppLogger.logError("UPDATE_SEQUENCE", "MD5 calculation error: ${e.message}")
                AnalyticsDispatcher.reportEvent(context, action = "action", eventId = "invalid_checksum")
                throw e
            }

            // Case-sensitive comparison with the caller's value; "invalid_checksum" is reported
            // both here and when hashing itself fails.
            if (calculatedMd5 != md5) {
                AppLogger.logInfo("UPDATE_SEQUENCE", "---------MD5------------ error: $calculatedMd5 != $md5")
                AnalyticsDispatcher.reportEvent(
                    context = context,
                    action = "action",
                    eventId = "invalid_checksum",
                )
                throw IOException("MD5 checksum mismatch.")
            }
            AppLogger.logInfo("UPDATE_SEQUENCE", "---------MD5------------ md5 comparison finished successfully")

            try {

                val wwwDir = File(context.filesDir, "www")
                // Files go to filesDir/www/<zipVersion>, e.g. www/1.2.0 for version "1.2.0". With
                // a null version nothing is written, but the method still completes normally.
                if (zipVersion != null) {
                    val bufferedInputStream = BufferedInputStream(bytes.inputStream())
                    unzip(bufferedInputStream, File(wwwDir, zipVersion))
                }

            } catch (e: Exception) {
                AppLogger.logError("UPDATE_SEQUENCE", "Unzip failure: ${e.message}")
                AnalyticsDispatcher.reportEvent(context, action = "action", eventId = "zip_download_failure")
                throw e
            }
        } catch (e: Exception) {
            AppLogger.logError("UPDATE_SEQUENCE", "downloadAndExtract crashed: ${e.message}")
            // The report is launched, not awaited, so the rethrow below happens at once and the
            // report may finish later.
            scope.launch {
                DownloadAndExtractCrashReporter(e).report()
            }
            throw e
        }
    }

    fun unzip(bufferedInputStream: BufferedInputStream, targetDir: File) {
        AppLogger.logInfo("UPDATE_SEQUENCE", "---------UNZIP------------ unzip started")

        // With the SDK not initialized nothing is extracted and no exception is thrown, so
        // downloadAndExtract finishes as if it had succeeded.
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.logError("Appnext", "SDK not Initilized unzip")
            return
        }

        try {
            if (!targetDir.exists()) {
                targetDir.mkdirs()
                // Checking exists() rather than the result of mkdirs() also accepts a directory
                // created in the meantime by another caller.
                if (!targetDir.exists()) {
                    AppLogger.logError("UPDATE_SEQUENCE", "Failed creating target directory")
                    throw IOException("Failed to create target directory")
                }
            }
        } catch (e: Exception) {
            AppLogger.logError("UPDATE_SEQUENCE", "Failed creating unzip directory: ${e.message}")
            throw e
        }

        ZipInputStream(bufferedInputStream).use { zis ->
            val buffer = ByteArray(1024)
            try {
                var entry = zis.nextEntry
                while (entry != null) {
                    AppLogger.logDebug("UNZIP_LOG", "Processing zip entry: ${entry.name}")

                    // skip directories entirely
                    if (!entry.isDirectory) {
                        // Entries are flattened: "css/app.css" and "app.css" both become
                        // targetDir/app.css, and a later entry with the same base name overwrites
                        // the earlier one.
                        val fileName = File(entry.name).name  // strip off any folder path
                        if (fileName.startsWith(".")) {
                            // skip hidden files
                            AppLogger.logDebug("UNZIP_LOG", "Ignoring hidden file: ${entry.name}")
                        } else if (entry.name.startsWith("__MACOSX")) {
                            // skip macOS metadata
                            AppLogger.logDebug("UNZIP_LOG", "Ignoring MACOSX entry: ${entry.name}")
                        } else if (fileName.isNotBlank()) {
                            val outFile = File(targetDir, fileName)

                            AppLogger.logDebug("UNZIP_LOG", "Extracting: ${entry.name} -> ${outFile.name}")
                            FileOutputStream(outFile).use { fos ->
                                var len: Int
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive, so this loop copies exactly one file per entry.
                                while (zis.read(buffer).also { len = it } != -1) {
                                    fos.write(buffer, 0, len)
                                }
                            }
                        }
                    }
                    entry = zis.nextEntry
                }

                AppLogger.logInfo("UPDATE_SEQUENCE", "---------UNZIP------------ unzip finished")

            } catch (e: Exception) {
                scope.launch { UnzipCrashReporter(e).report() }
                AppLogger.logInfo("UPDATE_SEQUENCE", "---------UNZIP------------ error : $e")
                // The original exception is reported and logged but is not attached to this
                // IOException.
                throw IOException("UNZIP FAILED.")
            }
        }
    }
}
