package app.json

import app.json.annotation.JsonField
import com.appnext.core.gen.GenApp
import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType
import org.json.JSONArray
import org.json.JSONObject
import sdk.debug.AppLogger

object JsonParser {

    fun toJson(obj: Any): String {
        return try {
            val json = JSONObject()
            // Only fields declared on this class itself are written; inherited fields are left
            // out. A field that fails is logged and skipped, so the rest still serialise.
            obj::class.java.declaredFields.forEach { field ->
                try {
                    field.isAccessible = true
                    val annotation = field.getAnnotation(JsonField::class.java)
                    val key = annotation?.value ?: field.name
                    val value = field.get(obj)
                    when {
                        // Lists are checked before isSimple. Items that are not simple are
                        // serialised recursively and parsed back, so they nest as objects rather
                        // than strings.
                        value is List<*> -> {
                            val array = JSONArray()
                            value.forEach { item ->
                                try {
                                    if (item != null && isSimple(item)) array.put(item)
                                    else if (item != null) array.put(JSONObject(toJson(item)))
                                    else array.put(null as Any?)
                                } catch (e: Exception) {
                                    AppLogger.logError("JsonParser", "toJson:: Error parsing list item: ${item?.javaClass}")
                                }
                            }
                            json.put(key, array)
                        }
                        isSimple(value) -> json.put(key, value)
                        // org.json drops the key when the value is null, so null fields do not
                        // appear in the output.
                        value != null -> json.put(key, JSONObject(toJson(value)))
                        else -> json.put(key, null as Any?)
                    }
                } catch (e: Exception) {
                    AppLogger.logError("JsonParser", "toJson:: Error parsing field: ${field.name}")
                }
            }
            // Any failure outside a single field yields "{}" rather than an exception.
            json.toString()
        }catch (e: Exception){
            "{}"
        }
    }

    private fun isSimple(value: Any?): Boolean {
        return value is String || value is Int || value is Long ||
                value is Boolean || value is Double || value is Float
    }

    fun <T : Any> fromJsonObject(json: String, clazz: Class<T>): T {
        val jsonObject = try {
            JSONObject(json)
        } catch (e: Exception) {
            AppLogger.logError("JsonParser", "fromJsonObject:: Error parsing object: $clazz")
            // Malformed JSON gives a default instance. If the class has no zero-arg constructor,
            // this call throws instead.
            return clazz.getDeclaredConstructor().newInstance()
        }
        val instance = try {
            clazz.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            AppLogger.logError("JsonParser", "fromJsonObject:: Error creating instance: $clazz")
            throw IllegalStateException("Class must have zero-arg constructor: ${clazz.name}")
        }

        clazz.declaredFields.forEach { field ->
            try {
                field.isAccessible = true
                val annotation = field.getAnnotation(JsonField::class.java)
                // Falls back to the snake_case form of the field name when the exact name is absent
                val key = when {
                    // An annotation value is used even when the JSON lacks it. For example, an
                    // unannotated userId tries "userId", then "user_id".
                    annotation != null -> annotation.value
                    jsonObject.has(field.name) -> field.name
                    else -> field.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
                }

                // An absent key or an explicit null leaves the constructor default in place.
                if (!jsonObject.has(key) || jsonObject.isNull(key)) return@forEach
                val raw = jsonObject.opt(key) ?: return@forEach
                val value: Any = when (field.type) {
                    String::class.java -> raw.toString()
                    // Unparsable text becomes 0, so "12.5" for an Int field stores 0.
                    Int::class.java, Int::class.javaObjectType -> raw.toString().toIntOrNull() ?: 0
                    Long::class.java, java.lang.Long::class.java -> raw.toString().toLongOrNull() ?: 0L
                    // Only "true", in any case, gives true. "1" and "yes" give false.
                    Boolean::class.java, java.lang.Boolean::class.java -> raw.toString().equals("true", true)
                    Double::class.java, java.lang.Double::class.java -> raw.toString().toDoubleOrNull() ?: 0.0
                    Float::class.java, java.lang.Float::class.java -> raw.toString().toFloatOrNull() ?: 0f
                    else -> parseComplex(field, raw) ?: return@forEach
                }
                field.set(instance, value)
            } catch (e: Exception) {
                AppLogger.logError("JsonParser", "fromJsonObject:: Error parsing field: ${field.name}")
            }
        }

        return instance
    }

    private fun parseComplex(field: Field, raw: Any): Any? {
        val hasNoArgConstructor = try {
            field.type.getDeclaredConstructor()
            true
        } catch (e: Exception) {
            false
        }
        if (hasNoArgConstructor && raw is JSONObject) {
            return fromJsonObject(raw.toString(), field.type)
        }
        if (List::class.java.isAssignableFrom(field.type) && raw is JSONArray) {
            // The element class comes from the declared type argument. Array items that are not
            // objects are kept as they are, without conversion.
            val genericType = field.genericType as ParameterizedType
            val clazz = genericType.actualTypeArguments[0] as Class<*>
            return (0 until raw.length()).mapNotNull { i ->
                try {
                    val item = raw[i]
                    if (item is JSONObject) fromJsonObject(item.toString(), clazz) else item
                } catch (e: Exception) {
                    AppLogger.logError("JsonParser", "fromJsonObject:: Error parsing list item: $clazz")
                    null
                }
            }
        }
        return null
    }

    fun <T : Any> fromJsonList(json: String): List<T> {
        // Every item is built as GenApp, whatever T is. An item that fails is logged and dropped,
        // so the result can be shorter than the array.
        val clazz = GenApp::class.java as Class<T>
        val list = mutableListOf<T>()
        val array = try {
            JSONArray(json)
        }catch (e: Exception){
            AppLogger.logError("JsonParser", "fromJsonList:: Error parsing list: $clazz")
            return emptyList()
        }
        for (i in 0 until array.length()) {
            try {
                list.add(fromJsonObject(array.getJSONObject(i).toString(), clazz))
            } catch (e: Exception) {
                AppLogger.logError("JsonParser", "fromJsonList:: Error parsing list item: $clazz")
            }
        }
        return list
    }
}
