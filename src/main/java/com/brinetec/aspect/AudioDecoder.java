/*
 * Probes an audio source and stores its format in fields that other classes read: channels, sample
 * rate, bit depth, sample format, duration, bitrate, output MIME type and the chosen track.
 * prepare() takes one of two routes chosen by useBass. The first opens a BASS stream, reads its
 * info and frees it again. The second uses a MediaExtractor and a MediaMetadataRetriever with a
 * configured MediaCodec, all released by releaseProbe() whatever the outcome. reset() sets the
 * path and the defaults before prepare(), and createWavHeader() later turns the probed sample
 * rate, bit depth and sample format into a 44-byte WAV header.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class AudioDecoder {
	private static final String TAG = "AudioDecoder";
	private MediaCodec decoder;
	BassStream bassStream;
	private MediaExtractor extractor;
	private MediaMetadataRetriever metadata;
	InputStream inputStream;
	MediaCodecSource mediaCodecSource;
	/**
	 * Empty means the last probe succeeded; prepare() tests it for emptiness to choose between OK
	 * and BadFormat.
	 */
	private String error;

	/**
	 * Stores the status and returns its enum name, so a successful prepare() returns the text OK
	 * rather than an error message.
	 */
	private String setStatus(DecodeResult status) {
		this.status = status;
		return this.status.name();
	}

	enum DecodeResult {
		OK,
		NotFound,
		PermissionDenied,
		BadFormat,
		FormatUnsupported,
		Undefined
	}

	/**
	 * WAV format code: 1 for integer, 3 for IEEE float
	 */
	int audioFormat;
	int index;
	int offset;
	int position;

	/**
	 * Path to the source file
	 */
	String path;
	String tag;

	/**
	 * Audio
	 */
	int channels, bitsPerSample;
	double durationSeconds, elapsedSeconds, seekPosition, gapSeconds;
	DecodeResult status;
	boolean endOfStream;
	/**
	 * Set when the chosen decoder is a Google one
	 */
	boolean isGoogleDecoder;
	/**
	 * Selects the BASS route in prepare() instead of MediaExtractor and MediaCodec.
	 */
	boolean useBass;
	byte[] buffer;
	/**
	 * Index of the track chosen by prepare(), or -1 when none was chosen; MediaCodecSource selects
	 * this track when it starts decoding.
	 */
	int trackIndex;
	private String mime;
	/**
	 * MIME type that MediaCodecSource creates its codec from; it stays empty when the probe
	 * stopped before configuring a decoder, and prepare() reports that as an error.
	 */
	String outputMime;
	int sampleRate;
	/**
	 * Bits per second; 0 means unknown.
	 */
	int bitrate;

	/**
	 * Starts with an empty path, so openSource() goes straight to the Uri.
	 */
	AudioDecoder(){
		reset("");
	}

	/**
	 * Tries the file path first and falls back to the Uri, opening the extractor and the metadata
	 * retriever from the same source. Exceptions become the error text, using a resource string
	 * when the exception has no message; error is cleared after the path attempt, so only the Uri
	 * attempt's outcome is left in it.
	 */
	private boolean openSource(Context ctx, Uri uri, String path) {
		boolean result = false;
		if (!path.isEmpty()) {
			try {
				extractor.setDataSource(path);
				metadata.setDataSource(path);
				result = true;
			} catch (Exception e) {
				error = e.getMessage() == null
					? ctx.getString(R.string.extractor_error)
					: e.getMessage();
			}
		}
		error = "";
		if (result == false) {
			try {
				extractor.setDataSource(ctx, uri, null);
				metadata.setDataSource(ctx, uri);
				result = true;
			} catch (Exception e) {
				error = e.getMessage() == null
					? ctx.getString(R.string.extractor_error)
					: e.getMessage();
			}
		}
		return result;
	}

	/**
	 * Probes the source and fills in the stream parameters.
	 *
	 * @param ctx context used for strings and content access
	 * @param uri source used when the path can't be opened
	 * @return the status name on success, otherwise the error message
	 */
	String prepare(Context ctx, Uri uri) {
		// The BASS route loads BASS, reads the stream's info and frees BASS again; bassStream ends
		// null, so decoding has to create its own stream.
		if (useBass) {
			if (bassStream != null) {
				bassStream.stop();
				BASS.BASS_StreamFree(bassStream.handle);
				bassStream.free();
			}
			bassStream = new BassStream(ctx, this);
			if (bassStream.initialize(true, true, true)) {
				channels = bassStream.channelInfo.chans;
				sampleRate = bassStream.channelInfo.freq;
				// A content type without the audio/ prefix gets it added, so a bare name X becomes
				// audio/X.
				outputMime = bassStream.contentType.contains("audio/") ? bassStream.contentType : "audio/" + bassStream.contentType;
				durationSeconds = bassStream.lengthSeconds;
				// The cast binds to the float before the multiplication, so a BASS bitrate of
				// 320.7 becomes 320 and then 320000.
				bitrate = (int) bassStream.bitrate.floatValue() * 1000;
				if (bassStream.flags != 0) {
					audioFormat = 3;
					bitsPerSample = 32;
				}
				error = "";
			} else {
				error = ctx.getString(R.string.BASS_cannot_decode);
			}
			bassStream.free();
			bassStream = null;
		} else {
			// A fresh extractor and retriever are made for every probe; releaseProbe() releases
			// and clears them on each path below.
			extractor = new MediaExtractor();
			metadata = new MediaMetadataRetriever();
			decoder = null;
			outputMime = "";
			isGoogleDecoder = false;
			trackIndex = -1;
			if (openSource(ctx, uri, path)) {
				try {
					int trackCount = extractor.getTrackCount();
					// only the first audio track is probed
					for (int trackIdx = 0; trackIdx < trackCount; ++trackIdx) {
						MediaFormat format = extractor.getTrackFormat(trackIdx);
						mime = format.getString(MediaFormat.KEY_MIME);
						// A track with no MIME type, or one not starting with the audio prefix
						// from the string resources, is skipped.
						if (mime != null && mime.startsWith(ctx.getString(R.string.audio))) {
							extractor.selectTrack(trackIdx);
							decoder = MediaCodec.createDecoderByType(mime);
							// ALAC handled by an MTK decoder on API levels above M records the
							// track and stops without configuring, so outputMime stays empty and
							// prepare() returns the tryBass message.
							if (mime.contains("alac")
								&& decoder.getName().toUpperCase(Locale.ENGLISH).contains("MTK.")
								&& Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
								trackIndex = trackIdx;
								break;
							}
							// Configuring comes first so that getOutputFormat() can report the
							// decoder's bit width and PCM encoding, which are read below.
							decoder.configure(format, null, null, 0);
							MediaFormat mediaFormatDecoder = decoder.getOutputFormat();
							String formatText = format.toString();
							// Defaults of 2 channels and 44100 Hz apply when the container format
							// omits these keys.
							if (formatText.contains("channel-count")) {
								channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
							} else {
								channels = 2;
							}
							if (formatText.contains(MediaFormat.KEY_SAMPLE_RATE)) {
								sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							} else {
								sampleRate = 44100;
							}
							bitsPerSample = 16;
							// Bit depth comes from the decoder's output format, not the container;
							// without bit-width it stays 16.
							if (mediaFormatDecoder.toString().contains("bit-width")) {
								bitsPerSample = mediaFormatDecoder.getInteger("bit-width");
							}
							// 32-bit FLAC from an MTK decoder ends the probe the same way as the
							// ALAC case, with outputMime left empty.
							if (bitsPerSample == 32
								&& mime.contains("flac")
								&& decoder.getName().toUpperCase(Locale.ENGLISH).contains("MTK.")) {
								trackIndex = trackIdx;
								break;
							}
							audioFormat = 1;
							if (mediaFormatDecoder.toString().contains("pcm-encoding")) {
								// Float output is read as 32-bit floats.
								if (mediaFormatDecoder.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_FLOAT) {
									bitsPerSample = 32;
									audioFormat = 3;
								} else if (mediaFormatDecoder.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_8BIT) {
									bitsPerSample = 8;
								}
							}
							// The container duration is in microseconds, so a durationUs of
							// 183500000 gives 183.5 s.
							durationSeconds = 0;
							if (formatText.contains("durationUs")) {
								durationSeconds = format.getLong("durationUs") / 1000000.0;
							}
							String tmpString;
							// The retriever reports milliseconds, so "183500" also gives 183.5 s.
							// A missing or non-numeric value sets an error, which makes prepare()
							// report BadFormat even though a track was found.
							if (durationSeconds == 0) {
								tmpString = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								if (tmpString != null && !tmpString.isEmpty() && Character.isDigit(tmpString.charAt(0))) {
									durationSeconds = Long.parseLong(tmpString) / 1000.0;
								} else {
									error = ctx.getString(R.string.cannot_retrieve_duration);
								}
							}
							bitrate = 0;
							// The retriever's bitrate is used only when its MIME type mentions
							// audio.
							tmpString = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
							if (tmpString != null && tmpString.contains("audio")) {
								tmpString = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
								if (tmpString != null && !tmpString.isEmpty() && Character.isDigit(tmpString.charAt(0))) {
									bitrate = Integer.parseInt(tmpString);
								}
							}
							// Falls back to the container format when the retriever gave no
							// bitrate; each key name must follow '{', ',' or ' ' so it matches
							// only at the start of a key in the format's text form.
							if (bitrate == 0) {
								// the key may be spelled "bit-rate" or "bitrate"
								if (formatText.contains("{bit-rate")
									|| formatText.contains(",bit-rate")
									|| formatText.contains(" bit-rate")) {
									bitrate = format.getInteger("bit-rate");
								} else if (formatText.contains("{" + MediaFormat.KEY_BIT_RATE)
									|| formatText.contains("," + MediaFormat.KEY_BIT_RATE)
									|| formatText.contains(" " + MediaFormat.KEY_BIT_RATE)) {
									bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
								}
							}
							outputMime = mime;
							// The decoder counts as a Google one when its lowercased name contains
							// the google_name string resource.
							if (decoder.getName().toLowerCase(Locale.ENGLISH).contains(ctx.getString(R.string.google_name))) {
								isGoogleDecoder = true;
							}
							trackIndex = trackIdx;
							break;
						}
					}
					// With tracks present but none chosen, the error is no_audio. With zero
					// tracks, or a track chosen while outputMime is still empty, it is tryBass.
					if (trackIndex == -1 && trackCount > 0) {
						error = ctx.getString(R.string.no_audio);
					} else if (outputMime == null || outputMime.isEmpty()) {
						error = ctx.getString(R.string.tryBass);
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException is reported as tryBass; other exceptions keep
					// their message, or the class name when there is none.
					error = ctx.getString(R.string.tryBass);
				} catch (Exception e) {
					error = e.getMessage();
					if (error == null) {
						error = e.getClass().getSimpleName();
					}
					Log.e(TAG, ctx.getString(R.string.mediacodec_error) + error);
				} finally {
					// Release runs in finally, so the probe's extractor, retriever and decoder are
					// freed on success and on every caught error.
					releaseProbe();
				}
			} else {
				// When neither source opens, the extractor's error is logged and then replaced by
				// tryBass.
				releaseProbe();
				if (error != null) {
					Log.e(TAG, "Extractor error: " + error);
				}
				error = ctx.getString(R.string.tryBass);
			}
		}
		// Success returns the status name OK; failure sets BadFormat and returns the error text
		// instead, so callers tell the two apart by the text.
		if (error.isEmpty()) {
			return setStatus(DecodeResult.OK);
		}
		status = DecodeResult.BadFormat;
		return error;
	}

	/**
	 * Releases the extractor, the retriever and any decoder that prepare() made to probe the source.
	 */
	private void releaseProbe() {
		// Assumes both the extractor and the retriever exist, as prepare() creates them just
		// before.
		extractor.release();
		extractor = null;
		try {
			// An IOException from releasing the retriever is ignored so the fields are still
			// cleared.
			metadata.release();
		} catch (IOException e) {
		}
		metadata = null;
		if (decoder != null) {
			decoder.release();
		}
		decoder = null;
	}

	/**
	 * Resets the state for the given file path
	 */
	void reset(String path) {
		// String.valueOf turns a null path into the text null, which openSource() would then try
		// as a file path.
		this.path = String.valueOf(path);

		position = 0;
		durationSeconds = 0.0;
		elapsedSeconds = 0.0;
		seekPosition = 0.0;
		gapSeconds = 0.0;
		offset = 0;

		audioFormat = 1;
		channels = 2;
		bitsPerSample = 16;
		sampleRate = 44100;
		bitrate = 0;
		trackIndex = -1;

		endOfStream = false;
		isGoogleDecoder = false;
		// Each reset allocates a new 2048-byte buffer.
		buffer = new byte[2048];
		tag = "";
		outputMime = "";
		error = "";
		mime = "";

		inputStream = null;
		mediaCodecSource = null;
		bassStream = null;

		status = DecodeResult.Undefined;
	}

	/**
	 * Create a mono WAV header
	 *
	 * @param totalAudioLen length of the audio data in bytes
	 * @return byte array
	 */
	byte[] createWavHeader(long totalAudioLen) {
		byte[] header = new byte[44];
		// Fields are little-endian. totalDataLen is the RIFF size, the file length minus the
		// 8-byte RIFF header, so a totalAudioLen of 1000 gives 1036, stored as 0x0C 0x04 0x00
		// 0x00.
		long totalDataLen = totalAudioLen + 44 - 8;
		// Byte rate for one channel: 44100 Hz at 16 bits gives 88200, stored in bytes 28 to 31 as
		// 0x88 0x58 0x01 0x00.
		long bitRate = sampleRate * bitsPerSample / 8;
		// RIFF
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		// WAVE
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = (byte) audioFormat; // =1 for integer, =3 for ieee format
		header[21] = 0;
		// The channel count is written as 1 whatever channels holds.
		header[22] = (byte) 1;
		header[23] = 0;
		header[24] = (byte) (sampleRate & 0xff);
		header[25] = (byte) ((sampleRate >> 8) & 0xff);
		header[26] = (byte) ((sampleRate >> 16) & 0xff);
		header[27] = (byte) ((sampleRate >> 24) & 0xff);
		header[28] = (byte) (bitRate & 0xff);
		header[29] = (byte) ((bitRate >> 8) & 0xff);
		header[30] = (byte) ((bitRate >> 16) & 0xff);
		header[31] = (byte) ((bitRate >> 24) & 0xff);
		// Block align for one channel: 16 bits gives 2 bytes per frame.
		header[32] = (byte) (bitsPerSample * 1 / 8); // block align
		header[33] = 0;
		header[34] = (byte) bitsPerSample; // each sample is `bitsPerSample` bits
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		// Only the low 32 bits of totalAudioLen are written.
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		return header;
	}
}
