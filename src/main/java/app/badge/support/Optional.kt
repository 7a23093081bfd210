/*
 * Wraps a value that may be null. Reading element while the value is null throws
 * NoSuchElementException, so callers should check isPresent first.
 */
package app.badge.support

import java.util.NoSuchElementException

class Optional<T> private constructor(private val value: T?) {
    val element: T
        get() = value ?: throw NoSuchElementException("No value present")

    val isPresent: Boolean
        get() = value != null

    companion object {
        fun <T> of(value: T): Optional<T> {
            return Optional(value)
        }
    }
}
