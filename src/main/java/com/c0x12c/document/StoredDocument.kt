package com.c0x12c.document

import java.nio.file.Path

/** An attachment written to storage. */
data class StoredDocument(
  val name: String,
  val mediaType: String,
  val path: Path,
)
