/*
 * Turns workbook bytes into a preview holding a per-sheet grid of formatted cell strings and a
 * flat text rendering of the same grid. One character budget is shared by all cells of all sheets,
 * so once early sheets use it up, later cells come out empty. Any exception during parsing yields
 * a preview carrying only a note.
 */
package app.attachment

import com.c0x12c.client.response.DocumentPreview
import com.c0x12c.client.response.DocumentSheet

import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory

/**
 * Excel and macro-enabled workbooks parsed with Apache POI. Reads at most 20 sheets,
 * 200 rows and 40 columns per sheet, 2,000 characters per cell and 100,000 in total.
 */
class SpreadsheetPreview : DocumentParser {

    /**
     * Only the name's extension decides; mimeType is ignored.
     */
    override fun matches(name: String, mimeType: String): Boolean =
        name.substringAfterLast('.').lowercase() in setOf("xls", "xlsx", "xlsm")

    override fun parse(name: String, mimeType: String, data: ByteArray): DocumentPreview {
        return try {
            WorkbookFactory.create(data.inputStream()).use { workbook ->
                val formatter = DataFormatter()
                // Use the cached results of formula cells instead of evaluating them.
                formatter.setUseCachedValuesForFormulaCells(true)
                var remainingChars = 100_000
                var truncated = false
                val sheets = buildList {
                    workbook.take(20).forEach { sheet ->
                        var sheetTruncated = sheet.lastRowNum >= 200
                        // Gaps before the last row are kept: a null row yields an empty list, e.g.
                        // lastRowNum 9 gives 10 rows even if some are missing.
                        val rowCount = if (sheet.physicalNumberOfRows == 0) 0 else
                            (sheet.lastRowNum + 1).coerceAtMost(200)
                        val rows = (0 until rowCount).map { r ->
                            val row = sheet.getRow(r)
                            // lastCellNum is one past the last cell index and negative when the
                            // row has no cells; a missing row gives zero columns.
                            val rawColumnCount = row?.lastCellNum?.toInt()?.coerceAtLeast(0) ?: 0
                            if (rawColumnCount > 40) sheetTruncated = true
                            val columnCount = rawColumnCount.coerceAtMost(40)
                            (0 until columnCount).map { c ->
                                val raw = formatter.formatCellValue(row?.getCell(c))
                                // Each cell gets min(2,000, remaining budget) characters, e.g.
                                // with 500 left a 1,200-character cell yields 500 and leaves 0, so
                                // every later non-empty cell is flagged and returned empty.
                                val offered = raw.take(2000.coerceAtMost(remainingChars))
                                remainingChars -= offered.length
                                if (offered.length < raw.length) {
                                    truncated = true
                                    sheetTruncated = true
                                }
                                offered
                            }
                        }
                        add(DocumentSheet(sheet.sheetName, rows, sheetTruncated))
                    }
                }
                // Sheet headers, tabs and newlines add to the cell text, so this can exceed
                // 100,000 even within the cell budget.
                val text = sheets.joinToString("\n\n") { sheet ->
                    "Sheet: ${sheet.name}\n" + sheet.rows.joinToString("\n") { it.joinToString("\t") }
                }
                truncated = truncated ||
                    text.length > 100_000 ||
                    workbook.numberOfSheets > 20 ||
                    sheets.any { it.truncated }
                DocumentPreview(
                    mimeType = mimeType,
                    text = text.take(100_000),
                    sheets = sheets,
                    truncated = truncated,
                )
            }
        } catch (e: Exception) {
            // Encrypted or damaged files land here; the result has no text or sheets.
            DocumentPreview(
                mimeType = mimeType,
                note = "This spreadsheet could not be previewed. It may be encrypted or damaged; the original is available to download.",
            )
        }
    }
}
