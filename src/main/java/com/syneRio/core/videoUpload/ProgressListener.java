package com.syneRio.core.videoUpload;

/**
 * Told while a file is being uploaded: the bytes written so far, the whole length of the request
 * body, and whether all of it has been written.
 */
public interface ProgressListener {
    void onProgress(long bytesWritten, long contentLength, boolean done);
}
