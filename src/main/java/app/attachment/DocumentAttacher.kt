/*
 * Rejects names outside the allowed Word and Excel extensions before fetching anything, then loads
 * the bytes, size-checks and Base64-encodes them on the IO dispatcher, and returns the preview the
 * generator builds from the attachment.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.client.response.DocumentPreview

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Checks a document's extension, loads its bytes, wraps them as a Base64
 * [MediaAttachment] and asks the [PreviewGenerator] for its preview.
 */
class DocumentAttacher(
    private val previewGenerator: PreviewGenerator,
    private val fetcher: suspend (fileName: String) -> ByteArray,
) {

    suspend fun attachDocument(fileName: String): DocumentPreview {
        // With no dot, the default gives an empty extension, so "README" is rejected; lowercasing
        // lets "Report.DOCX" pass as "docx".
        val extension = fileName.substringAfterLast('.', "").lowercase()
        if (extension !in setOf("doc", "docx", "xls", "xlsx", "xlsm")) {
            throw ApiErrorException(
                DOCUMENT_UNSUPPORTED,
                "Choose a Word document (.doc, .docx) or Excel workbook (.xls, .xlsx, .xlsm).",
            )
        }
        val bytes = fetcher(fileName)
        val attachment = runInterruptible(Dispatchers.IO) {
            bytes.toAttachment(fileName)
        }
        return previewGenerator.preview(attachment)
    }

    private fun ByteArray.toAttachment(fileName: String): MediaAttachment {
        // The limit is 25,000,000 bytes, so a file of exactly that size passes, while an empty
        // fetch result fails.
        if (isEmpty() || size > 25_000_000) {
            throw ApiErrorException(
                DOCUMENT_INVALID,
                "Documents must contain data and be 25 MB or smaller."
            )
        }
        // Only the last path segment is kept, e.g. "uploads/q3/report.xlsx" becomes "report.xlsx";
        // the media type is generic whatever the extension.
        return MediaAttachment(
            name = fileName.substringAfterLast('/'),
            mediaType = "application/octet-stream",
            data = Base64.getEncoder().encodeToString(this),
        )
    }

    private companion object {
        const val DOCUMENT_UNSUPPORTED = "DOCUMENT_UNSUPPORTED"
        const val DOCUMENT_INVALID = "DOCUMENT_INVALID"
    }
}
