package app.jvm

/**
 * Renders a lambda by the function type it implements, e.g. "Function1<java.lang.String, kotlin.Unit>".
 */
object Reflection {
    @JvmStatic
    fun renderLambdaToString(lambda: FunctionBase<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull()?.toString() ?: lambda.javaClass.name
        return type.removePrefix("kotlin.jvm.functions.")
    }
}
