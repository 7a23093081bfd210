/*
 * Stand-in for the card billing screen, which is not rebuilt: it shows the badge type's price and
 * answers unpaid. No payment can be made here; only a test's own call to markPaid
 * sets a badge paid.
 */
package payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import base.BaseFragment
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge

class PaymentFragment : BaseFragment() {
    /** The id of the badge to pay for. */
    val badgeId: String
        get() = requireArguments().getString(ARG_BADGE_ID)!!

    /** Whether this badge has been paid for: false unless a test called markPaid. */
    val isPaid: Boolean
        get() = badgeId in paidBadgeIds

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = resources.getDimensionPixelSize(R.dimen.fab_margin)
        return TextView(requireContext()).apply {
            text = getString(R.string.payment_required_message, requireArguments().getString(ARG_PRICE))
            setPadding(padding, padding, padding, padding)
        }
    }

    companion object {
        private const val ARG_BADGE_ID = "badge_id"
        private const val ARG_PRICE = "price"
        private val paidBadgeIds = mutableSetOf<String>()

        fun newInstance(badge: Badge): PaymentFragment = PaymentFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BADGE_ID, badge.id)
                putString(ARG_PRICE, badge.badgeTypePrice)
            }
        }

        /** For tests only: records the badge as paid. */
        @JvmStatic
        fun markPaid(badgeId: String) {
            paidBadgeIds += badgeId
        }
    }
}
