package app.attachment

/** An error reported to the caller with a code such as DOCUMENT_INVALID. */
class ApiErrorException(
  val code: String,
  override val message: String,
) : RuntimeException(message)
