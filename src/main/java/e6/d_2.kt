package e6

/**
 * A declaration container backed by a Java class, which a() returns.
 */
interface d_2 {
    fun a(): Class<*>
}
