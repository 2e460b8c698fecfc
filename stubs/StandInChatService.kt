// Stand-in for the AI chat service that the larger program hands in. It calls no AI: its reply
// is built from the request itself, so what the module sent can be read back.
package app.attachment

import com.c0x12c.ai.AiSettings
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.AudioContent
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.data.message.VideoContent
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.Base64

class StandInChatService(private val provider: String) : ChatService {
  override fun settings(): AiSettings = AiSettings(provider)

  override suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
    // Only user messages are read, so any system or earlier assistant messages in the request are
    // left out of the echoed reply, though a real model call would receive them.
    val contents = request.messages().filterIsInstance<UserMessage>().flatMap { it.contents() }
    val reply = (listOf(purpose) + contents.map(::describe)).joinToString("\n")
    return ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
  }

  private fun describe(content: Content): String =
    when (content) {
      is TextContent -> content.text()
      is ImageContent -> media("image", content.image().mimeType(), content.image().base64Data())
      is PdfFileContent -> media("PDF", content.pdfFile().mimeType(), content.pdfFile().base64Data())
      is AudioContent -> media("audio", content.audio().mimeType(), content.audio().base64Data())
      is VideoContent -> media("video", content.video().mimeType(), content.video().base64Data())
      else -> "[${content.type()}]"
    }

  private fun media(kind: String, mimeType: String, base64: String): String =
    "[$kind $mimeType, ${Base64.getDecoder().decode(base64).size} bytes]"
}
