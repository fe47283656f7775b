// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

import java.util.Random;

/**
 * MER left by the residual response of the taps: 2000 symbols of a square QAM constellation
 * (qamMode 4, 16, 64 or 256; any other value is 16), drawn with a fixed seed, pass through the
 * taps divided by the main tap, each at its offset from the main tap (circularly over the
 * block). MER = 10·log10(mean |s|² / mean |r-s|²). ampMax only scales the taps, so it cancels.
 */
public class CableModemMER {
	private static final int SAMPLES = 2000;
	private static final long SEED = 2000L;
	private final double[] qamI = new double[SAMPLES];
	private final double[] qamQ = new double[SAMPLES];
	private final double mer;

	public CableModemMER(int[] cmfr, int[] cmfi, int tapNum, int ampMax, int qamMode) {
		double[] e = Taps.energy(cmfr, cmfi, tapNum);
		int main = Taps.argMax(e, 0, tapNum);
		if (e[main] == 0)
			throw new IllegalArgumentException("all taps are zero");
		double[] gr = new double[tapNum], gi = new double[tapNum];
		for (int n = 0; n < tapNum; n++) {
			gr[n] = ((double) cmfr[n] * cmfr[main] + (double) cmfi[n] * cmfi[main]) / e[main];
			gi[n] = ((double) cmfi[n] * cmfr[main] - (double) cmfr[n] * cmfi[main]) / e[main];
		}
		int levels = qamMode == 4 || qamMode == 64 || qamMode == 256 ? (int) Math.round(Math.sqrt(qamMode)) : 4;
		Random rnd = new Random(SEED);
		double[] sI = new double[SAMPLES], sQ = new double[SAMPLES];
		for (int j = 0; j < SAMPLES; j++) {
			sI[j] = 2 * rnd.nextInt(levels) - (levels - 1);
			sQ[j] = 2 * rnd.nextInt(levels) - (levels - 1);
		}
		double signal = 0, error = 0;
		for (int j = 0; j < SAMPLES; j++) {
			for (int n = 0; n < tapNum; n++) {
				int s = Math.floorMod(j - (n - main), SAMPLES);
				qamI[j] += gr[n] * sI[s] - gi[n] * sQ[s];
				qamQ[j] += gr[n] * sQ[s] + gi[n] * sI[s];
			}
			signal += sI[j] * sI[j] + sQ[j] * sQ[j];
			error += (qamI[j] - sI[j]) * (qamI[j] - sI[j]) + (qamQ[j] - sQ[j]) * (qamQ[j] - sQ[j]);
		}
		mer = Taps.db(signal / error);
	}

	public int getSampleNumber() {
		return SAMPLES;
	}

	public double getMER() {
		return mer;
	}

	public double[] getQAM_X_I() {
		return qamI;
	}

	public double[] getQAM_Y_Q() {
		return qamQ;
	}
}
