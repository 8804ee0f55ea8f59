/*
 * Stand-in for the SDK core (not part of this plug-in): writes one JSON object field by field,
 * handing on to org.json's JSONStringer.
 */
package ai.belmetor.core.serialization

import org.json.JSONObject
import org.json.JSONStringer

class JsonStreamWriter {
    private val stringer = JSONStringer().`object`()

    fun name(name: String): JsonStreamWriter = apply { stringer.key(name) }

    fun value(value: String?): JsonStreamWriter = apply { stringer.value(value ?: JSONObject.NULL) }

    fun value(value: Boolean): JsonStreamWriter = apply { stringer.value(value) }

    fun value(value: Long): JsonStreamWriter = apply { stringer.value(value) }

    /** Closes the object and gives its text; call once, after the last field. */
    fun finish(): String = stringer.endObject().toString()
}
