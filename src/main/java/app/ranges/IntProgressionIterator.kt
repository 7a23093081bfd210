/*
 * Iterates a progression from start toward end by step, and stops after it returns a value equal
 * to end.
 */
package app.ranges

import java.util.NoSuchElementException

class IntProgressionIterator
/**
 * Creates IntProgressionIterator for iterating with specified [start], [end] values and positive or negative [step].
 */
(start: Int, end: Int, step: Int) : IntIterator() {
    private val end: Int
    private val step: Int
    private var next: Int
    private var hasNext: Boolean

    init {
        this.end = end

        this.step = step
        this.hasNext = if (step > 0) start <= end else start >= end
        // An empty progression starts at end, so its first nextInt takes the end branch and throws
        // NoSuchElementException.
        this.next = if (this.hasNext) start else end
    }

    override fun hasNext() = hasNext

    override fun nextInt(): Int {
        val value = next
        // Reaching end clears hasNext so that a further call throws. For example, start 1, end 5,
        // step 2 yields 1, 3, 5.
        if (value == end) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
