package app.attachment;

import com.c0x12c.client.request.MediaAttachment;

import kotlin.coroutines.Continuation;

/**
 * Port for reading attachments.
 */
public interface AttachmentReader {
    
    /**
     * Read the attachment and return the resulting string.
     */
    Object readAttachment(MediaAttachment attachment,
                          Continuation<? super String> continuation);
}
