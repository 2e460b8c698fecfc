package app.attachment;

import com.c0x12c.client.request.MediaAttachment;
import com.c0x12c.client.response.DocumentPreview;

import kotlin.coroutines.Continuation;

/**
 * Port for retrieving document previews.
 */
public interface PreviewProvider {
    
    /**
     * Get preview for document.
     */
    Object preview(MediaAttachment attachment,
                   Continuation<? super DocumentPreview> continuation);
}
