package core

import platform.platformSupport

/**
 * Appends the specified [exception] as a suppressed exception for this exception.
 */
fun Throwable.addSuppressed(exception: Throwable) {
  // Self-suppression is skipped because Throwable.addSuppressed rejects it.
  if (this !== exception) platformSupport.addSuppressed(this, exception)
}
