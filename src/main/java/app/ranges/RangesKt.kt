/*
 * Range helpers: until builds a half-open range and downTo a descending progression. It also adds
 * Int and Long min, max and clamping.
 */
package app.ranges

infix fun Int.until(to: Int): IntRange {
    // Here to - 1 would overflow, so an empty range is returned. Otherwise 3 until 3 gives 3..2,
    // which is also empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

fun Int.maxOf(b: Int): Int {
    return if (this < b) b else this
}

fun Long.maxOf(b: Long): Long {
    return if (this < b) b else this
}

fun Int.minOf(b: Int): Int {
    return if (this > b) b else this
}

fun Long.minOf(b: Long): Long {
    return if (this > b) b else this
}

fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
    // Reversed bounds throw rather than picking a side.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

infix fun Int.downTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}
