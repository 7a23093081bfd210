package app.random

import java.util.Random

/**
 * One java.util.Random per thread, for platforms without ThreadLocalRandom.
 */
class FallbackThreadLocalRandom : AbstractPlatformRandom() {
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getImpl(): Random = implStorage.get()!!
}
