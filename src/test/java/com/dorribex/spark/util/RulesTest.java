/*
 * Checks each rule through a direct static call, using hand-worked inputs and expected outputs.
 */
package com.dorribex.spark.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.dorribex.spark.fbc.LiveAndHisSpectrumStreamingKafka;

/**
 * The rules under the jobs: CMTS address lists, the spectrum of the live capture, the decoding of
 * the spectrum words, and the settings' defaults.
 */
public class RulesTest {

	@Test
	public void cmtsListExpandsRanges() {
		// The range crosses an octet boundary: after .254 and .255 it continues at .1.0. The
		// single address before the comma is kept as it is.
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.254", "10.0.0.255", "10.0.1.0", "10.0.1.1"),
				IPUtil.parseIp("10.0.0.1, 10.0.0.254-10.0.1.1"));
	}

	@Test
	public void spectrumOfATonePeaksAtItsBinsAroundTheCentre() {
		int n = 256;
		int bin = 20;
		Long[] hs = new Long[n / 2];
		Long[] gs = new Long[n / 2];
		// Even samples go to hs and odd ones to gs, which is the split Calculate takes for its
		// n-point input.
		for (int t = 0; t < n; t++) {
			long sample = Math.round(1000 * Math.cos(2 * Math.PI * bin * t / n));
			if (t % 2 == 0)
				hs[t / 2] = sample;
			else
				gs[t / 2] = sample;
		}
		double[] magnitude = CalculateFFT.Calculate(hs, gs);
		// A real cosine of amplitude 1000 puts 1000·n/2 = 128000 at bin 20 and at its mirror n −
		// 20. With a whole number of cycles, the neighbouring bin stays near 0.
		assertEquals(1000 * n / 2, magnitude[bin], 50);
		assertEquals(1000 * n / 2, magnitude[n - bin], 50);
		assertEquals(0, magnitude[bin + 1], 50);

		List<Double> levels = CalculateFFT.TransforInBandFBCData(magnitude);
		assertEquals(n, levels.size());
		// 20·log10(128000) is about 102.14 dB. The levels are shifted so the tone appears at n/2 ±
		// 20, indices 148 and 108, while the centre index 128 reads 0.
		double peak = 20 * Math.log10(1000 * n / 2);
		assertEquals(peak, levels.get(n / 2 + bin), 0.01);
		assertEquals(peak, levels.get(n / 2 - bin), 0.01);
		assertEquals(0, levels.get(n / 2), 0.01);
	}

	@Test
	public void spectrumWordsAreTwosComplement() {
		// Each byte becomes two upper-case hex digits, with negatives shown as their unsigned
		// value: −1 is FF and −128 is 80.
		assertEquals("7F00FF80", CalculateFFT.byte2HexStr(new byte[] { 127, 0, -1, -128 }));
		assertEquals(Integer.MAX_VALUE, CalculateFFT.decodeTwoComplementInteger("7FFFFFFF"));
		assertEquals(Integer.MIN_VALUE, CalculateFFT.decodeTwoComplementInteger("80000000"));
		// Quote characters in the input are ignored. The spectrum variant reads 16-bit words, so
		// 8000 is −32768.
		assertEquals(-1, CalculateFFT.decodeTwoComplementInteger("\"FFFFFFFF\""));
		assertEquals(32767, LiveAndHisSpectrumStreamingKafka.decodeTwoComplementInteger("7FFF"));
		assertEquals(-32768, LiveAndHisSpectrumStreamingKafka.decodeTwoComplementInteger("\"8000"));
	}

	@Test
	public void absentSettingGivesTheCallersDefault() {
		// A key present in the settings wins over the caller's default; only absent keys fall back
		// to it.
		assertEquals("127.0.0.1", ConfigUtil.getString("cassandra.db.contact_points", "203.0.113.10").get());
		assertEquals("fallback", ConfigUtil.getString("no.such.key", "fallback").get());
		assertEquals(Integer.valueOf(7), ConfigUtil.getInt("no.such.key", 7).get());
	}
}
