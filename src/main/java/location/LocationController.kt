package location

import android.location.Location

/** The device location that a check-in sends; cleared once a check-in has used it. */
interface LocationController {
    fun getLastLocation(): Location?

    fun clearLocation()
}
