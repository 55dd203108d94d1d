package app.json.annotation

/**
 * The JSON key a field is read from and written to.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonField(val value: String)
