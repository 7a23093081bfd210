package app.jvm

import kotlin.Function

/**
 * Extends kotlin.Function with getArity(), the parameter count of this function type.
 */
interface FunctionBase<R> : Function<R> {
    /**
     * The arity of this function type.
     */
    fun getArity(): Int
}
