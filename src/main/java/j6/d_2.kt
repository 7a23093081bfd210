package j6

/**
 * Merges both parent interfaces under one type parameter R and adds no members.
 */
interface d_2<R> : a_2<R>, r5.c_2<R>
