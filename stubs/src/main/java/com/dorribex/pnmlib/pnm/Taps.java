// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

/** Helpers shared by the PNM classes. */
final class Taps {
	private Taps() {
	}

	/** cr²+ci² of each of the first tapNum taps; throws on missing or short arrays. */
	static double[] energy(int[] cr, int[] ci, int tapNum) {
		if (cr == null || ci == null || tapNum <= 0 || tapNum > cr.length || tapNum > ci.length)
			throw new IllegalArgumentException("no taps: tapNum=" + tapNum);
		double[] e = new double[tapNum];
		for (int k = 0; k < tapNum; k++)
			e[k] = (double) cr[k] * cr[k] + (double) ci[k] * ci[k];
		return e;
	}

	/** Index of the first largest value in v[from..to), or -1 when the range is empty. */
	static int argMax(double[] v, int from, int to) {
		int best = -1;
		for (int k = from; k < to; k++)
			if (best < 0 || v[k] > v[best])
				best = k;
		return best;
	}

	static double db(double ratio) {
		return 10 * Math.log10(ratio);
	}
}
