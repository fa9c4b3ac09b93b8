/*
 * Builds a multipart body with the file as part "file", wraps it in CountingRequestBody and runs
 * the call synchronously on a shared HandlerThread. Calls queue on that one thread, so uploads run
 * one after another. The response is closed once callback.onResponse returns.
 */
package com.syneRio.core.videoUpload;

import android.os.Handler;
import android.os.HandlerThread;

import com.syneRio.core.http.OkHttpWXHttpAdapter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads a file as the "file" part of a multipart form, telling a ProgressListener how much of
 * the body has been written. The call and its callback run on a thread with a Looper of its own,
 * so that the callback can show a toast.
 */
public class HttpUtil {

    /**
     * Shares one client instance with OkHttpWXHttpAdapter.
     */
    private static final OkHttpClient client = OkHttpWXHttpAdapter.CLIENT;
    private static Handler handler;

    public static void postFile(String url, ProgressListener listener, Callback callback, File file) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder().url(url).post(new CountingRequestBody(body, listener)).build();
        final Call call = client.newCall(request);
        handler().post(() -> {
            Response response;
            try {
                // Blocks the handler thread until the whole body is sent and the response headers
                // arrive.
                response = call.execute();
            } catch (IOException e) {
                callback.onFailure(call, e);
                return;
            }
            // try-with-resources closes the response after onResponse, so the callback must read
            // the body before returning; an IOException it throws is only printed.
            try (Response closing = response) {
                callback.onResponse(call, closing);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls start only one thread; a new thread replaces one
     * that is no longer alive.
     */
    private static synchronized Handler handler() {
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("video-upload");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** Wraps a request body and counts the bytes that pass into the connection. */
    private static class CountingRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressListener listener;

        CountingRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                // A new sink is made for each writeTo call, so a retried write counts from zero
                // again.
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // done turns true on the write that reaches the total. For example, 10000
                    // bytes passed as 8192 then 1808 report (8192, 10000, false) and then (10000,
                    // 10000, true).
                    listener.onProgress(written, total, written == total);
                }
            });
            delegate.writeTo(counting);
            // Without the flush, the last buffered bytes would not reach the connection and the
            // final progress call would not be made.
            counting.flush();
        }
    }
}
