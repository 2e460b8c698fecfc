/*
 * Runs attachment previewing and reading as tasks opened on the request context, so each shows up
 * as its own activity. Both methods begin a task and do the work. On success they complete the
 * task; on cancellation they cancel it; on any other exception they fail it with a described
 * message. They rethrow in both error cases.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.client.response.DocumentPreview
import com.c0x12c.notification.Work
import java.util.concurrent.CancellationException

/** Reports file understanding as its own observable activity. */
class DocumentPreviewService(
    private val previewer: PreviewProvider,
    private val reader: AttachmentReader,
    private val tasks: RequestContext
) : PreviewGenerator {

    override suspend fun preview(attachment: MediaAttachment): DocumentPreview {
        val task = tasks.begin(Work("document-preview", "Preview ${attachment.name}"))
        // Cancellation is caught before the general handler because it is itself an Exception; in
        // the other order a cancelled preview would be marked failed.
        return try {
            previewer.preview(attachment).also { task.complete("Previewed ${attachment.name}") }
        } catch (exception: CancellationException) {
            task.cancel()
            throw exception
        } catch (failure: Exception) {
            task.fail(ErrorMessages.describe(failure, "The file could not be previewed."))
            throw failure
        }
    }

    override suspend fun read(attachment: MediaAttachment): DocumentPreview {
        val task = tasks.begin(Work("document-parse", "Read ${attachment.name}"))
        return try {
            // If the preview fails, the exception leaves here and the reader is never called.
            val preview = previewer.preview(attachment)
            val text = reader.readAttachment(attachment)
            preview.copy(extractedText = text).also { task.complete("Read ${attachment.name}") }
        } catch (exception: CancellationException) {
            task.cancel()
            throw exception
        } catch (failure: Exception) {
            task.fail(ErrorMessages.describe(failure, "The file could not be read."))
            throw failure
        }
    }
}
