package app.attachment

import com.c0x12c.client.response.DocumentPreview

import org.apache.tika.extractor.EmbeddedDocumentExtractor
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.AutoDetectParser
import org.apache.tika.parser.ParseContext
import org.apache.tika.sax.BodyContentHandler

/**
 * Matches every file: Apache Tika auto-detects the format and extracts
 * text capped at 100,000 characters.
 */
class TikaPreview : DocumentParser {

    override fun matches(name: String, mimeType: String): Boolean = true

    override fun parse(name: String, mimeType: String, data: ByteArray): DocumentPreview {
        val metadata = Metadata().apply {
            set("resourceName", name)
        }
        // At the limit Tika stops the parse with an exception. runCatching keeps the text gathered
        // so far, and the note stays null because that text is not blank.
        val handler = BodyContentHandler(100_000)
        val context = ParseContext().apply {
            set(EmbeddedDocumentExtractor::class.java, SkipEmbeddedExtractor)
        }
        val parseResult = runCatching {
            AutoDetectParser().parse(data.inputStream(), handler, metadata, context)
        }
        val text = handler.toString().take(100_000)
        return DocumentPreview(
            mimeType = mimeType,
            text = text,
            truncated = text.length >= 100_000,
            note = if (parseResult.isFailure && text.isBlank()) {
                "No text preview is available. The file may be encrypted, damaged or unsupported; download the original."
            } else {
                null
            },
        )
    }
}
