/*
 * Maps a Badge to a localized status label by testing its status flags in a fixed order, where the
 * first true flag wins and the unknown string covers the case where none is set. Both functions
 * use the same order. They differ only in the pending case, where the date variant formats
 * createdAt with the Joda-Time pattern "MMM d, yyyy" into the pending-since string.
 */
package app.badge.support

import android.content.Context
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge

object BadgeStatus {
    @JvmStatic
    fun getStatusText(context: Context, badge: Badge): String {
        // The order of these branches decides the label when several flags are true: for example,
        // a badge that is both expired and payment-required reports expired.
        return when {
            badge.isPending -> context.getString(R.string.badge_status_pending)
            badge.isApproved -> context.getString(R.string.badge_status_approved)
            badge.isRejected -> context.getString(R.string.badge_status_rejected)
            badge.isDeactivated -> context.getString(R.string.badge_status_deactivated)
            badge.isExpired -> context.getString(R.string.badge_status_expired)
            badge.isPaymentRequired -> context.getString(R.string.badge_status_payment_required)
            else -> context.getString(R.string.badge_status_unknown)
        }
    }

    @JvmStatic
    fun getStatusTextWithDate(context: Context, badge: Badge): String {
        return when {
            badge.isPending -> context.getString(R.string.badge_status_pending_since, org.joda.time.format.DateTimeFormat.forPattern("MMM d, yyyy")
                    .print(badge.createdAt))
            badge.isApproved -> context.getString(R.string.badge_status_approved)
            badge.isRejected -> context.getString(R.string.badge_status_rejected)
            badge.isDeactivated -> context.getString(R.string.badge_status_deactivated)
            badge.isExpired -> context.getString(R.string.badge_status_expired)
            badge.isPaymentRequired -> context.getString(R.string.badge_status_payment_required)
            else -> context.getString(R.string.badge_status_unknown)
        }
    }
}
