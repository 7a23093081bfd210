package dates

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

/** The date-time text that the server reads: ISO-8601, as the app's JSON dates. */
object ServerDateTimeFormat {
    @JvmStatic
    fun formatter(): DateTimeFormatter = ISODateTimeFormat.dateTime()

    @JvmStatic
    fun format(dateTime: DateTime): String = formatter().print(dateTime)
}
