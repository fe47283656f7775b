// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.pnm;

/**
 * Decodes DOCSIS pre-equalization data (docsIfCmStatusEqualizationData): hex bytes separated by
 * ':' or '.'. Bytes 0-3: main tap location (1-based), taps per symbol, forward taps, reverse taps;
 * then 4 bytes a tap, real then imaginary, 2 bytes each. Nibble type 3 keeps the low 12 bits as a
 * 12-bit two's complement value, nibble type 4 reads 16-bit two's complement. Empty, short or
 * non-hex data throws IllegalArgumentException.
 */
public class CableModemPreEQData {
	private final int tapNum;
	private final int[] cmfr;
	private final int[] cmfi;

	public CableModemPreEQData(String mac, String preEqData, int ampMax, int nibbleType) {
		if (nibbleType != 3 && nibbleType != 4)
			throw new IllegalArgumentException(mac + ": unknown nibble type " + nibbleType);
		String[] f = preEqData == null ? new String[0] : preEqData.trim().split("[:.]");
		if (f.length < 4)
			throw new IllegalArgumentException(mac + ": pre-equalization header missing");
		int mainTap = hexByte(mac, f[0]);
		tapNum = hexByte(mac, f[2]);
		if (tapNum == 0 || mainTap < 1 || mainTap > tapNum || f.length < 4 + 4 * tapNum)
			throw new IllegalArgumentException(mac + ": " + f.length + " bytes for " + tapNum + " taps, main tap " + mainTap);
		cmfr = new int[tapNum];
		cmfi = new int[tapNum];
		for (int k = 0; k < tapNum; k++) {
			int p = 4 + 4 * k;
			cmfr[k] = coefficient((hexByte(mac, f[p]) << 8) | hexByte(mac, f[p + 1]), nibbleType);
			cmfi[k] = coefficient((hexByte(mac, f[p + 2]) << 8) | hexByte(mac, f[p + 3]), nibbleType);
		}
	}

	private static int coefficient(int word, int nibbleType) {
		if (nibbleType == 4)
			return (short) word;
		int v = word & 0xfff;
		return v >= 0x800 ? v - 0x1000 : v;
	}

	private static int hexByte(String mac, String s) {
		int v = s.isEmpty() || s.length() > 2 ? -1 : 0;
		for (int i = 0; v >= 0 && i < s.length(); i++) {
			int d = Character.digit(s.charAt(i), 16);
			v = d < 0 ? -1 : v * 16 + d;
		}
		if (v < 0)
			throw new IllegalArgumentException(mac + ": not a hex byte: '" + s + "'");
		return v;
	}

	public int[] getCMFR() {
		return cmfr;
	}

	public int[] getCMFI() {
		return cmfi;
	}

	public int getTapNum() {
		return tapNum;
	}
}
