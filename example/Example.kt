/*
 * Runs each job of the attachment module once over the files named on the command line. Every file
 * is typed by Tika from its name alone and Base64-encoded, then previewed and read, fetched again
 * from disk through DocumentAttacher, and finally stored under a fresh temp folder to build one
 * prompt. A single RequestContext is shared by all the services, so the closing task list shows
 * every job that began, in the order each one started.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.client.response.DocumentPreview
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.apache.tika.Tika

/** Runs every job of the module on the files given, with the stand-in chat service. */
fun main(args: Array<String>) = runBlocking {
  val context = RequestContext()
  // AI_PROVIDER picks the provider that the chat service reports in its settings, and "api" is
  // used when it is unset.
  val services = AttachmentServiceFactory.create(StandInChatService(System.getenv("AI_PROVIDER") ?: "api"), context)
  val attachments = args.map { file ->
    MediaAttachment(Path.of(file).fileName.toString(), Tika().detect(file), Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(file))))
  }

  for (attachment in attachments) {
    println("== Preview and read ${attachment.name} (${attachment.mediaType})")
    attempt {
      printPreview(services.preview(attachment))
      println("-- read:\n${services.read(attachment).extractedText}")
    }
  }
  for (file in args) {
    println("== Attach $file")
    attempt { printPreview(DocumentAttacher(services) { path -> Files.readAllBytes(Path.of(path)) }.attachDocument(file)) }
  }

  val root = Files.createTempDirectory("example-attachments-")
  val store = TempAttachmentStore(root)
  println("== Prompt")
  attempt { println(AttachmentPromptBuilder(store).buildPrompt("example", "Summarise the attached files.", attachments)) }
  store.deleteDocument("example")
  println("== Folder ${root.resolve("example")} gone after delete: ${!Files.exists(root.resolve("example"))}")

  println("== Tasks")
  context.tasks.forEach { println("${it.work.kind} | ${it.work.title} | ${it.state} | ${it.message}") }
}

/**
 * Only ApiErrorException is caught, so any other failure ends the whole run.
 */
private inline fun attempt(step: () -> Unit) {
  try {
    step()
  } catch (error: ApiErrorException) {
    println("${error.code}: ${error.message}")
  }
}

private fun printPreview(preview: DocumentPreview) {
  println("mime type: ${preview.mimeType}, kind: ${preview.kind}, truncated: ${preview.truncated}, note: ${preview.note}")
  preview.sheets.forEach { println("sheet ${it.name}: ${it.rows.size} rows") }
  println(preview.text)
}
