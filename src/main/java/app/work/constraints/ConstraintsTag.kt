/*
 * Builds the log tag for constraint tracking using WorkManager's Logger prefix.
 */
package app.work.constraints

import androidx.work.Logger

val tag: String = Logger.tagWithPrefix("WorkConstraintsTracker")
