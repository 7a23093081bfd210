/*
 * Gates work that needs an unmetered network; it is constrained while disconnected or on a metered
 * connection.
 */
package app.constraints

import android.os.Build
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

class NetworkUnmeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {

    override fun isConstrained(value: NetworkState) =
        !value.isConnected || value.isMetered

    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        val networkType = workSpec.constraints.requiredNetworkType
        // TEMPORARILY_UNMETERED is matched only on Android R and later; below that, such work is
        // not tracked by this controller.
        return networkType == NetworkType.UNMETERED || (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && networkType == NetworkType.TEMPORARILY_UNMETERED)
    }
}
