/*
 * Writable extras that start from a copy of another instance's entries, so later writes leave the
 * source unchanged.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        map.putAll(initialExtras.map)
    }

    public override operator fun <T> get(key: CreationExtras.Key<T>): T? =
        @Suppress("UNCHECKED_CAST")
        map[key] as? T

    operator fun <T> set(key: CreationExtras.Key<T>, t: T) {
        map[key] = t
    }
}
