/*
 * Gates work that requires a battery that is not low; such work counts as constrained whenever the
 * tracker reports false.
 */
package app.constraints

import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.model.WorkSpec

class BatteryNotLowController(tracker: BatteryNotLowTracker) : ConstraintController<Boolean>(tracker) {

    override fun isConstrained(value: Boolean) = !value

    override fun hasConstraint(workSpec: WorkSpec) =
        workSpec.constraints.requiresBatteryNotLow()
}
