/*
 * Gates work that requires charging; it counts as constrained whenever the tracker reports false.
 */
package app.constraints

import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

class NotChargingController(tracker: ConstraintTracker<Boolean>) : ConstraintController<Boolean>(tracker) {

    override fun isConstrained(value: Boolean) = !value

    override fun hasConstraint(workSpec: WorkSpec): Boolean =
        workSpec.constraints.requiresCharging()
}
