/*
 * Builds test inputs: attachments from raw bytes, real xlsx and docx files made with Apache POI,
 * and a ChatService that keeps what it was sent.
 */
package app.attachment

import com.c0x12c.ai.AiSettings
import com.c0x12c.client.request.MediaAttachment
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * Encodes with the standard Base64 alphabet, the one that MediaAttachment.problem decodes with;
 * the media type defaults to a generic binary type.
 */
fun attachment(name: String, bytes: ByteArray, mediaType: String = "application/octet-stream") =
  MediaAttachment(name, mediaType, Base64.getEncoder().encodeToString(bytes))

fun workbook(build: XSSFWorkbook.() -> Unit): ByteArray =
  XSSFWorkbook().use { book -> book.build(); ByteArrayOutputStream().also { book.write(it) }.toByteArray() }

fun docx(text: String): ByteArray =
  XWPFDocument().use { document ->
    document.createParagraph().createRun().setText(text)
    ByteArrayOutputStream().also { document.write(it) }.toByteArray()
  }

/** Keeps the last request and answers it with [answer]. */
class RecordingChat(private val answer: (ChatRequest) -> String) : ChatService {
  var request: ChatRequest? = null

  override fun settings() = AiSettings("api")

  override suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
    this.request = request
    // The answer function sees the request, so a test can throw from it to make chat fail.
    return ChatResponse.builder().aiMessage(AiMessage.from(answer(request))).build()
  }
}
