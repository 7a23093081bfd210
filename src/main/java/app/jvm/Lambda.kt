package app.jvm

import java.io.Serializable

/**
 * Any lambda-expression in the target bytecode is translated to an instance of a class
 * with this superclass.
 */
public abstract class Lambda<R>(private val arity: Int) : FunctionBase<R>, Serializable {
    /**
     * Returns the arity fixed at construction; it never changes afterwards.
     */
    override fun getArity(): Int = arity

    override fun toString(): String = Reflection.renderLambdaToString(this)
}
