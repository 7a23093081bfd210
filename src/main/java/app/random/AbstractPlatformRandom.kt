package app.random

import java.util.Random

/**
 * A kotlin.random.Random whose bits come from the java.util.Random that getImpl() hands out.
 */
abstract class AbstractPlatformRandom : kotlin.random.Random() {
    abstract fun getImpl(): Random

    override fun nextBits(bitCount: Int): Int = getImpl().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = getImpl().nextInt()

    override fun nextInt(until: Int): Int = getImpl().nextInt(until)
}
