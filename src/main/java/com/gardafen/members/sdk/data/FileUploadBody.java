/*
 * OkHttp request body that streams a photo attachment to the network in chunks. After each chunk
 * it reports the running byte count to a listener. Content type and length come from the
 * PhotoFile.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import app.ui.AttachmentHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;

/**
 * Request body that writes a photo file and reports upload progress.
 */
public final class FileUploadBody extends RequestBody {
    private static final int BUFFER_SIZE = 1024;
    private final ProgressListener listener;
    private Context context;
    private PhotoFile photo;

    public FileUploadBody(Context context, PhotoFile photo, ProgressListener listener) {
        this.context = context;
        this.photo = photo;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(photo.getContentType(context));
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            // The stream is reopened on each call and totalRead starts at zero, so a repeated
            // write reports from the beginning again.
            source = Okio.source(AttachmentHelper.openAttachmentStream(context, photo));

            long totalRead = 0;
            while (true) {
                // Reads at most 1024 bytes straight into the sink's buffer. If each read fills its
                // chunk, a 2500-byte file reports 1024, then 2048, then 2500.
                long read = source.read(sink.buffer(), BUFFER_SIZE);
                if (read == -1) {
                    return;
                }
                totalRead += read;
                sink.flush();
                listener.transferred(totalRead);
            }
        } finally {
            // Runs on success and on failure; closeQuietly also accepts the null left when opening
            // the stream threw.
            Util.closeQuietly(source);
        }
    }

    @Override
    public long contentLength() {
        return photo.fileSize;
    }

    /**
     * Callback for receiving the number of bytes that have been uploaded
     */
    public interface ProgressListener {
        void transferred(long num);
    }
}
