/*
 * Builds the assignment list for one badge and turns row taps into navigation. subscribe loads the
 * badge and combines its assignments with the view's filter and location streams. On each change
 * it filters and sorts the list and hands it to the view on the main thread. Every subscription
 * goes into one CompositeDisposable, which unsubscribe clears.
 */
package app.assignments

import android.location.Location
import com.lanvinor.virtualbadge.data.Assignment
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.android.schedulers.AndroidSchedulers
import app.badge.support.Optional

class AssignmentsListPresenter(
  val assignmentsView: AssignmentsView,
  private val badgeId: String,
  private val badgeRepository: BadgeRepository,
  private val assignmentRepository: AssignmentRepository) : AssignmentsPresenter {

  private var disposables = CompositeDisposable()

  init {
    assignmentsView.setPresenter(this)
  }

  /**
   * Convenience function to access a Badge's current assignments.
   */
  private fun loadAssignments(badge: Badge): Observable<List<Assignment>> {
    // combineLatest waits until all three sources have emitted once. The view must therefore send
    // a first filter and a first Optional location, empty if there is none, before any list
    // appears. After that, any change reruns the filter and the sort.
    return Observables.combineLatest(
            assignmentRepository.getAssignments(badge.id, badge.badgeTypeId),
            assignmentsView.filterChanges(),
            assignmentsView.locationUpdates()) { assignments, filter, location ->
      // First, filter the assignment list with respect to the user-specified filter ...
      val filteredAssignments =
          when (filter) {
          // Display any Badge-assigned, incomplete assignments
            AssignmentFilter.ASSIGNED -> assignments.filter { !it.badgeId.isNullOrEmpty() && !it.isCompleted }
          // Display any Badge-Type assigned, incomplete assignments
            AssignmentFilter.OPEN -> assignments.filter { !it.badgeTypeId.isNullOrEmpty() && !it.isCompleted }
          // Display any completed assignments
            AssignmentFilter.COMPLETE -> assignments.filter(Assignment::isCompleted)
          }
      // Then, sort the list based on valid location information
      @Suppress("UNCHECKED")
      if (location.isPresent) {
        // Nearest case files come first. The comparator reads location.element, so it is only built
        // when a location is present.
        filteredAssignments.sortedWith(DistanceComparator(this, location))
      } else {
        filteredAssignments.sortedWith(CaseFileNameComparator())
      }
    }
  }

  /**
   * Returns the straight-line distance in metres from the device to the case file. An assignment
   * without both coordinates gets Float.MAX_VALUE, so it sorts after every located one.
   */
  private fun calculateDistance(assignment: Assignment, location: Location): Float {
    return if (assignment.caseFileLatitude != null && assignment.caseFileLongitude != null) {
      // distanceBetween writes its result into the array it is given, so a one-element array is
      // filled and its first entry is read.
      FloatArray(1).apply {
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            assignment.caseFileLatitude,
            assignment.caseFileLongitude,
            this)
      }[0]
    } else {
      Float.MAX_VALUE
    }
  }

  /**
   * doOnSubscribe adds each subscription to disposables before events flow, so unsubscribe stops
   * these streams too. clear leaves the container usable for a later subscribe.
   */
  override fun subscribe() {
    badgeRepository.getBadge(badgeId)
        .flatMap(this::loadAssignments)
        .doOnSubscribe { disposables.add(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onNext = { assignmentsView.showAssignments(it) },
            onError = { it.printStackTrace() }
        )

    assignmentsView.assignmentClicks()
        .doOnSubscribe { disposables.add(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onNext = { assignmentsView.navigateToAssignment(it.id) }
        )
  }

  override fun unsubscribe() = disposables.clear()

  private class CaseFileNameComparator : Comparator<Assignment> {
    override fun compare(first: Assignment, second: Assignment): Int {
      return compareValues(second.caseFileName, first.caseFileName)
    }
  }

  /**
   * Orders assignments by ascending distance. For example, a case file 120 m away comes before one
   * 900 m away, and assignments without coordinates come last.
   */
  private class DistanceComparator(
    val presenter: AssignmentsListPresenter,
    val location: Optional<Location>
  ) : Comparator<Assignment> {
    override fun compare(first: Assignment, second: Assignment): Int {
      val firstDistance = presenter.calculateDistance(first, location.element)
      val secondDistance = presenter.calculateDistance(second, location.element)
      return compareValues(firstDistance, secondDistance)
    }
  }
}
