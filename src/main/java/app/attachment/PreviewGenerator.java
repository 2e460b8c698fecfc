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
    Object generatePreview(MediaAttachment attachment,
                           Continuation<? super DocumentPreview> continuation);
    
    
    /**
     * Generate thumbnail for attachment.
     */
    Object generateThumbnail(MediaAttachment attachment,
                             Continuation<? super DocumentPreview> continuation);
}
