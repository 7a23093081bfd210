package platform

/**
 * What the running JVM offers to core/: adding a suppressed exception.
 */
object platformSupport {
    fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
