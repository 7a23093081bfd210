/*
 * Converts Joda DateTime values to and from ISO-8601 JSON strings for Gson, and adapterType()
 * gives the generic Type that pairs with this adapter.
 */
package app.network

import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * Joda DateTime as an ISO-8601 string in JSON; null stays null.
 */
class DateTimeAdapter : TypeAdapter<DateTime>() {
    override fun write(out: JsonWriter, value: DateTime?) {
        if (value == null) out.nullValue() else out.value(ISODateTimeFormat.dateTime().print(value))
    }

    override fun read(reader: JsonReader): DateTime? {
        // The null token must be consumed before returning null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Keeps the string's own offset rather than converting to the default zone.
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(reader.nextString())
    }

    companion object {
        @JvmStatic
        fun adapterType(): Type = object : TypeToken<DateTime>() {}.type
    }
}
