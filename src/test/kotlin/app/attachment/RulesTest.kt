/*
 * Checks the module's limits and refusals: spreadsheet and text truncation, images skipped by
 * parsers, bad attachments, how PDFs are sent to the AI, how a failed read is reported, which
 * documents the attacher accepts, and what the prompt builder and store refuse. Several cases call
 * the parts directly rather than going through AttachmentServiceFactory.
 */
package app.attachment

import com.c0x12c.client.request.MediaAttachment
import com.c0x12c.client.response.DocumentKind
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.TextContent
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RulesTest {
  /**
   * This is not a full PDF: only its leading bytes follow the PDF header.
   */
  private val pdf = attachment("scan.pdf", "%PDF-1.4 not really".toByteArray(), "application/pdf")

  @Test
  fun `spreadsheet preview marks rows, columns and long cells past its limits`() {
    val bytes = workbook {
      // There are 201 rows, r0 to r200, one more than the 200 kept, so this sheet is cut and
      // marked.
      createSheet("Rows").apply { (0..200).forEach { createRow(it).createCell(0).setCellValue("r$it") } }
      createSheet("Columns").createRow(0).apply { (0..40).forEach { createCell(it).setCellValue("c$it") } }
      // Exactly 200 rows of 40 cells is kept whole and not marked, so both limits include their
      // edge.
      createSheet("Fits").apply { (0 until 200).forEach { r -> createRow(r).apply { (0 until 40).forEach { createCell(it).setCellValue("x") } } } }
      // A single cell of 2,001 characters, one more than the 2,000 kept.
      createSheet("Long").createRow(0).createCell(0).setCellValue("y".repeat(2_001))
    }
    val preview = SpreadsheetPreview().parse("book.xlsx", "application/vnd.ms-excel", bytes)
    val (rows, columns, fits, long) = preview.sheets

    assertEquals(listOf(true, true, false, true), preview.sheets.map { it.truncated })
    assertEquals(200, rows.rows.size)
    assertEquals(40, columns.rows.single().size)
    assertEquals(200 * 40, fits.rows.sumOf { it.size })
    assertEquals(2_000, long.rows.single().single().length)
    assertTrue(preview.truncated)
  }

  @Test
  fun `unreadable workbook bytes give a note instead of a throw`() {
    val preview = SpreadsheetPreview().parse("book.xlsx", "application/x-tika-ooxml", "not a workbook".toByteArray())

    assertNotNull(preview.note)
    assertTrue(preview.sheets.isEmpty())
  }

  @Test
  fun `previewer cuts text past 100,000 characters, skips parsing images and refuses bad attachments`() = runBlocking {
    // 20,010 copies of "word " make 100,050 characters, which is 50 over the limit.
    val long = DocumentPreviewer().preview(attachment("long.txt", "word ".repeat(20_010).toByteArray()))
    assertEquals(100_000, long.text.length)
    assertTrue(long.truncated)

    // This parser accepts every file but fails if it is called, so the image preview passes only
    // when no parser runs.
    val never = object : DocumentParser {
      override fun matches(name: String, mimeType: String) = true
      override fun parse(name: String, mimeType: String, data: ByteArray) = error("an image was parsed")
    }
    val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    // The attachment's media type is the generic default, so image/png must come from the bytes or
    // the name.
    val image = DocumentPreviewer(listOf(never)).preview(attachment("dot.png", png))
    assertEquals("image/png", image.mimeType)
    assertEquals(DocumentKind.IMAGE, image.kind)

    // There is one case for each MediaAttachment.problem check: a blank name with valid data,
    // empty data, and text that is not Base64.
    for (bad in listOf(MediaAttachment(" ", "text/plain", "aGk="), MediaAttachment("a.txt", "text/plain", ""), MediaAttachment("a.txt", "text/plain", "%%%"))) {
      val error = assertThrows<ApiErrorException> { runBlocking { DocumentPreviewer().preview(bad) } }
      assertEquals("DOCUMENT_INVALID", error.code)
    }
  }

  @Test
  fun `content builder sends a PDF as a file or as its preview, two entries an attachment`() = runBlocking {
    val builder = AttachmentContentBuilder(DocumentPreviewer())
    val notes = attachment("notes.txt", "hello".toByteArray(), "text/plain")

    // With previewPdfs false, each attachment gives two entries, a label text and then its
    // content, so the PDF goes as a PdfFileContent.
    val asFile = builder.buildContents(listOf(pdf, notes), previewPdfs = false)
    assertEquals(4, asFile.size)
    assertEquals("Attached file: scan.pdf", (asFile[0] as TextContent).text())
    assertTrue(asFile[1] is PdfFileContent)
    assertEquals("Attached file: notes.txt", (asFile[2] as TextContent).text())

    val asText = builder.buildContents(listOf(pdf), previewPdfs = true)
    // With previewPdfs true, the PDF's second entry is its text preview instead.
    assertTrue((asText[1] as TextContent).text().startsWith("Attachment: scan.pdf\n"))
  }

  @Test
  fun `a failed read fails its task with the described message and rethrows the original`() = runBlocking {
    val refused = ApiErrorException("AI_UNAVAILABLE", "The AI service is busy.")
    // There are two failures: an ApiErrorException keeps its own message, and any other exception
    // gets the fallback, which matches ErrorMessages.describe.
    for ((thrown, message) in listOf(refused to "The AI service is busy.", IllegalStateException("socket") to "The file could not be read.")) {
      val context = RequestContext()
      val services = AttachmentServiceFactory.create(RecordingChat { throw thrown }, context)

      val caught = assertThrows<Exception> { runBlocking { services.read(attachment("notes.txt", "hi".toByteArray())) } }

      assertSame(thrown, caught)
      assertEquals(RequestContext.State.FAILED, context.tasks.single().state)
      assertEquals(message, context.tasks.single().message)
    }
  }

  @Test
  fun `attacher refuses other extensions before fetching and empty documents after`() {
    val fetched = mutableListOf<String>()
    val attacher = DocumentAttacher(AttachmentServiceFactory.create(RecordingChat { "" }, RequestContext())) { name ->
      fetched += name
      ByteArray(0)
    }

    val unsupported = assertThrows<ApiErrorException> { runBlocking { attacher.attachDocument("notes.txt") } }
    assertEquals("DOCUMENT_UNSUPPORTED", unsupported.code)
    // Nothing was fetched, so the extension is checked before any bytes are read.
    assertTrue(fetched.isEmpty())

    val empty = assertThrows<ApiErrorException> { runBlocking { attacher.attachDocument("empty.docx") } }
    assertEquals("DOCUMENT_INVALID", empty.code)
  }

  @Test
  fun `prompt with only images is unchanged and an unsafe id is refused`(@TempDir root: Path) = runBlocking {
    val store = TempAttachmentStore(root)
    val prompt = AttachmentPromptBuilder(store).buildPrompt("chat-1", "Look.", listOf(attachment("a.png", byteArrayOf(1), "image/png")))

    assertEquals("Look.", prompt)
    // Nothing is written to the root when no attachment needs storing.
    assertFalse(Files.list(root).use { it.findFirst().isPresent })
    // An id that climbs out of the root with .. is refused by both upload and delete.
    assertThrows<IllegalArgumentException> { runBlocking { store.uploadDocuments("../chat", listOf(pdf)) } }
    assertThrows<IllegalArgumentException> { runBlocking { store.deleteDocument("../chat") } }
    // JUnit runs only methods that return void. Without this line, the runBlocking would return
    // the exception from assertThrows, and the test would not run.
    Unit
  }
}
