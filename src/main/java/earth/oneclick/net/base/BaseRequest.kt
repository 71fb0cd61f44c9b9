/*
 * Base class for request objects that turns their fields into a string map by reflection, for use
 * as request parameters. Collections and maps become JSON through GSON. A nested BaseRequest is
 * turned into a map recursively and written as a brace-wrapped object string.
 */
package earth.oneclick.net.base

import earth.oneclick.AngApplication
import java.lang.reflect.Field

open class BaseRequest {

    fun toMap(): Map<String, String> {
        val fieldMap: MutableMap<String, String> =
            HashMap()
        // declaredFields returns only the fields of the runtime subclass itself, so fields
        // inherited from parent classes are not included.
        val fields: Array<Field> = this.javaClass.declaredFields
        for (field in fields) {
            try {
                field.isAccessible = true;
                val fieldValue = field.get(this)
                // Null fields are left out of the map, and the companion object field is skipped
                // by name.
                if (fieldValue != null && field.name != "Companion") {
                    if (fieldValue is Collection<*>||
                        fieldValue is Map<*, *>
                    ) {
                        fieldMap[field.name] = AngApplication.GSON.toJson(fieldValue)
                    } else if (fieldValue is BaseRequest) {
                        fieldMap[field.name] = convertMapToObjectString(fieldValue.toMap())
                    } else {
                        fieldMap[field.name] = fieldValue.toString()
                    }
                }
            } catch (e: Throwable) {
                // A field that fails to read is skipped, and the remaining fields are still
                // processed.
                e.printStackTrace()
            }
        }
        return fieldMap
    }

    private fun convertMapToObjectString(inputMap: Map<String, String>): String {
        val sb = StringBuilder()
        val keys = inputMap.keys.iterator()
        sb.append("{")
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys are quoted but values are written as they are. For example, the map {name=bob,
            // age=3} becomes {"name":bob,"age":3}.
            sb.append("\"").append(key).append("\"").append(":").append(inputMap[key])
            if (keys.hasNext()) {
                sb.append(",")
            }
        }
        sb.append("}")
        return sb.toString()
    }
}
