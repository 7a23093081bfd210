/*
 * Binds a list of badges to RecyclerView rows. Each row shows the badge photo loaded by Picasso, a
 * status overlay that is visible only for unapproved badges, and three text rows for user, badge
 * type and organization. A click on a row hands that row's badge to the BadgeClickListener.
 * setBadges replaces the whole list at once.
 */
package app.badges

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.badge.support.BadgeStatus
import extensions.inflate
import extensions.setVisible
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import com.squareup.picasso.Picasso

class BadgeAdapter(private val listener: BadgeClickListener) : RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder>() {

    private var badges: List<Badge> = emptyList()

    /**
     * Swaps in the new list and redraws every row without diffing, so callers must pass the full
     * current list.
     */
    fun setBadges(value: List<Badge>) {
        this.badges = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BadgeViewHolder(parent.inflate(R.layout.row_image_and_name))

    override fun getItemCount() = badges.size

    override fun onBindViewHolder(holder: BadgeViewHolder, position: Int) {
        val badge = badges[position]

        Picasso.with(holder.itemView.context)
                .load(badge.photoUrl)
                .into(holder.imageLogo)

        holder.imageOverlayText.text = BadgeStatus.getStatusTextWithDate(holder.itemView.context, badge)
        // The status text is set on every bind, but the overlay is shown only while the badge is
        // not approved.
        holder.imageOverlayText.setVisible(!badge.isApproved)
        holder.nameRow1.text = badge.userName
        holder.nameRow2.text = badge.badgeTypeName
        holder.nameRow3.text = badge.organizationName

        // The listener is set again on each bind because holders are recycled, and the lambda
        // captures this position's badge.
        holder.itemView.setOnClickListener { listener.onBadgeClicked(badge) }
    }

    class BadgeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageLogo: ImageView = itemView.findViewById<SquareImageView>(R.id.image_logo)
        val imageOverlayText: TextView = itemView.findViewById(R.id.text_image_overlay)
        val nameRow1: TextView = itemView.findViewById(R.id.text_name_row_1)
        val nameRow2: TextView = itemView.findViewById(R.id.text_name_row_2)
        val nameRow3: TextView = itemView.findViewById(R.id.text_name_row_3)

        /**
         * Forces all three name rows visible once per holder, since every bind fills all three.
         */
        init {
            nameRow1.setVisible(true)
            nameRow2.setVisible(true)
            nameRow3.setVisible(true)
        }
    }

    interface BadgeClickListener {
        fun onBadgeClicked(badge: Badge)
    }

}
