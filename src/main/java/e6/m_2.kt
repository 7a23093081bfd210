package e6

public class m_2(
    private val jClass: Class<*>,
    private val moduleName: String,
) : d_2 {
    override fun a(): Class<*> = jClass
    /**
     * Equality and hash use only jClass; moduleName never affects them.
     */
    override fun equals(other: Any?): Boolean =
        other is m_2 && jClass == other.jClass
    override fun hashCode(): Int =
        jClass.hashCode()
    override fun toString(): String =
        "$jClass (Kotlin reflection is not available)"
}
