/*
 * Shows badge types as tiles in a RecyclerView: setBadgeTypes swaps in a new list and redraws the
 * rows, and onBindViewHolder fills each row's name and logo and wires its tap to the callback
 * given at construction.
 */
package badgetypes

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.squareup.picasso.Picasso
import extensions.inflate
import extensions.setVisible

/** One tile per badge type; a tap reports that badge type. */
class BadgeTypesAdapter(private val onBadgeTypeClick: (BadgeType) -> Unit) : RecyclerView.Adapter<BadgeTypesAdapter.ViewHolder>() {

    /**
     * Starts empty, so the grid shows no rows until setBadgeTypes is called.
     */
    private var badgeTypes: List<BadgeType> = emptyList()

    fun setBadgeTypes(badgeTypes: List<BadgeType>) {
        this.badgeTypes = badgeTypes
        // Redraws every row, because the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.row_image_and_name))

    override fun getItemCount() = badgeTypes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val badgeType = badgeTypes[position]
        holder.name.text = badgeType.name
        // The logo loads asynchronously from its URL into the row's image view.
        Picasso.with(holder.itemView.context).load(badgeType.logoUrl).into(holder.logo)
        // A new listener is set on each bind and captures this row's badge type, so a recycled row
        // reports its current item.
        holder.itemView.setOnClickListener { onBadgeTypeClick(badgeType) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: ImageView = itemView.findViewById(R.id.image_logo)
        /**
         * The name view is made visible once, when the holder is created; binding never changes
         * its visibility.
         */
        val name: TextView = itemView.findViewById<TextView>(R.id.text_name_row_1).apply { setVisible(true) }
    }
}
