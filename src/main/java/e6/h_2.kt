package e6

import kotlin.Function

/**
 * Extends c_2 with d(), the parameter count of this function type.
 */
interface h_2<R> : Function<R> {
    /**
     * The arity of this function type.
     */
    fun d(): Int
}
