/*
 * Limits a date picker to dates from the moment of creation up to ten years ahead. It survives
 * parcelling by writing both bounds as epoch milliseconds, min first.
 */
package app.badges

import android.os.Parcel
import android.os.Parcelable
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter
import org.joda.time.DateTime
import java.util.Calendar
import java.util.Locale

class DateRange : DateRangeLimiter {
    private val minDate: DateTime
    private val maxDate: DateTime

    constructor() {
        minDate = DateTime()
        maxDate = DateTime().plusYears(10)
    }

    /**
     * Reads the bounds in the order writeToParcel wrote them: min, then max.
     */
    constructor(parcel: Parcel) {
        minDate = DateTime(parcel.readLong())
        maxDate = DateTime(parcel.readLong())
    }

    override fun isOutOfRange(year: Int, month: Int, day: Int): Boolean {
        // Picker months are zero-based and Joda's are one-based, so month 0 maps to January; the
        // day is compared at midnight.
        val date = DateTime(year, month+1, day, 0, 0, 0)
        return date.isBefore(minDate) || date.isAfter(maxDate)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeLong(minDate.millis)
        writeLong(maxDate.millis)
    }

    override fun describeContents() = 0

    override fun getEndDate(): Calendar = maxDate.toCalendar(Locale.US)

    override fun getMaxYear(): Int = maxDate.year

    override fun getMinYear(): Int = minDate.year

    override fun getStartDate(): Calendar = minDate.toCalendar(Locale.US)

    /**
     * Returns the day unchanged, so no date is snapped.
     */
    override fun setToNearestDate(day: Calendar): Calendar = day

    /**
     * The Parcelable creator rebuilds instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<DateRange> {
        override fun createFromParcel(parcel: Parcel): DateRange {
            return DateRange(parcel)
        }

        override fun newArray(size: Int): Array<DateRange?> {
            return arrayOfNulls(size)
        }
    }
}
