/*
 * VideoCompressTask does the work on an AsyncTask background thread and reports start, progress
 * and the result through CompressListener on the main thread. transcode picks the first video and
 * audio tracks. Video samples go through the decoder, whose output buffers render onto the
 * encoder's input surface, and the encoded frames are drained into the muxer. The muxer starts
 * when the encoder reports its output format, and audio samples are copied afterwards. Any failure
 * deletes the destination file.
 */
package com.syneRio.core.videoUpload.videocompressor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video as H.264 at a lower bit rate with Android's MediaExtractor, MediaCodec and
 * MediaMuxer: the decoder draws each frame onto the encoder's input surface, the audio track is
 * copied as it is, and the result is written as MP4.
 */
public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        /** Share of the video done, 0 to 100. */
        void onProgress(float percent);
    }

    /**
     * Runs with execute(source, destination). The int setting is the percentage of the source's
     * bit rate that the new video gets (within what the encoder supports).
     */
    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
        /**
         * Each dequeue waits at most 10 ms, so a stage with nothing ready does not stall the
         * others in the loop.
         */
        private static final long TIMEOUT_US = 10000;

        private final CompressListener listener;
        /**
         * Percent of the source bit rate; 100 keeps the source rate before clamping.
         */
        private final int percent;

        public VideoCompressTask(CompressListener listener, int percent) {
            this.listener = listener;
            this.percent = percent;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            try {
                // paths[0] is the source and paths[1] the destination; a false result or an
                // exception deletes the partial output.
                if (transcode(paths[0], paths[1])) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            new File(paths[1]).delete();
            return false;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            listener.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) listener.onSuccess();
            else listener.onFail();
        }

        private boolean transcode(String source, String destination) throws Exception {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec decoder = null;
            MediaCodec encoder = null;
            MediaMuxer muxer = null;
            // True once the muxer has started; it decides both the result and whether the muxer is
            // stopped.
            boolean muxing = false;
            try {
                extractor.setDataSource(source);
                int videoTrack = -1;
                int audioTrack = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;
                    if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                    if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
                }
                if (videoTrack < 0) return false;
                MediaFormat input = extractor.getTrackFormat(videoTrack);
                // 0 when unknown; progress is then not published, and the bit rate falls to the
                // encoder's minimum.
                long durationUs = input.containsKey(MediaFormat.KEY_DURATION) ? input.getLong(MediaFormat.KEY_DURATION) : 0;

                MediaFormat output = MediaFormat.createVideoFormat(OUTPUT_MIME,
                        input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
                encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
                // The surface color format makes the encoder take frames from createInputSurface
                // instead of from input buffers.
                output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                output.setInteger(MediaFormat.KEY_BIT_RATE, bitRate(source, durationUs, encoder));
                output.setInteger(MediaFormat.KEY_FRAME_RATE, input.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? input.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                output.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The surface can only be made after configure and before start, and the decoder
                // must be configured with it, hence this order.
                Surface surface = encoder.createInputSurface();
                encoder.start();
                decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
                decoder.configure(input, surface, null, 0);
                decoder.start();

                muxer = new MediaMuxer(destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Copies the rotation so the output plays in the same orientation as the source.
                if (input.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(input.getInteger(MediaFormat.KEY_ROTATION));
                }
                // Only the video track is selected here; audio is read later by copyTrack.
                extractor.selectTrack(videoTrack);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int muxerVideo = -1;
                int muxerAudio = -1;
                boolean inputDone = false;
                boolean decoderDone = false;
                boolean encoderDone = false;
                while (!encoderDone) {
                    if (!inputDone) {
                        int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                            // A negative size means the track has no more samples, so end of
                            // stream is queued.
                            if (size < 0) {
                                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    if (!decoderDone) {
                        int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                        if (index >= 0) {
                            // Releasing with render true draws the frame onto the encoder's
                            // surface; empty buffers are dropped.
                            decoder.releaseOutputBuffer(index, info.size > 0);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // Surface input carries no buffer flags, so end of stream must be
                                // signalled to the encoder this way.
                                encoder.signalEndOfInputStream();
                                decoderDone = true;
                            } else if (durationUs > 0) {
                                // For example, a frame at 5,000,000 µs of a 20,000,000 µs video
                                // publishes 25.
                                publishProgress(Math.min(100f, info.presentationTimeUs * 100f / durationUs));
                            }
                        }
                    }
                    int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    // Every muxer track must be added before start, so the audio track is added
                    // here too.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        muxerVideo = muxer.addTrack(encoder.getOutputFormat());
                        if (audioTrack >= 0) muxerAudio = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                        muxer.start();
                        muxing = true;
                    } else if (index >= 0) {
                        // Codec config data is already in the output format given to the muxer, so
                        // it is not written as a sample.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            muxer.writeSampleData(muxerVideo, encoder.getOutputBuffer(index), info);
                        }
                        encoder.releaseOutputBuffer(index, false);
                        encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
                if (muxerAudio >= 0) {
                    // Audio samples are written after all video samples and before muxer.stop in
                    // the finally block.
                    copyTrack(extractor, videoTrack, audioTrack, muxer, muxerAudio);
                }
                return muxing;
            } finally {
                extractor.release();
                if (decoder != null) decoder.release();
                if (encoder != null) encoder.release();
                if (muxer != null) {
                    // stop is only valid on a started muxer, so it is skipped when no output
                    // format arrived.
                    if (muxing) muxer.stop();
                    muxer.release();
                }
            }
        }

        /** Bit rate of the source from its size and length, scaled by the setting. */
        private int bitRate(String source, long durationUs, MediaCodec encoder) {
            // Size in bits over seconds, with the whole file counted, audio included. A
            // 10,000,000-byte file lasting 20,000,000 µs gives 80,000,000 × 1,000,000 / 20,000,000
            // = 4,000,000 bps; at 50 percent that asks for 2,000,000, which is then clamped to the
            // encoder's range.
            long sourceRate = durationUs > 0 ? new File(source).length() * 8 * 1000000 / durationUs : 0;
            return encoder.getCodecInfo().getCapabilitiesForType(OUTPUT_MIME).getVideoCapabilities()
                    .getBitrateRange().clamp((int) Math.min(Integer.MAX_VALUE, sourceRate * percent / 100));
        }

        /** Copies the samples of a track into the muxer unchanged. */
        private void copyTrack(MediaExtractor extractor, int previous, int track, MediaMuxer muxer, int muxerTrack) {
            // The extractor sits at the end of the video track, so it switches tracks and seeks
            // back to the start.
            extractor.unselectTrack(previous);
            extractor.selectTrack(track);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            MediaFormat format = extractor.getTrackFormat(track);
            // Sized from the track's maximum sample size when known, else 1 MB.
            ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
                // Sync samples become key frames for the muxer, and each sample starts at offset 0
                // of the buffer.
                info.set(0, size, extractor.getSampleTime(),
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(muxerTrack, buffer, info);
            }
        }
    }
}
