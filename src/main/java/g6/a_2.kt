package g6

import java.util.Random

/**
 * A kotlin.random.Random whose bits come from the java.util.Random that c() hands out.
 */
abstract class a_2 : kotlin.random.Random() {
    abstract fun c(): Random

    override fun nextBits(bitCount: Int): Int = c().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = c().nextInt()

    override fun nextInt(until: Int): Int = c().nextInt(until)
}
