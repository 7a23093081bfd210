/*
 * Adapts HeaderFooterAdapter for lists with no footer. The footer count is fixed at zero, and the
 * footer holder is filled with an empty View. These overrides are final, so subclasses cannot
 * change them.
 */
package app.badge.support

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapters.HeaderFooterAdapter

abstract class PlaceholderAdapter<H : RecyclerView.ViewHolder> :
    HeaderFooterAdapter<H, PlaceholderAdapter.PlaceholderHolder>() {
    final override fun getFooterCount(): Int {
        return 0
    }

    class PlaceholderHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    final override fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): PlaceholderHolder {
        return PlaceholderHolder(View(parent.context)) // Dummy view
    }

    final override fun onBindFooterViewHolder(holder: PlaceholderHolder, position: Int) {}
}
