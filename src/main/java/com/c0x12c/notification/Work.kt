package com.c0x12c.notification

/** An activity a request reports: its kind and a title for the reader. */
data class Work(
  val kind: String,
  val title: String,
)
