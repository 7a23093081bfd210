/*
 * Checks the status labels that BadgeStatus gives to badges that differ only in status and expiry.
 * The creation time is fixed, so the dated text is predictable.
 */
package app.badge.support

import org.robolectric.RuntimeEnvironment
import app.badge.support.BadgeStatus.getStatusText
import app.badge.support.BadgeStatus.getStatusTextWithDate
import com.lanvinor.virtualbadge.data.Badge
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BadgeStatusTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every other field is fixed; createdAt supplies the date in the pending text.
     */
    private fun badge(status: String?, expiresAt: DateTime? = null) = Badge(
        "b-1", "t-1", "0042", expiresAt, false, status, null, "Org", "", "Type", "", null, false, "", "",
        false, false, false, false, false, createdAt = DateTime(2026, 3, 5, 9, 0), credentials = emptyList())

    @Test
    fun statusTextFollowsThePrecedenceOfTheChecks() {
        // The dated form adds the creation date for pending badges; for payment_required it shows
        // the plain label.
        assertEquals("Pending since Mar 5, 2026", getStatusTextWithDate(context, badge("pending")))
        assertEquals("Pending", getStatusText(context, badge("pending")))
        // Approval counts only while expiresAt is still ahead, so one day either side of now flips
        // the label.
        assertEquals("Approved", getStatusText(context, badge("approved", DateTime.now().plusDays(1))))
        // an approved badge past its expiry is no longer approved
        assertEquals("Expired", getStatusText(context, badge("approved", DateTime.now().minusDays(1))))
        assertEquals("Payment required", getStatusTextWithDate(context, badge("payment_required")))
        // A null status falls through every check to Unknown.
        assertEquals("Unknown", getStatusText(context, badge(null)))
    }
}
