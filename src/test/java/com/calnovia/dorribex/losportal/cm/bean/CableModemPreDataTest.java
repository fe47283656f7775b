/*
 * Checks how CableModemPreData.processPreEQData decodes a pre-equalization string in place: the
 * tap count, tap values, MTR, and FFT and QAM array sizes of the 24-tap sample. It also covers the
 * vendor OID choosing signed or unsigned tap words, the fallback for text that is not hex, and the
 * path from a CM through CableModemPreDataBean into CableModemPreData.
 */
package com.calnovia.dorribex.losportal.cm.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CableModemPreDataTest {

	/** The sample of CableModemPreData.main: 24 taps, main tap 8. */
	public static final String SAMPLE = "08:01:18:00:0f:f9:0f:f8:00:0d:00:08:0f:f5:0f:f6:00:1d:00:06:0f:e0:0f:fb:00:3d:00:0b:0f:87:0f:ef:07:fa:00:00:00:0e:00:1c:0f:de:0f:f3:00:11:00:0c:0f:fa:0f:f7:00:07:00:02:0f:f3:0f:fd:0f:fd:00:00:00:01:0f:ff:00:05:0f:fd:0f:ff:00:03:00:07:0f:fd:0f:fc:00:05:0f:fc:00:05:00:00:0f:fe:0f:fa:00:00:0f:fc:0f:fc";
	/**
	 * For this OID the taps decode as signed 12-bit words: 0x0FF9 = 4089 becomes 4089 - 4096 = -7,
	 * while 0x07FA = 2042 stays positive.
	 */
	public static final String THOMSON = "1.3.6.1.4.1.2863";

	private static CableModemPreData processed(String preEqData, String vendorId) {
		CableModemPreData data = new CableModemPreData(preEqData, vendorId, 55f, 3.2f, "001E.69B7.D7E4", "", "");
		CableModemPreData.processPreEQData(data);
		return data;
	}

	@Test
	public void sampleDecodesToItsTapsAndMtr() {
		CableModemPreData data = processed(SAMPLE, THOMSON);
		assertEquals(24, data.getTapNum());
		assertArrayEquals(new int[] { -7, 13, -11, 29 }, Arrays.copyOf(data.getCmfr(), 4));
		// Index 7 is tap 8, the main tap named in SAMPLE's description, which holds the large
		// value.
		assertEquals(2042, data.getCmfr()[7]);
		assertEquals(-8, data.getCmfi()[0]);
		assertEquals(22.3, data.getMtr(), 0.05);
		assertEquals(128, data.getFFT_NN());
		assertEquals(128, data.getFFT_X().length);
		assertEquals(2000, data.getQAM_X().length);
		assertTrue(data.isPreEqEnable());
		data.checkHealthStatus();
		assertEquals(CableModemPreData.HEALTH_STATUS_GREEN, data.getHealthStatus());
		// dotted input is the same data
		assertArrayEquals(data.getCmfr(), processed(SAMPLE.replace(':', '.'), THOMSON).getCmfr());
	}

	@Test
	public void vendorChoosesTheNibbleType() {
		// Broadcom3349 and an unknown vendor both read 16-bit words: "0f:f9" is 4089, not -7
		assertEquals(4089, processed(SAMPLE, "1.3.6.1.4.1.4413.2.1.2.1.3349").getCmfr()[0]);
		assertEquals(4089, processed(SAMPLE, "1.3.6.1.4.1.9999").getCmfr()[0]);
	}

	@Test
	public void malformedDataLeavesPreEqualizationOff() {
		// Even when decoding fails, the tap arrays still exist and read 0, and pre-equalization is
		// reported off.
		CableModemPreData data = processed("08:01:zz", THOMSON);
		assertEquals(0, data.getCmfr()[7]);
		assertFalse(data.isPreEqEnable());
	}

	@Test
	public void beanCarriesTheModemIntoTheAnalysis() {
		CM cm = new CM();
		cm.setMAC_ADDR("001e69b7d7e4");
		cm.setIP_ADDR("10.1.1.9");
		cm.setCMTSIP("10.0.0.1");
		cm.setPreEqData(SAMPLE);
		cm.setUP_FREQ(55f);
		cm.setUP_WIDTH(3.2f);
		cm.setVendorID(THOMSON);
		CableModemPreDataBean bean = new CableModemPreDataBean(cm);
		assertEquals(0f, bean.getCmqi(), 0f);

		// The bean constructor carries the modem fields across, so MAC, IPs and width match the
		// CM's; processing afterwards still gives the sample's MTR.
		CableModemPreData data = new CableModemPreData(bean);
		assertEquals("001e69b7d7e4", data.getCmMac());
		assertEquals("10.1.1.9", data.getCmIp());
		assertEquals("10.0.0.1", data.getCmtsIp());
		assertEquals(3.2f, data.getUpstreamWidth(), 0f);
		CableModemPreData.processPreEQData(data);
		assertEquals(22.3, data.getMtr(), 0.05);
	}
}
