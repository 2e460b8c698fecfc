package com.c0x12c.client.response

/** One workbook sheet as rows of cell text. */
data class DocumentSheet(
  val name: String,
  val rows: List<List<String>>,
  val truncated: Boolean,
)
