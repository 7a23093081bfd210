/*
 * Represents a package through the Java class that backs it plus a module name, so it can serve
 * wherever a class-based declaration container is expected.
 */
package app.jvm

public class PackageReference(
    private val jClass: Class<*>,
    private val moduleName: String,
) : ClassBasedDeclarationContainer {
    override fun getJClass(): Class<*> = jClass
    /**
     * Equality and hash use only jClass; moduleName never affects them.
     */
    override fun equals(other: Any?): Boolean =
        other is PackageReference && jClass == other.jClass
    override fun hashCode(): Int =
        jClass.hashCode()
    override fun toString(): String =
        "$jClass (Kotlin reflection is not available)"
}
