package app.exceptions

import app.random.FallbackThreadLocalRandom
import kotlin.random.Random
import java.lang.reflect.Method

/** Adds suppressed exceptions through reflection. If the current platform
 * offers an addSuppressed method it is used, otherwise nothing is suppressed.
 */
open class ThrowableSuppressor {

  /** Adds the given exception to the suppressed exceptions of the cause. If the
   * current platform has no addSuppressed method then the exception will not
   * be suppressed and it will be discarded.
   * @param cause The exception that receives the suppressed one.
   * @param exception The suppressed Exception.
   */
  open fun addSuppressedException(cause: Throwable, exception: Throwable) {
    // With a null method this call does nothing, so no exception is thrown here.
    SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
  }

  open fun defaultPlatformRandom(): Random = FallbackThreadLocalRandom()

  /**
   * Both lookups run once, on first use of this object, and each is null when the platform's
   * Throwable has no such public method.
   */
  private object SuppressMethods {
      @JvmField
      val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
        (it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java)
      }

      @JvmField
      val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
        // Matched by name alone, so the first public method of that name is taken whatever its
        // parameters.
        it.name == "getSuppressed"
      }
  }
}
