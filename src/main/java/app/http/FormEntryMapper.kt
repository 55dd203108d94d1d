/*
 * Formats a map entry as a UTF-8 URL-encoded key=value pair. The key must be a String or the cast
 * throws, and the value goes through toString.
 */
package app.http

import java.net.URLEncoder

object FormEntryMapper : (Map.Entry<*, *>) -> String {
    override fun invoke(p1: Map.Entry<*, *>): String {
        return StringBuilder()
            .append(URLEncoder.encode(p1.key as String, "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(p1.value.toString(), "UTF-8"))
            .toString()
    }
}
