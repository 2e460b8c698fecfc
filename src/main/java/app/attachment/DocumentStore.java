package app.attachment;

import com.c0x12c.client.request.MediaAttachment;
import com.c0x12c.document.StoredDocument;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Port for storing and deleting documents.
 */
public interface DocumentStore {
    
    /**
     * Upload documents.
     */
    Object uploadDocuments(String conversationId,
                           List<MediaAttachment> attachments,
                           Continuation<? super List<StoredDocument>> continuation);
    
    /**
     * Delete the documents uploaded for a conversation.
     */
    Object deleteDocument(String conversationId,
                          Continuation<? super Unit> continuation);
}
