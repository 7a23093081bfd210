package j6

/**
 * Merges both parent interfaces under one type parameter R and adds no members.
 */
interface d_2<R> : kotlin.reflect.KCallable<R>, Function<R>
