/*
 * Reads the header of a WAV file from a content Uri into an AudioDecoder. It opens a stream
 * through the ContentResolver, fills info.buffer, checks the RIFF tag, reads the format fields at
 * fixed little-endian offsets, and then walks the chunks after the format chunk to find "data".
 * Values go both into the AudioDecoder and into WavHeader's static fields, which each call
 * overwrites. The outcome is stored in info.status and returned as its name, with the exception
 * message added for read failures.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class WavReader {
    private static final String TAG = "WavReader";

    static class WavHeader {
        static int dataSize;
        static int subchunk1Size;
        static short audioFormat;
        static short numChannels;
        static int byteRate;
        static int sampleRate;
        static short bitsPerSample;
        static String dataChunkId;}

    static String readFile(Context context, Uri audioSourceUri, AudioDecoder info) {
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(audioSourceUri);
        } catch (SecurityException s) {
            Log.e(TAG, s.getMessage());
            return setStatus(info, AudioDecoder.DecodeResult.PermissionDenied);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return setStatus(info, AudioDecoder.DecodeResult.NotFound);
        }
        try {
            // A null stream fails here with a NullPointerException and is reported as BadFormat
            // below.
            info.index = inputStream.available();
            // Anything short of a full buffer counts as BadFormat.
            int bytesRead = readFully(inputStream, info.buffer);
            // An empty stream makes readFully return -1, which also lands here.
            if (bytesRead < info.buffer.length)
                return setStatus(info, AudioDecoder.DecodeResult.BadFormat);
            info.endOfStream = false;

            // Determine format from the read vector--------------------------------------------------
            String riff = new String(info.buffer, WavChunk.ChunkID.offset,4, Charset.defaultCharset());
            // Only the RIFF tag is checked here, not the Format field.
            if (!(riff.contains("RIFF")))
                return setStatus(info, AudioDecoder.DecodeResult.FormatUnsupported);

            // Build header parameters ----------------------------------------------------------------
            info.endOfStream = true;
            // The offset where the data body starts, or 0 when no data chunk fits in the buffer.
            info.offset = readWavHeader(info);
            // extensible format tag read as a signed short is treated as PCM
            if (info.audioFormat == -2)
                info.audioFormat = 1;
            // only PCM (1) and IEEE float (3) are accepted
            if (info.offset == 0 || !(info.audioFormat == 1 ||
                    info.audioFormat == 3) || info.bitsPerSample > 32)
                return setStatus(info, AudioDecoder.DecodeResult.FormatUnsupported);
            // Duration is data bytes divided by bytes per second, e.g. 1764000 / 176400 = 10.0 s.
            // Floating division means a zero byteRate yields Infinity or NaN, not an exception.
            info.position = WavHeader.dataSize;
            info.durationSeconds = (double) info.position / WavHeader.byteRate;
        } catch (IOException | NullPointerException e) {
            return setStatus(info, AudioDecoder.DecodeResult.BadFormat) + ": " + e.getMessage();
        } finally {
            try {
                // Runs on every path, including early returns; a null stream's
                // NullPointerException is swallowed.
                inputStream.close();
            } catch (IOException | NullPointerException e) {
            }
        }
        return setStatus(info, AudioDecoder.DecodeResult.OK);
    }
    /**
     * Reads until the buffer is full or the stream ends, since a stream may give less than asked
     * before its end. Returns the bytes read, or -1 when the stream had already ended.
     */
    static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
        // For example, a 4096-byte buffer filled 1000 bytes and then 3096 bytes returns 4096. The
        // loop stops on any read of 0 or -1.
        int read = inputStream.read(buffer, 0, buffer.length);
        for (int more; read > 0 && read < buffer.length
                && (more = inputStream.read(buffer, read, buffer.length - read)) > 0; )
            read += more;
        return read;
    }
    /**
     * Each offset is the previous one plus that field's width, giving the canonical header
     * positions: AudioFormat 20, SampleRate 24, BitsPerSample 34, Subchunk2ID 36, Subchunk2Size
     * 40.
     */
    enum WavChunk {
        ChunkID (0),
        ChunkSize (ChunkID.offset + 4),
        Format (ChunkSize.offset + 4),
        Subchunk1ID (Format.offset + 4),
        Subchunk1Size (Subchunk1ID.offset + 4),
        AudioFormat (Subchunk1Size.offset + 4),
        NumChannels (AudioFormat.offset + 2),
        SampleRate (NumChannels.offset + 2),
        ByteRate (SampleRate.offset + 4),
        BlockAlign (ByteRate.offset + 4),
        BitsPerSample (BlockAlign.offset + 2),
        Subchunk2ID (BitsPerSample.offset + 2),
        Subchunk2Size (Subchunk2ID.offset + 4);
        private final int offset;
        WavChunk(int offset) {this.offset = offset;} }
    /**
     * Records the result on info and returns its enum name as the status text.
     */
    private static String setStatus(AudioDecoder info, AudioDecoder.DecodeResult result) {
        info.status = result;
        return info.status.name();
    }
    /**
     * WAV stores numbers little-endian, so each field is wrapped at its fixed offset in that
     * order.
     */
    private static int readWavHeader(AudioDecoder info) {
        ByteBuffer bb = ByteBuffer.wrap(info.buffer, WavChunk.Subchunk1Size.offset, 4).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.subchunk1Size = bb.getInt();
        bb = ByteBuffer.wrap(info.buffer, WavChunk.AudioFormat.offset, 2).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.audioFormat = bb.getShort();
        info.audioFormat = WavHeader.audioFormat;
        bb = ByteBuffer.wrap(info.buffer, WavChunk.NumChannels.offset, 2).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.numChannels = bb.getShort();
        info.channels = WavHeader.numChannels;
        bb = ByteBuffer.wrap(info.buffer, WavChunk.BitsPerSample.offset, 2).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.bitsPerSample = bb.getShort();
        info.bitsPerSample = WavHeader.bitsPerSample;
        bb = ByteBuffer.wrap(info.buffer, WavChunk.ByteRate.offset, 4).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.byteRate = bb.getInt();
        bb = ByteBuffer.wrap(info.buffer, WavChunk.SampleRate.offset, 4).order(ByteOrder.LITTLE_ENDIAN);
        WavHeader.sampleRate = bb.getInt();
        info.sampleRate = WavHeader.sampleRate;

        // Find data chunk ---------------------------------------------------------------------
        long i = 20L + WavHeader.subchunk1Size;
        // The bound keeps each chunk's 8-byte id and size inside the buffer; a data chunk lying
        // beyond it gives 0.
        while (i >= 0 && i <= info.buffer.length - 8) {
            int pos = (int) i;
            WavHeader.dataChunkId = new String(info.buffer, pos, 4, Charset.defaultCharset());
            bb = ByteBuffer.wrap(info.buffer, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN);
            WavHeader.dataSize = bb.getInt();
            // The match ignores case. The body starts 8 bytes after the id, e.g. 44 for a 36, and
            // WavHeader.dataSize then holds that chunk's size for readFile.
            if (WavHeader.dataChunkId.equalsIgnoreCase("data")) {
                return pos + 8;
            }
            // Skips body, its pad byte when the size is odd, and header. The size is widened to long
            // and made non-negative, so the walk only moves forward.
            i += StrictMath.abs((long) WavHeader.dataSize) + (WavHeader.dataSize & 1) + 8;
        }
        return 0;
    }
}
