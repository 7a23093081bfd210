package core

/**
 * Lazy stores a value (or delegate) passed in on its constructor, which is delivered on its initialization.
 *
 * Subsequent access is served directly through Lazy.
 */
interface Lazy<out T> {
  /**
   * Gets the lazily initialized value of the current Lazy instance.
   * Once the value was initialized	 it must not change during the rest of lifetime of this instance.
   */
  val value: T

  /**
   * Returns `true` if a value for this Lazy instance has been already initialized, and `false` otherwise.
   * Once this function has returned `true` it stays `true` for the rest of lifetime of this instance.
   */
  fun isInitialized(): Boolean
}
