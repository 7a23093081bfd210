package app.badge.support

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.badge.adapters.ResultSource

/**
 * Extra items are fixed at zero and cannot be overridden, so subclasses supply only their main
 * items.
 */
abstract class PlaceholderAdapter<H : RecyclerView.ViewHolder> :
    ResultSource<H, PlaceholderAdapter.PlaceholderHolder>() {
    final override fun getExtraItemCount(): Int {
        return 0
    }

    class PlaceholderHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    final override fun onCreateExtraViewHolder(parent: ViewGroup, viewType: Int): PlaceholderHolder {
        /**
         * A bare View meets the non-null return type. It shows nothing.
         */
        return PlaceholderHolder(View(parent.context)) // Dummy view
    }

    final override fun onBindExtraViewHolder(holder: PlaceholderHolder, position: Int) {}
}
