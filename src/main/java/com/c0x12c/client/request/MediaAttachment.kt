/*
 * Describes an attached file and checks a list of them, reporting only the first fault found.
 */
package com.c0x12c.client.request

import java.util.Base64

/** A file attached to a request: its name, media type and Base64 data. */
data class MediaAttachment(
  val name: String,
  val mediaType: String,
  val data: String,
) {
  companion object {
    /** Null when every attachment is fine, else a message for the first fault. */
    fun problem(attachments: List<MediaAttachment>): String? =
      attachments.firstNotNullOfOrNull { attachment ->
        when {
          // The checks run in this order, so a blank-named empty attachment reports only the
          // missing name.
          attachment.name.isBlank() -> "Every attachment needs a name."
          attachment.data.isEmpty() -> "${attachment.name} contains no data."
          // 25,000,000 bytes encode to 33,333,336 Base64 characters.
          attachment.data.length > 33_333_336 -> "${attachment.name} is larger than 25 MB."
          // Decoding comes last, so data over the size limit is refused without being decoded.
          runCatching { Base64.getDecoder().decode(attachment.data) }.isFailure ->
            "${attachment.name} is not valid Base64 data."
          else -> null
        }
      }
  }
}
