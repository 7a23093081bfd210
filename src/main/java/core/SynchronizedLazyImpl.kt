/*
 * Computes a value once, on first read, and returns that value afterwards. A volatile read skips
 * the lock once the value is set. Inside the lock the check repeats, so concurrent first readers
 * run the initializer only once. The lock defaults to the instance itself.
 */
package core

import java.io.Serializable

@Suppress("UNCHECKED")
internal class SynchronizedLazyImpl<T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
  private var initializer: (() -> T)? = initializer
  @Volatile private var _value: Any? = UNINITIALIZED_VALUE
  private val lock = lock ?: this

  override val value: T
    get() {
      val _v1 = _value
      if (_v1 !== UNINITIALIZED_VALUE) {
        return _v1 as T
      }

      return synchronized(lock) {
        val _v2 = _value
        if (_v2 !== UNINITIALIZED_VALUE) {
          _v2 as T
        }
        else {
          val typedValue = initializer!!()
          _value = typedValue
          initializer = null
          typedValue
        }
      }
    }

  override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

  override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
