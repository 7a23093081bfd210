/*
 * Adds one fixed header row, inflated from a layout and bound to no data, to the credentials list
 * by giving the CredentialsAdapter to PlaceholderAdapter's setAdapter when constructed.
 */
package app.badge.approval

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.badge.support.PlaceholderAdapter
import extensions.inflate
import com.lanvinor.virtualbadge.R

class CredentialsHeaderAdapter(adapter: CredentialsAdapter) :
    PlaceholderAdapter<CredentialsHeaderAdapter.HeaderViewHolder>() {
    override fun getHeaderCount(): Int
        = 1

    // The header has no data to bind
    override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {}

    override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        return HeaderViewHolder(parent.inflate(R.layout.row_badge_approval_credential_header))
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    init {
        setAdapter(adapter)
    }
}
