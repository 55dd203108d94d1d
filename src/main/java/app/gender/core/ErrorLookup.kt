/*
 * Maps error text back to an error constant: the first entry whose message or name equals the text
 * wins, and the String extension below is shorthand for fromMessage.
 */
package app.gender.core

import com.appnext.core.AppnextError

object ErrorLookup {

    /**
     * The error whose errorMessage or name is the given text; anything else is INTERNAL_ERROR.
     */
    fun fromMessage(message: String?): AppnextError =
        AppnextError.entries.firstOrNull { it.errorMessage == message || it.name == message }
            ?: AppnextError.INTERNAL_ERROR
}

fun String.toAppnextError(): AppnextError = ErrorLookup.fromMessage(this)
