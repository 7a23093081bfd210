package g6

import java.util.Random

/**
 * One java.util.Random per thread, for platforms without ThreadLocalRandom.
 */
class b_2 : a_2() {
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun c(): Random = implStorage.get()!!
}
