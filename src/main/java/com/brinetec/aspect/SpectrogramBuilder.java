package com.brinetec.aspect;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import dsp.fourier.fft.RealFft;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A background task that decodes audio samples from an input stream, performs FFT analysis on them,
 * and sends the results to a SampleCallback as rows of normalized power values per frequency bin.
 *
 * The input stream and results are restricted by the range set via the configuration
 * (seekPosition, gapSeconds).
 *
 * On any error, the ResultCallback for completion is called with an exception describing the error.
 */
class SpectrogramBuilder
{
	private Context context;

    private SampleCallback listener;
    private int channel;

    private boolean toSaveShadow = false;
    private boolean endOfStream = false;		// set when the input is exhausted or the range end has been passed

	private int fftSize;				// number of samples in one FFT window
	private int binCount;						// integer giving the number of bins in each coloumn of the spectrogram
	private int outputBatch;					// number of FFT stacks to be returned to the main thread at one time
	private int maxBlocks;						// maximum number of coloumns of the spectrogram to calculate
	private Viewer.WindowType windowType;

	private int sampleRate;
	private int sampleFormat;					// 1 = integer PCM, otherwise floating-point PCM
	private int channelCount;
	private int bytesPerSample;
	private int offsetFrames;								// number of frames covered by one coloumn of the spectrogram

	private float[] windowTable;				// a fftSize long table of one period of a cosine curve)
	private double maxDb;						// audio values above this give maximum brightness in the spectrogram
	private double minDb;						// audio values below this give no light in the spectrogram
	private double dbRange;				// = maxDb - minDb

	private double totalSeconds;						// duration in seconds to process
	private int blocksPerChunk;					// number of windows of fftSize samples to be processed on each batch of input

	private float[] fftBufferA;			// input buffer of windowed audio samples to be transformed
	private float[] magnitudes;				// the array into which the fft will place the power of each of the "bins" (frequency)
	private float[] dbValues;				// the array to which the power values will be accumulated and averaged before scaling
	private float[] outputBuffer;				// normalized rows waiting to be handed to the listener
	private float[] fftBufferB;			//used for alternating buffer computation

	private FileOutputStream outputStream;	// receives the raw bytes of the selected channel when toSaveShadow is set
	private AudioDecoder config;

    private int    bytesRead;	        // bytes of the selected channel read so far

	private int bufferPos;
	private int bufferLength;
	private int blockCount;

	private int     rangeStart;			// when set, gives the start offset in bytes of the range to process
	private int rangeEnd;			// when set, gives the end offset in bytes of the range to process
    private boolean rangeLimited = false;		// true when rangeStart and rangeEnd have been set

	private Stopwatch timer;					// overall timer used for measurement of processing duration
    private QueueOutputStream queueStream;
    private LinkedBlockingQueue<byte[]> chunkQueue;

    private byte[]  buffer;
    private Thread decodeThread;
	private ResultCallback callback;

	private Thread producerThread;

	private Thread fftThread;

	private Exception producerError = null;

	private volatile boolean running;

	private RealFft fft;

	private boolean useFirstBuffer;

	SpectrogramBuilder(int fftSize, int maxBlocks, int outputBatch, int channel, Viewer.WindowType windowType,FileOutputStream outputStream, AudioDecoder config,
                       Context context, Uri pcmUri, SampleCallback listener)
		throws IOException {
		this.callback=(ResultCallback)context;
		this.listener = listener;
		this.context = context;
		this.maxBlocks = maxBlocks;
		this.outputBatch = outputBatch;
		this.channel = channel;
		this.fftSize = fftSize;
		// Real input of fftSize samples gives fftSize/2 + 1 bins, from 0 Hz up to half the sample
		// rate; 1024 gives 513.
		this.binCount=(fftSize/2)+1;
		this.windowType = windowType;

		// The selected channel is only mirrored to outputStream when no range end is set, i.e. the
		// whole input is processed.
		toSaveShadow = config.gapSeconds > 0.0 ? false : outputStream!=null;
		this.outputStream=outputStream;

		maxDb = ColorPalette.scaleOffset;
		minDb = ColorPalette.floorDb;
		dbRange = maxDb - minDb;

		this.config=config;
		this.sampleFormat = config.audioFormat;
		this.channelCount=config.channels;
		// Bits are rounded up to whole bytes: 16 gives 2, 24 gives 3, 20 gives 3.
		this.bytesPerSample = (config.bitsPerSample/8) + ((config.bitsPerSample%8)>0 ? 1 : 0);

		// Seconds covered: gapSeconds 12.6 with seekPosition 2.0 gives 10.6; without a range end,
		// the full duration.
		this.totalSeconds= config.gapSeconds>0? //restrict seconds to process
				config.gapSeconds-config.seekPosition:
				config.durationSeconds;

		this.sampleRate = config.sampleRate;

		// Frames advanced per column: 11 s at 44100 Hz over 500 columns gives 970 frames.
		this.offsetFrames = (int)(totalSeconds * sampleRate / maxBlocks);
		// Ceiling of offsetFrames / fftSize, so one chunk covers at least one column's advance:
		// 970 frames with fftSize 256 gives 4 blocks.
		this.blocksPerChunk = (offsetFrames / fftSize) + ((offsetFrames%fftSize)>0 ? 1 : 0);

		// Holds outputBatch rows of binCount values each, one row after another.
		outputBuffer = new float[outputBatch * binCount];

		// Must run before the decode loop: it sets the range offsets and opens the input that
		// readSamples uses.
		openSource(context, pcmUri, config);

		windowTable = new float[fftSize];
		buildWindowTable(fftSize);

		magnitudes = new float[binCount];
		dbValues = new float[binCount];

		fft = new RealFft(fftSize);
	}

	/**
	 * windowTable holds cos(2πi/N), so index (position·k) mod N yields cos(2πki/N) without extra
	 * tables. Any type other than the two named ones gets the Hann window 0.5·(1 − cos).
	 */
	private float applyWindow(float sample, int position, Viewer.WindowType windowType) {
		switch(windowType)
		{
			case Blackman_Harris:
				return sample * (0.35875F - (windowTable[position] * 0.48829F)
							  + (windowTable[(position * 2)%fftSize] * 0.14128F) -
									  (windowTable[(position * 3)%fftSize] * 0.01168F));

			case Hamming:
				return (float) (sample * (0.53836 - (windowTable[position] * 0.46164)));

			default:
				return (float) (sample * (0.5 * (1 - (windowTable[position]))));
		}
	}

	// Fills buffer with up to sampleCount bytes of the selected channel; returns the count or -1 at the end of the input
	private int readSamples(byte[] buffer, int sampleOffset, int sampleCount) throws IOException, InterruptedException
	{
		// If range limitation used and end reached, report end of audio signal data reached.
		if (rangeLimited && bytesRead > rangeEnd)
			return -1;

		int read;
		// This path reads the file directly: it asks for sampleCount bytes of every channel and
		// keeps the selected one, so at most sampleCount bytes come back.
		if (config.endOfStream)
		{
			int bytesCount=sampleCount*channelCount;
			byte[] crudeBuffer = new byte[bytesCount];
			read = WavReader.readFully(config.inputStream, crudeBuffer);

			if (read > 0) {
				read = read / channelCount;

				bytesRead += read;

				// Drops the part past rangeEnd so only bytes up to the range end are returned.
				if (rangeLimited && bytesRead > rangeEnd) {
					read -= bytesRead - rangeEnd;
				}

				System.arraycopy(extractChannel(crudeBuffer, channel), 0, buffer, sampleOffset, read);

				if (toSaveShadow)
					outputStream.write(buffer, sampleOffset, read);
			}
			return read;
		}
		else
		{
			// The chunk left over by the previous call serves the request when it is large enough.
			if (sampleCount <= bufferLength - bufferPos) {
				read = sampleCount;
				System.arraycopy(this.buffer, bufferPos, buffer, sampleOffset, read);
				bufferPos += read;

				if(toSaveShadow)
					outputStream.write(buffer,sampleOffset,read);

				return read;
			}

			int readSamplesLeft = sampleCount,offset = sampleOffset;
			// Otherwise what is left is drained first, then new chunks are fetched.
			read = bufferLength - bufferPos;

			if (read > 0) {
				System.arraycopy(this.buffer, bufferPos, buffer, offset, read);
				readSamplesLeft -= read;  // all remaining samples (if any)
				offset += read;                                    // bufferOffset of first sample to be filled
				this.buffer = null;
			}

			// Pulls chunks until the request is filled; a stop leaves the request short.
			while (running && readSamplesLeft > 0) {
				if (endOfStream)
					return -1;

				// BASS is asked for the interleaved bytes still needed across all channels; the
				// queue blocks until the decoder thread supplies a chunk.
				if (config.useBass && config.bassStream!=null) {
					byte[] pcmBytes = config.bassStream.readPcm(readSamplesLeft * channelCount);
					this.buffer = extractChannel(pcmBytes, channel);
				} else
					this.buffer = extractChannel(chunkQueue.take(), channel);

				bufferPos = 0;
				bufferLength = this.buffer.length;

				// A zero-length chunk from either source ends the stream for this and every later
				// call.
				if (bufferLength == 0) {
					endOfStream = true;
					break;
				}

				bytesRead += bufferLength;

				if (rangeLimited)
				/* When range limitation is used, skip any bytes that are before the start offset and
				 * mark the end of the input once the end offset is passed.
				 */ {
					if (bytesRead <= rangeStart) {
						continue;                                // skip all bytes until reaching rangeStart
					}
					else if (bytesRead > rangeEnd)
					{
						endOfStream = true;                    // end of read operation reached due to rangeEnd
					} else if (bytesRead - rangeStart < bufferLength)
					/* This branch is entered only when the number of bytes read since rangeStart is greater
					 * than zero, but less than the number of read bytes. That is, on the first read loop
					 * after bytesRead went over rangeStart. Skip all bytes before the rangeStart offset.
					 */ {
						// Keeps only the tail past rangeStart: with bufferLength 4096, bytesRead
						// 10000 and rangeStart 8000, the first 2096 bytes are dropped and 2000
						// remain.
						int startOffsetInBuffer = bufferLength - (bytesRead - rangeStart);
						byte[] validPart = new byte[bufferLength - startOffsetInBuffer];
						System.arraycopy(this.buffer, startOffsetInBuffer, validPart, 0, validPart.length);
						this.buffer = new byte[validPart.length];
						System.arraycopy(validPart, 0, this.buffer, 0, this.buffer.length);
						bufferLength = this.buffer.length;
					}
				}

				// Any rest of the chunk stays in this.buffer for the next call.
				read = readSamplesLeft <= bufferLength ? readSamplesLeft : bufferLength;

				System.arraycopy(this.buffer, bufferPos, buffer, offset, read);

				bufferPos += read;
				offset += read;
				readSamplesLeft -= read;
			}

			// Only the bytes actually delivered are mirrored.
			if (this.toSaveShadow)
				outputStream.write(buffer, sampleOffset, sampleCount - readSamplesLeft);
			// Less than sampleCount when the input ended or the run was stopped.
			return (sampleCount - readSamplesLeft);
		}
	}

	/**
	 * Round value (time in seconds) to exact frame position based on sample rate, bit width and channels count.
	 * Used for time values converted to buffer offsets in bytes.
	 */
	private long roundToFrames(double seconds, int channels)
	{
		if(seconds<=0.0) return 0;
		long oneFrame=bytesPerSample*channels;
		// Rounds to bytes, then down to a whole frame: 0.0001 s at 44100 Hz with 3-byte mono
		// samples gives 13.23, then 13, then 12.
		long rounded= Math.round(seconds*sampleRate*oneFrame);
		rounded=(rounded/oneFrame)*oneFrame;
		return rounded;
	}

	private void buildWindowTable(int windowSize) {
		// One period of cosine over the window: entry i is cos(2πi/windowSize).
		double j = 2 * Math.PI / windowSize;
		for (int i = 0; i < windowSize; i++)
            windowTable[i] = (float)Math.cos(i * j);
	}

	private void openSource(Context context, Uri source, AudioDecoder config) throws IOException {
		if (config.gapSeconds > 0.0) {
			rangeLimited = true;

			int channels=1;
			if(config.endOfStream) channels=config.channels;

			// Direct WAV reading skips the start on the interleaved stream, so it counts all
			// channels; the decoded paths compare it with bytes of one channel.
			rangeStart=(int)roundToFrames(config.seekPosition,channels);
			// Compared with bytesRead, which counts bytes of the selected channel only.
			rangeEnd=(int)roundToFrames(config.gapSeconds,1);
		}

		if (config.endOfStream) //wav
		{
			config.bassStream=null;
			config.mediaCodecSource=null;
			config.inputStream=context.getContentResolver().openInputStream(source);
			// Skips config.offset bytes, then the range start, so the first read begins at the
			// range start.
			config.inputStream.skip(config.offset);
			if(rangeLimited && rangeStart>0) config.inputStream.skip(rangeStart);
		}
		else
		{
			if(config.useBass)
				config.bassStream = new BassStream(context, config);
			else
				config.mediaCodecSource = new MediaDecoder(context, source, config);
		}
	}

	private void awaitThread(Thread thread) throws InterruptedException {
		// A null or already finished thread returns at once.
		if (thread == null) {
			return;
		}

		if (thread.isAlive()) {
			thread.join();
		}
	}

	private void convertShortSamples(byte[] bytes, int bufferOffset, float[] fftBuffer) {
		// Little-endian 16-bit samples are scaled by 32768 into [-1, 1).
		short[] data16Bits=new short[bytes.length/2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data16Bits);
		for (int i = 0; i < fftSize; i++)
			fftBuffer[i + bufferOffset] = applyWindow((float)data16Bits[i] /  (1<<15),i,windowType );
	}

    // Transforms one block in place and stores the power of each bin in dB into magnitudes
    private void computeSpectrum(float[] input, int fftSize, int fftBufferOffset) {
        fft.transform(input,fftBufferOffset,false);
        Arrays.fill(magnitudes, 0.0f);
        // Dividing |X|² by fftSize² keeps power independent of window length; a zero bin gives
        // negative infinity in dB, which writeDbRow clamps to minDb.
        float normalization=fftSize*fftSize;
        // The last slot of the block supplies the top bin, index fftSize/2.
        magnitudes[fftSize/2] = (float) Math.log10((input[fftSize + fftBufferOffset - 1] * input[fftSize + fftBufferOffset - 1])/normalization)*10.0f;
        for (int j=0; j < fftSize/2; j++) {
            // Bin j is read from the pair at 2j and 2j+1 of the block.
            magnitudes[j]=(float) Math.log10(((input[j*2 + fftBufferOffset] * input[j*2 + fftBufferOffset]) + (input[j*2+1 + fftBufferOffset] * input[j*2+1 + fftBufferOffset]))/normalization)*10;
            }
    }

	/**
	 * Runs on the FFT thread and writes the shared magnitudes and dbValues, so only one such
	 * thread may run at a time; writeDbRow later divides the sum by the block count.
	 */
	private void accumulateSpectrum(float[] input, float[] magnitudes, float[] accumulator, int blockCount) {
		Arrays.fill(accumulator, 0f);

		for(int i=0; i < blockCount; i++) {
			computeSpectrum(input, fftSize,i * fftSize);
			for (int j=0; j < binCount; j++)
                accumulator[j] += magnitudes[j];
		}
	}

	private void runDecodeLoop()
	{
		producerError=null;
		int blockBytes=fftSize*bytesPerSample;                          // bytes of one FFT block
		int requestedChunkSize=blocksPerChunk*blockBytes;               // bytes to request for the next batch

		Arrays.fill(outputBuffer, 0.0F);
		byte[] byteBuffer = new byte[requestedChunkSize];
		// Two float buffers let the next chunk be converted while the FFT thread still works on
		// the previous one.
		fftBufferA = new float[fftSize * blocksPerChunk];
		fftBufferB = new float[blocksPerChunk * fftSize];
		fftThread=null;

		useFirstBuffer=true;

		// Successive batches start offsetFrames apart: with fftSize 256 and offsetFrames 970,
		// overRequest is 202; at 2 bytes per sample byteOffset is 404 and nextlength 108, so the
		// 108 bytes from frame 970 on open the next batch. With overRequest 0 nothing is carried.
		int overRequest = offsetFrames % fftSize;                         // frames of the last block that belong to the current coloumn
		int byteOffset = overRequest * bytesPerSample;                  // offset in bytes of the part carried over within the last block
        int nextlength = overRequest > 0 ? fftSize*bytesPerSample-byteOffset : 0; // length in bytes of block to be over copied to beginning of next buffer
        bytesRead = 0;

		try
		{
			if (!config.endOfStream)
			{
				if (config.useBass)
				{
					config.bassStream.initialize(false, true, true);
				}
				else
				{
					// Unbounded queue fed by the decoder thread.
					queueStream = new QueueOutputStream(0);
					chunkQueue = queueStream.getQueue();

					startProducer();
					// Gives the decoder thread a moment to fail on start-up; an error raised later
					// is not seen here.
					Thread.sleep(100);
					if(producerError!=null && callback!=null) {
                        callback.onResult(producerError);
						return;
					}
				}

				// Reset so the first readSamples call fetches a fresh chunk.
				bufferPos = 0;
				bufferLength = 0;
				endOfStream = false;
			}

			int bufferPosition = 0;                                      // filling position within byteBuffer
			int transformCount = 0;
			int bucketPosition = 0;                                            // the filling position within the bucket

            while(running)
            {
                // Fills byteBuffer after any carried-over bytes; requestedChunkSize leaves them
                // out.
                int read = readSamples(byteBuffer, bufferPosition, requestedChunkSize);
                if (read < 0)
                    break;

                blockCount = blocksPerChunk;
                // Only whole blocks are transformed; a short read with less than one block ends
                // the run without a new row.
                if (read < requestedChunkSize) {
                    if (read / blockBytes == 0)
                        break;
                    blockCount = read / blockBytes;
                }

                // Convert into the buffer not used by the running FFT thread
                if (useFirstBuffer)
                    convertSamples(byteBuffer, blockCount, fftBufferA);
                else
                    convertSamples(byteBuffer, blockCount, fftBufferB);

                // From the second chunk on, the previous chunk's row is collected only after this
                // chunk is converted, so conversion overlaps the previous FFT.
                if (transformCount > 0) {
                    awaitThread(fftThread);               // wait for running FFT thread to complete iteration
                    // Every chunk but the last holds blocksPerChunk blocks, so that divides the
                    // previous sum.
                    writeDbRow(dbValues, blocksPerChunk, bucketPosition);
                    bucketPosition++;

                    if (bucketPosition >= outputBatch) {
                        // The listener gets outputBuffer itself, which is cleared and refilled
                        // right after, so it must copy what it keeps.
                        flushOutput(outputBatch);
                        Arrays.fill(outputBuffer, 0F);
                        bucketPosition = 0;
                    }
                }

                // Start next FFT thread, accumulate results for this chunk
                final int chunkBlocks=blockCount;
                // Each thread captures the buffer just filled; the flag flips afterwards so the
                // next conversion goes to the other one.
                if (useFirstBuffer)
                {
                    fftThread=new Thread(new Runnable() { public void run() { accumulateSpectrum(fftBufferA,magnitudes,dbValues,chunkBlocks); } } );
                }
                else
                {
                    fftThread=new Thread(new Runnable() { public void run() { accumulateSpectrum(fftBufferB,magnitudes,dbValues,chunkBlocks); } } );
                }

                useFirstBuffer=!useFirstBuffer;
                fftThread.start();

                // Stops after maxBlocks columns, or after a short read since no more input
                // follows.
                if (++transformCount > maxBlocks-1 || read < requestedChunkSize)
					break;

                // Carry the tail of the last block over to the start of the next batch
				for (int bn = 0; bn < nextlength; bn++)
					byteBuffer[bn] = byteBuffer[(blocksPerChunk - 1) * blockBytes + byteOffset + bn];

                requestedChunkSize = blocksPerChunk * blockBytes - nextlength;
                bufferPosition = nextlength;
			}

			// A non-empty decoder message counts as a failure even when rows were already
			// produced.
			if (config.mediaCodecSource != null && !(config.mediaCodecSource.message.isEmpty()))
				throw new IllegalStateException(context.getString(R.string.cannot_decode));

			// After stop() neither the last row nor the header patch happens, since stop() clears
			// running and toSaveShadow.
			if (running)
			{
				// Wait for the last FFT thread, then flush the remaining rows.
				awaitThread(fftThread);

                if (running)
                {
                    // The last chunk may be short, so its own block count divides its sum;
                    // bucketPosition + 1 rows include it.
                    writeDbRow(dbValues, blockCount, bucketPosition);
                    flushOutput(bucketPosition+ 1);

                    if(config.useBass && config.bassStream!=null) config.bassStream.free();

                    if(!config.endOfStream && !config.useBass)
                        chunkQueue.clear();
                }
			}

			if(toSaveShadow)
				patchWavHeader();
		}
		catch (OutOfMemoryError e)
		{
            if(callback!=null) callback.onResult(new IOException("!"));
			return;
		}
		catch (final Exception e)
		{
            String message=e.toString();
            Log.e("Producer",message);
            // A full disk shows up as ENOSPC in the message and is replaced by a readable text.
            if(message.toUpperCase().contains("ENOSPC"))
                message=context.getString(R.string.no_space);

            if(callback!=null) callback.onResult(new IOException(message));
            return;
		}
		finally
		{
			// The file read directly is closed however the run ends.
			if (config.endOfStream)
				try { config.inputStream.close(); } catch (IOException e) {}
		}

        long elapsedTimeMs=timer.elapsedMillis();
        Log.d("Producer",String.format(Locale.ENGLISH,"%s finished in %.2f seconds, toSaveShadow=%b",
                config.useBass?"BASS" : config.endOfStream ? "RIFF" : "Decoder",
                elapsedTimeMs/1000f,
                toSaveShadow));
        // Success reports the elapsed milliseconds as a Long; failures report an exception and
        // return before this.
        if(callback!=null) callback.onResult(elapsedTimeMs);
	}

	private void convert32BitSamples(byte[] b, int offset, float[] fftBuffer) {
		// Little-endian 32-bit integers scaled by Integer.MAX_VALUE to about [-1, 1]; a 4-byte
		// block holds exactly fftSize of them.
		int[] data32Bits = new int[b.length / 4];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get( data32Bits);
        for(int i = 0; i < data32Bits.length; i++){
            fftBuffer[i+offset] = applyWindow((float)data32Bits[i] / Integer.MAX_VALUE,i,windowType);
        }
	}

	// Widens 24-bit samples to 32-bit ones by placing each 3 bytes above a zero low byte
	private void convert24BitSamples(byte[] b, int offset, float[] fftBuffer) {
		byte[] b2 = new byte[fftSize * 4];
        Arrays.fill(b2, (byte) 0);

        for(int i = 0; i < b.length; i++){
            // Bytes 0–2 go to 1–3, 3–5 to 5–7, so each value is scaled by 256 and
            // convert32BitSamples normalizes it.
            b2[i + (i / 3) + 1]=b[i];
        }
        convert32BitSamples(b2, offset, fftBuffer);
	}

	private void convert8BitSamples(byte[] bytes, int offset, float[] fftBuffer) {
		// 8-bit PCM is unsigned around 128: each byte less 128 is divided by 128.
		for(int i = 0; i < fftSize; i++)
            fftBuffer[i + offset] = applyWindow((float)((bytes[i] & 0xFF) - 128) / (1 << 7),i,windowType);

	}

	private void convertFloatSamples(byte[] b, int offset, float[] fftBuffer) {
		// Little-endian 32-bit floats are windowed without scaling.
		float[] data32Bits=new float[b.length/4];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(data32Bits);
		for(int i = 0; i < fftSize; i++)
            fftBuffer[i + offset] = applyWindow(data32Bits[i],i,windowType);
	}

	/**
	 * Block b of byteCache goes to fftBuffer from b·fftSize on; any format other than 1 is
	 * read as 32-bit float.
	 */
	private void convertSamples(byte[] byteCache, int blockCount, float[] fftBuffer) {
		int blockSize=fftSize*bytesPerSample;
		byte[] bytes = new byte[blockSize];

        for(int block=0; block < blockCount; block++) {
            int workOffset = block * fftSize;

            System.arraycopy(byteCache, block * blockSize, bytes, 0, blockSize);

            if(sampleFormat == 1)	//integer PCM
            {
                switch(bytesPerSample) {
                    case 1:
                        convert8BitSamples(bytes,workOffset,fftBuffer);
                        break;

                    case 2:
                        convertShortSamples(bytes,workOffset,fftBuffer);
                        break;

                    case 3:
                        convert24BitSamples(bytes,workOffset,fftBuffer);
                        break;
                    default:
                        convert32BitSamples(bytes,workOffset,fftBuffer);
                        break;
                }
            }
			else  //floating-point PCM
            {
                convertFloatSamples(bytes,workOffset,fftBuffer);
            }
        }
	}

	// Little-endian bytes of the low 32 bits
	private byte[] longToBytes(long x) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (x & 0xFF);
		buffer[1] = (byte) ((x >> 8) & 0xFF);
		buffer[2] = (byte) ((x >> 16) & 0xFF);
		buffer[3] = (byte) ((x >> 24) & 0xFF);
		return buffer;
	}

    // Returns the bytes of the given 1-based channel from interleaved frames
    private byte[] extractChannel(byte[] buffer, int channel)
    {
        // Mono input and empty chunks are returned as the same array.
        if(buffer.length==0 || channelCount==1) return buffer;

        // channel is 1-based: with 2 channels of 2 bytes, channel 2 takes bytes 2 and 3 of every
        // 4-byte frame; a trailing partial frame is dropped.
        byte[] extracted=new byte[buffer.length/channelCount];
        int src=0,dst=0;
        int frames = extracted.length / bytesPerSample;        //samples per channel in extracted
        int srcStride=channelCount * bytesPerSample;
        int srcChannelOffset=(channel-1) * bytesPerSample;
        for(int frame = 0; frame < frames; frame++)
        {
            dst=frame*bytesPerSample;
            for(int channelByte=0;channelByte<bytesPerSample;channelByte++)
            {
                src=(frame * srcStride)+srcChannelOffset + channelByte;
                extracted[dst+channelByte]=buffer[src];
            }
        }
        return extracted;
    }

	/**
	 * A short final batch is copied to exactly batchSize rows; a full one hands over outputBuffer
	 * itself.
	 */
	private void flushOutput(int batchSize) {
		if (batchSize < outputBatch) {
			float[] trimmed = new float[batchSize * binCount];
			System.arraycopy(outputBuffer, 0, trimmed, 0, trimmed.length);
			if (listener != null)
				listener.onSamples(trimmed);
		} else {
			if (listener != null)
				listener.onSamples(outputBuffer);
		}
	}

	/**
	 * Averages in place, clips to [minDb, maxDb] and maps linearly to [0, 1]: with minDb −100 and
	 * maxDb 0, −40 dB gives 0.6.
	 */
	private void writeDbRow(float[] intermediateBuffer, int blockCount, int bucketOffset) {
		double db;
		float scale = 1f / blockCount;

		for (int j = 0; j < binCount; j++) {
			intermediateBuffer[j] *= scale; //normalize, bins per block

			db = Math.min(maxDb, Math.max(minDb, intermediateBuffer[j]));//clip to range
			db = (db - minDb) / dbRange;
			outputBuffer[(bucketOffset * binCount) + j]=(float)db;
		}
	}

	private void startProducer() {
		// The decoder runs on its own thread and feeds queueStream; its error is kept for
		// runDecodeLoop to report.
		producerThread = new Thread(new Runnable() {
			public void run() {
				try {
					config.mediaCodecSource.setOutput(queueStream);
				} catch (Exception e) {
					Log.e("Producer", context.getString(R.string.launch_decoder_error)+e.getMessage());
					producerError=e;
				}
			}
		});
		producerThread.start();
	}

	void start() {
		// A second call is ignored until stop() clears decodeThread.
		if (decodeThread != null)
			return;

		running = true;
		decodeThread = new Thread(new Runnable() {
			public void run() {
				runDecodeLoop();
			}
		});

        // Started before the thread so the reported time covers the whole run.
        timer=Stopwatch.create();
		decodeThread.start();
	}

	private void patchWavHeader() throws IOException
	{
		if (toSaveShadow) {

			// Closed first so all data is on disk before the length is read.
			outputStream.close();
			String wavFilePath=((MainActivity)context).getShadowFileName();
			File audioFile = new File(context.getFilesDir(),wavFilePath);
			if (!audioFile.exists())
				return;

			RandomAccessFile rfile = new RandomAccessFile(audioFile, "rw");
			// Assumes a 44-byte header: the data size is the rest, and the RIFF size adds the 36
			// header bytes after that field; an 88244-byte file gives 88200 and 88236.
			long audioLength=rfile.length()-44;

			rfile.seek(4);
			rfile.write(longToBytes(36+audioLength)); // patch the RIFF chunk size

			rfile.seek(40);
			rfile.write(longToBytes(audioLength)); // patch the data chunk size

			rfile.close();
		}
	}

	void stop() {
		// Cleared first so the decode thread writes no more shadow data and skips the header
		// patch.
		toSaveShadow=false;
        running = false;

		if(config.mediaCodecSource!=null)
			config.mediaCodecSource.stop();

		if(config.bassStream!=null)
		{
			config.bassStream.stop();
			BASS.BASS_StreamFree(config.bassStream.handle);
			config.bassStream.free();
		}

		// The FFT thread is only interrupted, not waited for.
		if(fftThread!=null && fftThread.isAlive())
			fftThread.interrupt();

        if(decodeThread!=null)
			try
			{
				// Gives the decode thread about 600 ms in all before interrupting it.
				Thread.sleep(100);
                decodeThread.join(500);
			} catch ( Exception e)
			{
			}
		if(decodeThread!=null && decodeThread.isAlive())
			decodeThread.interrupt();
		decodeThread=null;

		if(!config.endOfStream && !config.useBass)
		if(chunkQueue!=null)
			chunkQueue.clear();
	}
}
