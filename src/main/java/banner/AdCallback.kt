/*
 * Declared as a fun interface, so a Kotlin lambda can be passed wherever it is taken.
 */
package banner

/**
 * Told once the apps are loaded, so the view can build its web view.
 */
fun interface AdCallback {
    fun onReady()
}
