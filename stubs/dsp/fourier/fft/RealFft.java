/*
 * Delegates to JTransforms FloatFFT_1D; the inverse divides by n.
 */
package dsp.fourier.fft;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Stand-in for the RealFft transform, which no registry serves: an in-place real FFT of n
 * samples that hands on to JTransforms. The result is packed as JTransforms' realForward packs it.
 */
public class RealFft {
	private final FloatFFT_1D fft;

	public RealFft(int n) {
		fft = new FloatFFT_1D(n);
	}

	public void transform(float[] data, int offset, boolean inverse) {
		if (inverse)
			fft.realInverse(data, offset, true);
		else
			fft.realForward(data, offset);
	}
}
