/*
 * Sorts a file into a kind, by MIME type first and then by the name's extension.
 */
package com.c0x12c.client.response

enum class DocumentKind {
  IMAGE,
  AUDIO,
  VIDEO,
  PDF,
  SPREADSHEET,
  DOCUMENT;

  companion object {
    fun of(mimeType: String, name: String): DocumentKind =
      when {
        mimeType.startsWith("image/") -> IMAGE
        mimeType.startsWith("audio/") -> AUDIO
        mimeType.startsWith("video/") -> VIDEO
        mimeType == "application/pdf" -> PDF
        // A name without a dot is compared whole, so a file named xls counts as a spreadsheet.
        name.substringAfterLast('.').lowercase() in setOf("xls", "xlsx", "xlsm") -> SPREADSHEET
        else -> DOCUMENT
      }
  }
}
