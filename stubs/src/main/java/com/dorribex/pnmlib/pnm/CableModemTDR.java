// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

/**
 * Distance in metres to the strongest echo after the main tap, from the normalized tap
 * magnitudes: one tap is one symbol, the symbol rate is upWidth/1.25 Msym/s, and the signal
 * travels the round trip in coax at 0.87 c.
 */
public class CableModemTDR {
	private static final double LIGHT_SPEED = 299792458.0;
	private static final double VELOCITY_FACTOR = 0.87;
	private final int tdr;

	public CableModemTDR(double[] cmfrn, int tapNum, float upWidthMHz) {
		if (cmfrn == null || tapNum <= 0 || tapNum > cmfrn.length || !(upWidthMHz > 0))
			throw new IllegalArgumentException("tapNum=" + tapNum + ", upWidth=" + upWidthMHz);
		int main = Taps.argMax(cmfrn, 0, tapNum);
		int echo = Taps.argMax(cmfrn, main + 1, tapNum);
		if (echo < 0 || cmfrn[echo] == 0) {
			tdr = 0;
		} else {
			double symbolRate = upWidthMHz / 1.25 * 1e6;
			tdr = (int) Math.round((echo - main) / symbolRate * VELOCITY_FACTOR * LIGHT_SPEED / 2);
		}
	}

	public int getTDR() {
		return tdr;
	}
}
