/*
 * Defines what the assignments screen displays and where it navigates, plus the streams of taps,
 * filter choices and locations that the presenter reads.
 */
package app.assignments

import android.location.Location
import com.lanvinor.virtualbadge.data.Assignment
import base.BaseView
import io.reactivex.Observable
import app.badge.support.Optional

interface AssignmentsView : BaseView<AssignmentsPresenter> {
  // Display
  fun showAssignments(assignments: List<Assignment>)

  // Navigation
  fun navigateToAssignment(assignmentId: String)

  // Intent
  fun assignmentClicks(): Observable<Assignment>

  fun filterChanges(): Observable<AssignmentFilter>

  fun locationUpdates(): Observable<Optional<Location>>
}
