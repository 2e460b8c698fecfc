/*
 * Parsers are chosen by matches on name and MIME type, and parse may return null.
 */
package app.attachment

import com.c0x12c.client.response.DocumentPreview

interface DocumentParser {
  fun parse(name: String, mimeType: String, data: ByteArray): DocumentPreview?

  fun matches(name: String, mimeType: String): Boolean

  companion object
}
