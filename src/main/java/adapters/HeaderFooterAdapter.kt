/*
 * Splits positions into three runs by comparing against getHeaderCount() and the wrapped count on
 * every call: headers from 0, then the wrapped adapter's rows, then footers. setAdapter links the
 * wrapped adapter through one shared observer. Two reserved view types route view creation to the
 * subclass, and every other type goes to the wrapped adapter.
 */
package adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows header rows, then the rows of the wrapped adapter, then footer rows. Changes that the
 * wrapped adapter reports are passed on with its rows' positions shifted past the headers.
 */
abstract class HeaderFooterAdapter<H : RecyclerView.ViewHolder, F : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setAdapter. While null the wrapped count is 0, so every position is a header or a
     * footer and the !! branches are not reached.
     */
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount)
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
            notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount)
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
            notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount)
        // A move is passed on as a full refresh rather than as a shifted move.
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
    }

    abstract fun getHeaderCount(): Int
    abstract fun getFooterCount(): Int
    abstract fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): H
    abstract fun onBindHeaderViewHolder(holder: H, position: Int)
    abstract fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): F
    abstract fun onBindFooterViewHolder(holder: F, position: Int)

    @Suppress("UNCHECKED_CAST")
    fun setAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) {
        // Detaches the shared observer from the previous adapter, if any, so that adapter's
        // changes stop reaching this one.
        this.adapter?.unregisterAdapterDataObserver(observer)
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.registerAdapterDataObserver(observer)
        notifyDataSetChanged()
    }

    private val wrappedCount: Int
        get() = adapter?.itemCount ?: 0

    override fun getItemCount(): Int = getHeaderCount() + wrappedCount + getFooterCount()

    /**
     * With 2 headers, 3 wrapped rows and 1 footer, positions 0-1 are headers, 2-4 map to wrapped
     * rows 0-2, and 5 is a footer.
     */
    override fun getItemViewType(position: Int): Int = when {
        position < getHeaderCount() -> TYPE_HEADER
        position >= getHeaderCount() + wrappedCount -> TYPE_FOOTER
        else -> adapter!!.getItemViewType(position - getHeaderCount())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_HEADER -> onCreateHeaderViewHolder(parent, viewType)
        TYPE_FOOTER -> onCreateFooterViewHolder(parent, viewType)
        else -> adapter!!.onCreateViewHolder(parent, viewType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headers = getHeaderCount()
        when {
            position < headers -> onBindHeaderViewHolder(holder as H, position)
            // Footers get positions counted from the first footer, so position 5 in the example
            // above binds footer 0. Headers keep their own position.
            position >= headers + wrappedCount -> onBindFooterViewHolder(holder as F, position - headers - wrappedCount)
            else -> adapter!!.onBindViewHolder(holder, position - headers)
        }
    }

    companion object {
        /**
         * The wrapped adapter's view types must differ from these two, or the subclass would
         * create its holders.
         */
        private const val TYPE_HEADER = Int.MIN_VALUE
        private const val TYPE_FOOTER = Int.MIN_VALUE + 1
    }
}
