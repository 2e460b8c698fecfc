/*
 * Builds a preview service in which the service and the AI reader's content builder share a single
 * DocumentPreviewer and its parser list.
 */
package app.attachment

object AttachmentServiceFactory {
  fun create(chatService: ChatService, requestContext: RequestContext): PreviewGenerator {
    val previewer = DocumentPreviewer()
    return DocumentPreviewService(
      previewer = previewer,
      reader = AiDocumentReader(
        chatService = chatService,
        contentBuilder = AttachmentContentBuilder(previewer),
      ),
      tasks = requestContext,
    )
  }
}
