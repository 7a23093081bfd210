/*
 * Puts a single header row above the assignments list. Its title comes from a callback that gives
 * the current tab's text. The wrapped AssignmentsAdapter is handed to the base class when this
 * adapter is built.
 */
package app.assignments

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import kotlinx.android.synthetic.main.row_assignment_header.view.*
import app.badge.support.PlaceholderAdapter
import extensions.inflate

class AssignmentHeaderAdapter(
  private val adapter: AssignmentsAdapter,
  private val getCurrentTabText: () -> String) :
    PlaceholderAdapter<AssignmentHeaderAdapter.HeaderViewHolder>() {

  init {
    setAdapter(adapter)
  }

  class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  override fun getHeaderCount() = 1

  override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
    // The title is read at bind time, so rebinding the header picks up a tab change.
    holder.itemView.headerTitle.text = getCurrentTabText()
  }

  override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
    return HeaderViewHolder(parent.inflate(R.layout.row_assignment_header))
  }
}
