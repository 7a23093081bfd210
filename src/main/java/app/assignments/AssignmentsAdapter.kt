/*
 * Renders each assignment as a row showing its case file, its form, a due or creation date and a
 * completion icon, and reports row taps as an Observable. setAssignments swaps the whole list at
 * once. Clicks go to a PublishSubject, so only subscribers present at the time of a tap receive
 * it.
 */
package app.assignments

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Assignment
import org.joda.time.format.DateTimeFormat
import kotlinx.android.synthetic.main.row_assignment.view.*
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import extensions.inflate
import extensions.setVisible

class AssignmentsAdapter : RecyclerView.Adapter<AssignmentsAdapter.AssignmentViewHolder>() {
  private var assignments: List<Assignment> = listOf()

  /**
   * Prints dates in a form such as "March 5 at 3:07PM".
   */
  private val dateFormatter = DateTimeFormat.forPattern("MMMM d 'at' h:mma")
  private val assignmentClicks = PublishSubject.create<Assignment>()

  class AssignmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  fun setAssignments(value: List<Assignment>) {
    this.assignments = value
    notifyDataSetChanged()
  }

  fun assignmentClicks(): Observable<Assignment> {
    return assignmentClicks
  }

  override fun getItemCount() = assignments.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssignmentViewHolder {
    return AssignmentViewHolder(parent.inflate(R.layout.row_assignment))
  }

  override fun onBindViewHolder(holder: AssignmentViewHolder, position: Int) {
    val assignment = assignments[position]
    val view = holder.itemView

    view.caseFileName.text = assignment.caseFileName
    view.formTitle.text = assignment.formName
    // A row with a due date shows that date; otherwise it shows the creation date, using a
    // different string resource.
    view.dueAt.text =
        if (assignment.dueAt != null)
          view.context.getString(R.string.row_assignment_due_at, dateFormatter.print(assignment.dueAt))
        else
          view.context.getString(R.string.row_assignment_created_at, dateFormatter.print(assignment.createdAt))
    view.assignmentCompletedIcon.setVisible(assignment.isCompleted)

    // The listener is set on every bind, so a recycled row emits the assignment it currently
    // shows.
    view.setOnClickListener { assignmentClicks.onNext(assignment) }
  }
}
