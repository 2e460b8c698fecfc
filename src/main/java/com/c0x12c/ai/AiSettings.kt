/*
 * Holds the name of the AI provider that a chat service uses.
 */
package com.c0x12c.ai

data class AiSettings(
  val provider: String,
) {
  companion object {
    /** Providers that run as local command-line tools. */
    val CLIS: Set<String> = setOf("claude-cli", "codex-cli", "gemini-cli")
  }
}
