package app.attachment;

import com.c0x12c.client.request.MediaAttachment;
import com.c0x12c.client.response.DocumentPreview;

import kotlin.coroutines.Continuation;

/**
 * Port for generating document previews.
 */
public interface PreviewGenerator {
    
    /**
     * Generate preview for document.
     */
    Object preview(MediaAttachment attachment,
                   Continuation<? super DocumentPreview> continuation);
    
    
    /**
     * Read attachment through the AI, adding its text to the preview.
     */
    Object read(MediaAttachment attachment,
                Continuation<? super DocumentPreview> continuation);
}
