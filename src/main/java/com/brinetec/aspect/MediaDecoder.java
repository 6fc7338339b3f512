/*
 * Runs a MediaCodec in asynchronous callback mode. setFlushing starts the decoder with the
 * callback below, then blocks and polls every 500 ms until the shared running flag goes false, and
 * then calls super.stop(). The input callback copies extractor samples into codec input buffers
 * and counts their bytes in fromTrack. The output callback copies each decoded buffer into a byte
 * array, writes it to sink and counts it in toTrack. Either callback clears running on end of
 * stream or on error, which ends the wait; a callback that arrives while running is false stops
 * the codec and releases the extractor.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public class MediaDecoder extends MediaCodecSource {

    private boolean endOfStream;
    MediaDecoder(Context context, Uri inputUri, AudioDecoder info) {
        super(context, inputUri, info);
    }

    @Override
    @SneakyThrows
    public void setFlushing(boolean flush) {
        running = false;
        if (!startDecoder(callback)) {
            // The extractor, and a codec that was made, are released before the failure is thrown.
            extractor.release();
            if (codec != null) codec.release();
            throw new Exception("Cannot start Decoder");
        }
        // Set only after a successful start; the loop below ends only when a callback or another
        // caller clears it.
        running = true;
        while (running) {
            try {
                // An interrupt does not end the wait; only running going false does.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        // Runs once, after whichever path cleared running.
        super.stop();
    }

    private MediaCodec.Callback callback = new MediaCodec.Callback() {
        // Keeps the error text and clears running, which releases the wait loop in setFlushing.
        private void fail (Exception e) {
            message = e.toString();
            running = false;
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat fmt) {
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            fail(e);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (codec == null) return;
            if (!running) {
                codec.stop();
                extractor.release();
                return;
            }

            // running is checked again after fetching the buffer.
            final ByteBuffer buffer = codec.getOutputBuffer(index);
            if (!running)
                return;

            try {
                // Copies exactly info.size bytes from the buffer's position, e.g. size 4096 gives
                // a 4096-byte chunk.
                int chunkSize = info.size;
                byte[] chunk = new byte[chunkSize];
                buffer.get(chunk); // Read the buffer all at once
                buffer.clear();
                codec.releaseOutputBuffer(index, false);
                // Empty buffers, such as a bare end-of-stream buffer, are neither written nor
                // counted. toTrack counts chunks, while fromTrack counts bytes.
                if (chunk.length > 0) {
                    sink.write(chunk);
                    toTrack++;
                }
                // Tested after the write, so the data in the final buffer still reaches sink.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    running = false;
            }
            catch (OutOfMemoryError e) {running = false; message = "!";}
            catch (Exception e) {fail(e);}
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            if (codec == null) return;
            if (!running) {
                codec.stop();
                extractor.release();
                return;
            }
            try {
                ByteBuffer buffer = codec.getInputBuffer(index);
                // Once the end has been signalled, later input buffers go back empty with no
                // flags, so the flag is sent only once.
                if (endOfStream) {codec.queueInputBuffer(index, 0, 0, 0, 0);return;}
                int inputLength = extractor.readSampleData(buffer, 0);
                // A negative length means the extractor has no more samples.
                if (inputLength < 0) {
                    endOfStream = true;
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                else {fromTrack += inputLength;
                    // The sample time is read before advance(), which moves the extractor on to
                    // the next sample.
                    codec.queueInputBuffer(index, 0, inputLength, extractor.getSampleTime(), 0);
                    extractor.advance();}
            }
            catch (Exception e) {fail(e);}
        }


    }; // callback



}
