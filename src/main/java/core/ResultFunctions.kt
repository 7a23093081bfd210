package core

/**
 * Initializes a new [Result.Failure] holding a provided [exception].
 */
fun failureOf(exception: Throwable): Any = Result.Failure(exception)

/**
 * Throws the [Result]'s cause exception if this is a [Result.Failure]
 */
fun throwOnFailure(result: Any?) {
  // Any value that is not a Failure, null included, returns without effect.
  when (result) {
    is Result.Failure -> throw result.exception
  }
}
