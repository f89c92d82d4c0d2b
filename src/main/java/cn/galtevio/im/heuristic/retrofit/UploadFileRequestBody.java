/*
 * Sends a file as a request body with the multipart/form-data media type and reports the written
 * byte count to a ProgressListener. writeTo wraps the outgoing sink in a counting forwarding sink
 * and lets the inner file body write through it.
 */
package cn.galtevio.im.heuristic.retrofit;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A file part for upload.do that reports the bytes written so far to a ProgressListener while the
 * request is sent.
 */
public class UploadFileRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final ProgressListener progressListener;

    public UploadFileRequestBody(File file, ProgressListener progressListener) {
        this.requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            // The count starts at zero on each writeTo call, so a request written again reports
            // from zero.
            long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // Done is true only when the written count equals the file length, for example
                // 4096 of 4096 bytes.
                progressListener.onProgress(bytesWritten, contentLength(), bytesWritten == contentLength());
            }
        });
        requestBody.writeTo(bufferedSink);
        // The flush pushes the last buffered bytes through the counting sink; without it the tail
        // would not reach the real sink and the last progress call would not happen.
        bufferedSink.flush();
    }
}
