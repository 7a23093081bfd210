package app.jvm

/**
 * A declaration container backed by a Java class, which getJClass() returns.
 */
interface ClassBasedDeclarationContainer {
    fun getJClass(): Class<*>
}
