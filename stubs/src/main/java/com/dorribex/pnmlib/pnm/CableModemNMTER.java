// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

/**
 * Tap energy ratios of pre-equalization coefficients. Tap energy E_k = (cr²+ci²)/ampMax²; the main
 * tap is the one of largest energy. Ratios are in dB; MTR is infinite when only the main tap has
 * energy.
 */
public class CableModemNMTER {
	private final double[] cmfrn;
	private final double mte, preMte, postMte, tte;

	public CableModemNMTER(int[] cmfr, int[] cmfi, int tapNum, int ampMax) {
		if (ampMax <= 0)
			throw new IllegalArgumentException("ampMax " + ampMax);
		double[] e = Taps.energy(cmfr, cmfi, tapNum);
		double scale = (double) ampMax * ampMax;
		cmfrn = new double[tapNum];
		for (int k = 0; k < tapNum; k++) {
			cmfrn[k] = Math.sqrt(e[k]) / ampMax;
			e[k] /= scale;
		}
		int main = Taps.argMax(e, 0, tapNum);
		double pre = 0, post = 0;
		for (int k = 0; k < tapNum; k++) {
			if (k < main)
				pre += e[k];
			else if (k > main)
				post += e[k];
		}
		mte = e[main];
		preMte = pre;
		postMte = post;
		tte = mte + pre + post;
	}

	public double[] getCMFRN() {
		return cmfrn;
	}

	public double getMTE() {
		return mte;
	}

	public double getPreMTE() {
		return preMte;
	}

	public double getPostMTE() {
		return postMte;
	}

	public double getTTE() {
		return tte;
	}

	public double getNMTER() {
		return Taps.db((preMte + postMte) / tte);
	}

	public double getMTR() {
		return Taps.db(mte / (preMte + postMte));
	}

	public double getMTC() {
		return Taps.db(tte / mte);
	}

	public double getPreMTTER() {
		return Taps.db(preMte / tte);
	}

	public double getPostMTTER() {
		return Taps.db(postMte / tte);
	}

	public double getPPESR() {
		return Taps.db(postMte / preMte);
	}
}
