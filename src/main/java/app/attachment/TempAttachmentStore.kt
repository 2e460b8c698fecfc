/*
 * Writes decoded attachments as files under a per-session directory and deletes that whole tree on
 * request. The base directory is the given root or, if none is given, a temp directory created on
 * first use and reused by this instance. Both operations validate the session id first and do
 * their blocking file work on the IO dispatcher.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.document.StoredDocument
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Comparator
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class TempAttachmentStore(
  private val rootDir: Path? = null,
) : DocumentStore {
  /**
   * Lazy, so no temp directory is created until a store or delete first needs it.
   */
  private val baseDir: Path by lazy {
    rootDir ?: Files.createTempDirectory("ems-attachments-")
  }

  override suspend fun uploadDocuments(id: String, attachments: List<MediaAttachment>): List<StoredDocument> = runInterruptible(context = Dispatchers.IO) {
    validateId(id = id)
    val problem: String? = MediaAttachment.problem(attachments = attachments)
    if (problem != null) {
      throw ApiErrorException(code = "DOCUMENT_INVALID", message = problem)
    }
    // An empty list returns only after validation, and before any directory is created.
    if (attachments.isEmpty()) {
      return@runInterruptible emptyList()
    }
    val dir: Path = Files.createDirectories(baseDir.resolve(id))
    attachments.map { attachment ->
      val safeName: String = attachment.name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(n = 140)
      // The UUID prefix keeps two files with the same name from overwriting each other.
      val path: Path = dir.resolve("${UUID.randomUUID()}-$safeName")
      Files.write(path, Base64.getDecoder().decode(attachment.data))
      // Keeps the attachment's original name; only the path uses the sanitized one.
      StoredDocument(name = attachment.name, mediaType = attachment.mediaType, path = path)
    }
  }

  override suspend fun deleteDocument(id: String) {
    runInterruptible(context = Dispatchers.IO) {
      deleteTree(sessionId = id)
    }
  }

  /** Rejects path-unfriendly session identifiers before they are used as temp directory names. */
  private fun validateId(id: String) {
    // Empty ids and ids containing '/' or '.' throw IllegalArgumentException here.
    require(Regex("[a-zA-Z0-9_-]+").matches(id))
  }

  private fun deleteTree(sessionId: String) {
    validateId(id = sessionId)
    val path: Path = baseDir.resolve(sessionId)
    // A session with no directory is a no-op.
    if (Files.exists(path)) {
      // Reverse order lists children before their parents, so each directory is already empty when
      // it is deleted.
      Files.walk(path).use { stream ->
        stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
      }
    }
  }
}
