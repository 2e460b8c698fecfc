/*
 * Gives the module its AI access: settings name the provider, and chat sends one request along
 * with a purpose string.
 */
package app.attachment

import com.c0x12c.ai.AiSettings
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** The AI chat service that the caller of [AttachmentServiceFactory] hands in. */
interface ChatService {
  fun settings(): AiSettings

  suspend fun chat(purpose: String, request: ChatRequest): ChatResponse
}
