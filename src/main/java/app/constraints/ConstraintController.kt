/*
 * Keeps the work specs that a subclass's hasConstraint selects, and listens to the tracker only
 * while that set is non-empty. It reports the whole set to one callback as met or not met. Tracker
 * changes arrive through onConstraintChanged, which caches the value. Tracker changes, replace and
 * setListener each re-run updateListener, so the callback always gets the latest known state.
 */
package app.constraints

import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

abstract class ConstraintController<T>(private val tracker: ConstraintTracker<T>) : ConstraintListener<T> {

    interface ConstraintsCallback {
        fun onAllConstraintsMet(workSpecs: List<WorkSpec>)
        fun onAllConstraintsNotMet(workSpecs: List<WorkSpec>)
    }

    private val matchingWorkSpecs = mutableListOf<WorkSpec>()
    /**
     * Ids of matchingWorkSpecs, rebuilt together with it on each replace, for lookups by
     * isWorkSpecConstrained.
     */
    private val matchingWorkSpecIds = mutableListOf<String>()

    /**
     * Last value from the tracker; null until the first change arrives, and reset does not clear
     * it.
     */
    private var currentValue: T? = null
    private var listener: ConstraintsCallback? = null

    /**
     * @return `true` if a [WorkSpec] has constraints which affect this Controller.
     */
    abstract fun hasConstraint(workSpec: WorkSpec): Boolean

    /**
     * @return `true` if `value` does not meet the constraints tracked by this Controller.
     */
    abstract fun isConstrained(value: T): Boolean

    override fun onConstraintChanged(value: T?) {
        currentValue = value
        updateListener(listener, value)
    }

    /**
     * Returns false while no value has arrived, whereas updateListener treats that same unknown
     * value as not met.
     */
    fun isWorkSpecConstrained(workSpecId: String): Boolean {
        return currentValue?.let {
            isConstrained(it) && matchingWorkSpecIds.contains(workSpecId)
        } ?: false
    }

    fun replace(workSpecs: Iterable<WorkSpec>) {
        matchingWorkSpecs.clear()
        matchingWorkSpecIds.clear()

        workSpecs.filterTo(matchingWorkSpecs) { hasConstraint(it) }

        for (matchingWorkSpec in matchingWorkSpecs) {
            matchingWorkSpecIds.add(matchingWorkSpec.id)
        }

        // The tracker is held only while at least one spec needs this constraint.
        if (matchingWorkSpecs.isEmpty()) {
            tracker.removeListener(this)
        } else {
            tracker.addListener(this)
        }
        // Reports at once with the cached value, so new specs do not wait for the next tracker
        // change.
        updateListener(listener, currentValue)
    }

    /**
     * Does nothing when no specs match, and does not notify the callback.
     */
    fun reset() {
        if (!matchingWorkSpecs.isEmpty()) {
            matchingWorkSpecs.clear()
            matchingWorkSpecIds.clear()
            tracker.removeListener(this)
        }
    }

    fun setListener(listener: ConstraintsCallback?) {
        if (this.listener !== listener) {
            this.listener = listener
            updateListener(listener, currentValue)
        }
    }

    // An unknown value counts as not met.
    private fun updateListener(listener: ConstraintsCallback?, value: T?) {
        if (!matchingWorkSpecs.isEmpty() && listener != null) {
            if (value == null || isConstrained(value)) {
                listener.onAllConstraintsNotMet(matchingWorkSpecs)
            } else {
                listener.onAllConstraintsMet(matchingWorkSpecs)
            }
        }
    }
}
