/*
 * Keyed bag of extra values for view-model creation. Empty returns null for every key.
 */
package app.viewmodel

abstract class CreationExtras {
    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }

    interface Key<T>

    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: Key<T>): T?
}
