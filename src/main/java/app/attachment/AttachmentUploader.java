package app.attachment;

import com.c0x12c.client.request.MediaAttachment;

import kotlin.coroutines.Continuation;

/**
 * Port for uploading attachments to storage.
 */
public interface AttachmentUploader {
    
    /**
     * Upload attachment to storage and return the resulting string.
     */
    Object uploadAttachment(MediaAttachment attachment,
                            Continuation<? super String> continuation);
}
