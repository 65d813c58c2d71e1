/*
 * Wraps another OkHttp request body so that writing it reports progress: content type and length
 * come from the wrapped body, and writeTo routes its bytes through a counting sink that calls the
 * listener after each chunk reaches the real sink.
 */
package com.norbetro.ydbleapi.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装上传的请求体，写出时报告已发送字节数
 */
public class FileRequestBody extends RequestBody {

    public interface LoadingListener {
        void onProgress(long currentLength, long contentLength);
    }

    private final RequestBody mBody;
    private final LoadingListener mListener;

    public FileRequestBody(RequestBody body, LoadingListener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once up front; if the wrapped body reports -1 for an unknown length,
        // the listener gets -1 as the total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count grows only after the delegate write returns, so a write that throws is
                // not counted.
                super.write(source, byteCount);
                written += byteCount;
                mListener.onProgress(written, total);
            }
        });
        mBody.writeTo(counting);
        // The flush pushes bytes still held in the counting buffer to the sink, which also fires
        // the last progress calls.
        counting.flush();
    }
}
