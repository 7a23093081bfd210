/*
 * Models an arithmetic int sequence, snapping the end to the last value the step actually hits;
 * zero steps are rejected.
 */
package app.ranges

/**
 * The ints from first towards last by step; last is the final value that step reaches.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    val first: Int = start

    val last: Int = if (step > 0) {
        // E.g. start 1, end 9, step 3: 9 - floorMod(8, 3) = 7.
        if (start >= endInclusive) endInclusive else endInclusive - Math.floorMod(endInclusive - start, step)
    } else {
        // E.g. start 10, end 1, step -4: 1 + floorMod(9, 4) = 2.
        if (start <= endInclusive) endInclusive else endInclusive + Math.floorMod(start - endInclusive, -step)
    }

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
