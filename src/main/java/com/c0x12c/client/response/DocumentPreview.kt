package com.c0x12c.client.response

/** What a document preview shows: its text, its sheets, and a note where extraction fell short. */
data class DocumentPreview(
  val mimeType: String,
  val kind: DocumentKind = DocumentKind.DOCUMENT,
  val text: String = "",
  val note: String? = null,
  val truncated: Boolean = false,
  val sheets: List<DocumentSheet> = emptyList(),
  val extractedText: String? = null,
)
