/*
 * A Tika extractor that declines every embedded document, so only the outer document's text is
 * extracted and embedded streams are left unread.
 */
package app.attachment

import java.io.InputStream
import org.apache.tika.extractor.EmbeddedDocumentExtractor
import org.apache.tika.metadata.Metadata
import org.xml.sax.ContentHandler

object SkipEmbeddedExtractor : EmbeddedDocumentExtractor {
  override fun shouldParseEmbedded(metadata: Metadata): Boolean = false

  override fun parseEmbedded(
    stream: InputStream,
    handler: ContentHandler,
    metadata: Metadata,
    outputHtml: Boolean,
  ) = Unit
}
