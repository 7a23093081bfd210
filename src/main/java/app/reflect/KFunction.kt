/*
 * Declares a type that is both a Kotlin KCallable and a Function returning R.
 */
package app.reflect

interface KFunction<R> : kotlin.reflect.KCallable<R>, Function<R>
