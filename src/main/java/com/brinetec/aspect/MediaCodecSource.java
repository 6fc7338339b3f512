/*
 * Decodes a source that AudioDecoder.prepare() has already probed: it reopens the source, selects
 * the track prepare() chose and creates a MediaCodec from its outputMime. startDecoder() opens the
 * extractor, optionally attaches an asynchronous callback, configures and starts the codec and
 * sets running. stop() clears running, waits, then releases the codec, the extractor and the sink.
 * running is volatile, so other threads see the value that stop() writes.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

class MediaCodecSource {
	static final String TAG = "MediaCodecSource";

	Context context;
	Uri uri;
	String sourcePath = "";
	String message;

	MediaCodec codec;
	MediaExtractor extractor;
	QueueOutputStream sink;
	volatile boolean running;
	private MediaFormat inputFormat;
	private MediaFormat outputFormat;
	int fromTrack = 0;
	int toTrack = 0;
	AudioDecoder decoder;

	/**
	 * Uses the decoder's path, which holds whatever reset() stored.
	 */
	MediaCodecSource(Context ctx, Uri uri, AudioDecoder decoder) {
		this(ctx, uri, decoder.path, decoder);
	}

	MediaCodecSource(Context ctx, Uri uri, String path, AudioDecoder decoder) {
		this.context = ctx;
		this.uri = uri;
		this.sourcePath = path;
		this.decoder = decoder;
		this.message = "";
	}

	/**
	 * Creates a new extractor on each call and tries the path before the Uri; exceptions are
	 * swallowed, so a failure shows only as false.
	 */
	private boolean openExtractor(Context ctx, Uri uri, String path) {
		boolean success = false;
		extractor = new MediaExtractor();
		if (!path.isEmpty()) {
			try {
				extractor.setDataSource(path);
				success = true;
			} catch (Exception e) {
			}
		}
		if (!success) {
			try {
				extractor.setDataSource(ctx, uri, null);
				success = true;
			} catch (Exception e) {
			}
		}
		return success;
	}

	void stop() {
		// running is cleared 200 ms before the codec is released. Exceptions are ignored, so a
		// repeated call ends quietly; a codec that can't stop after an error is still released.
		running = false;
		try {
			Thread.sleep(200);
			if (codec != null) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
				}
				codec.release();
				// The extractor is released only when a codec exists.
				extractor.release();
			}
			if (sink != null) {
				sink.flush();
				sink.close();
			}
		} catch (Exception e) {
		}
	}

	void setOutput(QueueOutputStream sink) throws IOException {
		this.sink = sink;
		boolean nullSink = sink.getClass().getName().contains("Null");
		setFlushing(nullSink);
		if (this.sink != null) {
			this.sink.flush();
			this.sink.close();
		}
	}

	void setFlushing(boolean flushingState){
		throw null;
	}

	boolean startDecoder(final MediaCodec.Callback listener) {
		// Returns false without creating a codec when neither source opens.
		boolean result = openExtractor(context, uri, sourcePath);
		if (result) {
			try {
				// trackIndex and outputMime must come from a prepare() that chose a track. Only
				// IOException is caught here, so other exceptions from the extractor or codec
				// reach the caller.
				inputFormat = extractor.getTrackFormat(decoder.trackIndex);
				extractor.selectTrack(decoder.trackIndex);
				codec = MediaCodec.createDecoderByType(decoder.outputMime);
				// The callback is attached before configure(), as MediaCodec requires for
				// asynchronous mode.
				if (listener != null) codec.setCallback(listener);
				codec.configure(inputFormat, null, null, 0);
				outputFormat = codec.getOutputFormat();
				result = (outputFormat != null);
				if (result) {
					// running is set before start(), so a callback fired as soon as the codec
					// starts already sees it true.
					running = true;
					codec.start();
				} else {
					Log.e(TAG, context.getString(R.string.cannot_create_decoder));
				}
			} catch (IOException e) {
				Log.e(TAG, context.getString(R.string.start_decoder_error) + e.getMessage());
				result = false;
			}
		}
		return result;
	}
}
