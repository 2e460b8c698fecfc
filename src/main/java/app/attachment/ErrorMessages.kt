/*
 * Chooses the text for a failure: only ApiErrorException messages are kept, and any other failure
 * yields the fallback.
 */
package app.attachment

object ErrorMessages {
  /** An [ApiErrorException]'s own message, else the fallback. */
  fun describe(failure: Throwable, fallback: String): String =
    (failure as? ApiErrorException)?.message ?: fallback
}
