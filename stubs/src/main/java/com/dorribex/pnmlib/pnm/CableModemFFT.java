// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

/**
 * In-channel frequency response of the upstream: H is the 128-point DFT of the complex taps (tap
 * index taken relative to the main tap, so the main tap's delay drops out), and the channel is
 * its inverse, -20·log10(|H|/|main tap|) dB. Bins are ordered by frequency, from
 * upFreq-upWidth/2 up, upWidth/128 MHz apart. Group delay is -dφ/dω of the channel in ns.
 */
public class CableModemFFT {
	private static final int N = 128;
	private final double[] fftX = new double[N];
	private final double[] icfr = new double[N];
	private final double[] groupDelay = new double[N];

	public CableModemFFT(int[] cmfr, int[] cmfi, int tapNum, float upWidthMHz, float upFreqMHz) {
		double[] e = Taps.energy(cmfr, cmfi, tapNum);
		int main = Taps.argMax(e, 0, tapNum);
		if (tapNum > N || e[main] == 0 || !(upWidthMHz > 0))
			throw new IllegalArgumentException("tapNum=" + tapNum + ", main tap energy=" + e[main] + ", upWidth=" + upWidthMHz);
		double mainMag = Math.sqrt(e[main]);
		double df = upWidthMHz / N;
		double[] phase = new double[N];
		for (int i = 0; i < N; i++) {
			int k = (i + N / 2) % N;
			double re = 0, im = 0;
			for (int n = 0; n < tapNum; n++) {
				double a = -2 * Math.PI * k * (n - main) / N;
				re += cmfr[n] * Math.cos(a) - cmfi[n] * Math.sin(a);
				im += cmfr[n] * Math.sin(a) + cmfi[n] * Math.cos(a);
			}
			fftX[i] = upFreqMHz + (i - N / 2) * df;
			icfr[i] = -20 * Math.log10(Math.hypot(re, im) / mainMag);
			phase[i] = -Math.atan2(im, re);
			if (i > 0)
				phase[i] -= 2 * Math.PI * Math.round((phase[i] - phase[i - 1]) / (2 * Math.PI));
		}
		for (int i = 0; i < N; i++) {
			int a = Math.max(i - 1, 0), b = Math.min(i + 1, N - 1);
			groupDelay[i] = -(phase[b] - phase[a]) / (b - a) / (2 * Math.PI * df) * 1e3;
		}
	}

	private static double range(double[] v) {
		double min = v[0], max = v[0];
		for (double x : v) {
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		return max - min;
	}

	public int getFFTPoints() {
		return N;
	}

	public double[] getFFT_X() {
		return fftX;
	}

	public double[] getFFT_Y_ICFR() {
		return icfr;
	}

	public double[] getFFT_Y_GroupDelay() {
		return groupDelay;
	}

	public double getMRLevel() {
		return range(icfr);
	}

	public double getGroupDelay() {
		return range(groupDelay);
	}
}
