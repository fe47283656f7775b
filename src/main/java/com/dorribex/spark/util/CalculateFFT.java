package com.dorribex.spark.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Spectrum of the time samples of XLiveSpectrumStreamingKafka.
 */
public final class CalculateFFT {

	public static String byte2HexStr(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X", b & 0xff));
		return hex.toString();
	}

	/** Eight hex digits as a signed 32-bit two's-complement value: "FFFFFFFF" is -1. */
	public static long decodeTwoComplementInteger(String str) {
		return (int) Long.parseLong(str.replace("\"", ""), 16);
	}

	/**
	 * |X[k]| of the N-point DFT of x[2n]=hs[n], x[2n+1]=gs[n], from the N/2-point DFTs H and G:
	 * X[k] = H[k] + W^k G[k] and X[k+N/2] = H[k] - W^k G[k], W = e^(-j2pi/N).
	 */
	public static double[] Calculate(Long[] hs, Long[] gs) {
		int half = hs.length;
		int n = half * 2;
		double[][] h = dft(hs);
		double[][] g = dft(gs);
		double[] magnitude = new double[n];
		for (int k = 0; k < half; k++) {
			double angle = -2 * Math.PI * k / n;
			double wgRe = Math.cos(angle) * g[0][k] - Math.sin(angle) * g[1][k];
			double wgIm = Math.cos(angle) * g[1][k] + Math.sin(angle) * g[0][k];
			magnitude[k] = Math.hypot(h[0][k] + wgRe, h[1][k] + wgIm);
			magnitude[k + half] = Math.hypot(h[0][k] - wgRe, h[1][k] - wgIm);
		}
		return magnitude;
	}

	private static double[][] dft(Long[] x) {
		int n = x.length;
		double[][] spectrum = new double[2][n];
		for (int k = 0; k < n; k++) {
			for (int t = 0; t < n; t++) {
				double angle = -2 * Math.PI * k * t / n;
				spectrum[0][k] += x[t] * Math.cos(angle);
				spectrum[1][k] += x[t] * Math.sin(angle);
			}
		}
		return spectrum;
	}

	/**
	 * Each magnitude in dB (below 1, 0 dB rather than minus infinity), shifted so that the
	 * zero-frequency bin lies mid-list: the list runs from the lowest to the highest frequency.
	 */
	public static List<Double> TransforInBandFBCData(double[] magnitude) {
		int n = magnitude.length;
		List<Double> levels = new ArrayList<Double>(n);
		for (int i = 0; i < n; i++)
			levels.add(20 * Math.log10(Math.max(magnitude[(i + n / 2) % n], 1)));
		return levels;
	}
}
