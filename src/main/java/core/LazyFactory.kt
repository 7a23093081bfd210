package core

/**
 * Helper function to instantiate a Lazy type from a delegate.
 */
fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
