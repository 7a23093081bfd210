package e6

/**
 * Renders a lambda by the function type it implements, e.g. "Function1<java.lang.String, kotlin.Unit>".
 */
object r_2 {
    @JvmStatic
    fun f(lambda: h_2<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull()?.toString() ?: lambda.javaClass.name
        return type.removePrefix("kotlin.jvm.functions.")
    }
}
