package app.http

import java.net.URLEncoder

/**
 * A null value is encoded as the text "null", not omitted.
 */
object FormEncoder {

    // Encodes one form field as "key=value" for an application/x-www-form-urlencoded body
    fun encodeEntry(entry: Map.Entry<String, Any?>): String =
        URLEncoder.encode(entry.key, "UTF-8") + "=" + URLEncoder.encode(entry.value.toString(), "UTF-8")
}
