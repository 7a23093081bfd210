/*
 * Grid adapter that shows a fixed "Enter Code" tile in the first cell and then one tile per
 * organization. Each tile forwards its tap to the Listener. Organizations are copied into an
 * internal list by setOrganizations, which does not refresh the view, so the caller must notify
 * the adapter afterwards.
 */
package ui.organizations

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import com.squareup.picasso.Picasso
import app.badge.support.ViewUtils
import extensions.inflate

class OrganizationsAdapter (private val listener:Listener): RecyclerView.Adapter<OrganizationsAdapter.ViewHolder>() {
    /**
     * Own copy of the rows, so later changes to the caller's list do not reach the adapter.
     */
    private val organizations = ArrayList<Organization>()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The first cell is the "Enter Code" tile; organizations follow it.
        if(position == 0) {
            ViewUtils.setVisible(holder.nameText,true)
            holder.nameText.text = "Enter Code"

            val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_lock)
            holder.logoImage.setImageDrawable(drawable)

            holder.itemView.setOnClickListener {
                listener.onEnterCodeClicked()
            }
        }
        else {
            // Shift by one because of the code tile: with three organizations, position 2 shows
            // organizations[1].
            val organization = organizations[position - 1]
            ViewUtils.setVisible(holder.nameText, true)
            holder.nameText.text = organization.name
            // Picasso loads the logo asynchronously into the recycled image view.
            Picasso.with(holder.itemView.context).load(organization.logoUrl).into(holder.logoImage)

            holder.itemView.setOnClickListener {
                listener.onOrganizationSelected(organization)
            }
        }
    }

    /**
     * Replaces the contents instead of appending, so repeated calls leave no duplicates.
     */
    fun setOrganizations(organizations: List<Organization>) {
        this.organizations.clear()
        this.organizations.addAll(organizations)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.row_image_and_name))
    /**
     * One extra cell for the code tile, so an empty list still shows that tile.
     */
    override fun getItemCount(): Int = organizations.size + 1

    interface Listener {
        fun onOrganizationSelected(organization: Organization)
        fun onEnterCodeClicked()
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val nameText: TextView = itemView.findViewById(R.id.text_name_row_1)
        val logoImage: ImageView = itemView.findViewById<SquareImageView>(R.id.image_logo)
    }
}
