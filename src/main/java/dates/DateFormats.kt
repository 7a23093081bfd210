package dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Joda formatters for the display patterns of the screens, e.g. "MMMM d 'at' h:mma". */
object DateFormats {
    @JvmStatic
    fun forPattern(pattern: String): DateTimeFormatter = DateTimeFormat.forPattern(pattern)
}
