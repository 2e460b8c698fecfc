/*
 * Makes a preview of an attachment without blocking the caller's thread. A permit from a semaphore
 * shared by every instance caps how many previews run at once. The work runs on the IO dispatcher:
 * it validates the attachment, decodes its base64 data and detects the MIME type from the bytes
 * and name. Media types skip parsing. Any other type goes to the first parser, in list order,
 * whose matches accepts it. Every result is stamped with a DocumentKind.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.client.response.DocumentKind
import com.c0x12c.client.response.DocumentPreview
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import org.apache.tika.Tika

class DocumentPreviewer(
  private val parsers: List<DocumentParser> = listOf(SpreadsheetPreview(), TikaPreview()),
) : PreviewProvider {
  override suspend fun preview(attachment: MediaAttachment): DocumentPreview {
    // Acquire stays outside the try, so a cancelled acquire never releases a permit it did not
    // hold.
    concurrencyLimit.acquire()
    return try {
      runInterruptible(context = Dispatchers.IO) {
        attachment.previewAttachment(previewer = this)
      }
    } finally {
      concurrencyLimit.release()
    }
  }

  private companion object {
    // Caps how many documents are previewed at once.
    val concurrencyLimit: Semaphore = Semaphore(permits = 2)

    fun MediaAttachment.previewAttachment(previewer: DocumentPreviewer): DocumentPreview {
      MediaAttachment.problem(attachments = listOf(element = this))?.let { problem ->
        throw ApiErrorException(code = "DOCUMENT_INVALID", message = problem)
      }
      val bytes: ByteArray = Base64.getDecoder().decode(data)
      // The detected type drives the choice below, not the client-supplied mediaType.
      val mimeType: String = Tika().detect(bytes, name)
      val parsed: DocumentPreview =
        if (
          mimeType.startsWith("image/") || mimeType.startsWith("audio/") || mimeType.startsWith("video/")
        ) {
          DocumentPreview(mimeType = mimeType)
        } else {
          // If the first matching parser returns null, the fallback note is used and no later
          // parser is tried.
          previewer.parsers.firstOrNull { parser ->
            parser.matches(name, mimeType)
          }?.parse(name, mimeType, bytes)
            ?: DocumentPreview(
              mimeType = mimeType,
              note = "No local parser supports this file. Download the original.",
            )
        }
      return parsed.copy(kind = DocumentKind.of(mimeType = mimeType, name = name))
    }
  }
}
