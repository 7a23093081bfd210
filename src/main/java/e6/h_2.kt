package e6

import r5.c_2

/**
 * Extends c_2 with d(), the parameter count of this function type.
 */
interface h_2<R> : c_2<R> {
    /**
     * The arity of this function type.
     */
    fun d(): Int
}
