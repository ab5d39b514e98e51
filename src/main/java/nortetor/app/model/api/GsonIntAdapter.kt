package nortetor.app.model.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

/**
 * Gson adapter used for parsing integers
 * <p>
 * Gson does not treat an empty string in place of an integer as an empty integer but
 * catches a NumberFormatException instead, thus this Adapter
 * </p>
 */
internal class GsonIntAdapter : JsonSerializer<Int>, JsonDeserializer<Int> {

    @Throws(JsonSyntaxException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int {
        // An empty string or the text "null" becomes 0. Values that have no string form fall
        // through to the number parse below.
        try {
            if (json.asString == "" || json.asString == "null")
                return 0
        } catch (e: Exception) {
        }

        try {
            // "12" gives 12, while a non-numeric string such as "abc" fails as
            // JsonSyntaxException.
            return json.asInt
        } catch (e: NumberFormatException) {
            throw JsonSyntaxException(e)
        }

    }

    override fun serialize(integer: Int?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(integer)
    }


}
