package e6

import java.io.Serializable

/**
 * Any lambda-expression in the target bytecode is translated to an instance of a class
 * with this superclass.
 */
public abstract class l_2<R>(private val arity: Int) : h_2<R>, Serializable {
    /**
     * Returns the arity fixed at construction; it never changes afterwards.
     */
    override fun d(): Int = arity

    override fun toString(): String = r_2.f(this)
}
