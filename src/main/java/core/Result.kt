package core

import java.io.Serializable

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
class Result<out T> : Serializable {
    /**
     * Results are untyped: a success is the raw value itself and a failure is wrapped in Failure.
     * So isSuccess is true for any value that is not a Failure, null included.
     */
    companion object {
        @Suppress("INAPPLICABLE_JVM_NAME", "NOTHING_TO_INLINE", "UNUSED_PARAMETER")
        @JvmStatic
        @JvmName("success")
        public fun <T> success(value: T): Any? = value

        @Suppress("INAPPLICABLE_JVM_NAME", "NOTHING_TO_INLINE", "UNUSED_PARAMETER")
        @JvmStatic
        @JvmName("exceptionOrNull")
        public fun exceptionOrNull(value: Any?): Throwable? {
            return if (value is Failure) value.exception else null
        }
        @Suppress("INAPPLICABLE_JVM_NAME", "NOTHING_TO_INLINE", "UNUSED_PARAMETER")
        @JvmStatic
        @JvmName("isFailure")
        public fun isFailure(value: Any?): Boolean {
            return value is Failure
        }
        @Suppress("INAPPLICABLE_JVM_NAME", "NOTHING_TO_INLINE", "UNUSED_PARAMETER")
        @JvmStatic
        @JvmName("isSuccess")
        public fun isSuccess(value: Any?): Boolean {
            return value !is Failure
        }
    }
    /**
     * Holds a [Throwable] that ended a failed [Result] attempt and maintains data equality.
     */
    internal class Failure(@JvmField val exception: Throwable) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal, which for Throwable means the
         * same instance.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
