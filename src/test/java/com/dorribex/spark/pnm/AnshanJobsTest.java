/*
 * Exercises three jobs on keyspace db_anshan against live Cassandra and MariaDB.
 * CableModemDataProcess imports .dat files into the raw, index, PNM and vendor tables.
 * CableModemPNMFilter summarises each modem's MTR history, and CableModemStatisticsSummary writes
 * history and windowed correlation files. Each test starts with the six tables truncated and
 * closes its session afterwards; rows are written directly with CQL, and the jobs are run through
 * main.
 */
package com.dorribex.spark.pnm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.spark.TestSupport;

/**
 * The jobs on keyspace db_anshan: the .dat import, the MTR window filter and the history summary.
 */
public class AnshanJobsTest {

	/**
	 * Reusing the decoder test's sample lets the tap, MTR and ICFR expectations here match the
	 * ones asserted there.
	 */
	static final String SAMPLE = com.calnovia.dorribex.losportal.cm.bean.CableModemPreDataTest.SAMPLE;
	static final String THOMSON = com.calnovia.dorribex.losportal.cm.bean.CableModemPreDataTest.THOMSON;

	private Session session;

	@Before
	public void emptyTables() {
		session = TestSupport.cassandra("db_anshan");
		for (String table : Arrays.asList("db_vendor", "cm_raw_history", "cm_upindex", "cm_upindex_pnm", "cm_upindex_history", "cm_pnm_filter"))
			session.execute("truncate " + table);
	}

	@After
	public void close() {
		TestSupport.close(session);
	}

	/** A .dat record: 24 comma fields, field 4 above 0 for an online modem. */
	private static String record(String mac, boolean online, String cmtsIp, String oid, String time) {
		return String.join(",", cmtsIp, "10.1.1.2", mac, "6", online ? "1" : "0", "U1", "2", "3", "714", "55", "36.5", "30.2",
				"1.5", "42", "-", "-", "-", "3.2", "-", SAMPLE, "16", oid, "-", time);
	}

	@Test
	public void dataProcessFillsTheAnshanTables() throws Exception {
		try (Connection mariadb = TestSupport.mariadb()) {
			mariadb.createStatement().execute("delete from CMTS_UPPORT");
			PreparedStatement upport = mariadb.prepareStatement("insert into CMTS_UPPORT(NAME, CMTS_IP, IF_INDEX) values(?,?,?)");
			upport.setString(1, "Upstream 3/0");
			upport.setString(2, "10.0.0.1");
			upport.setInt(3, 3);
			upport.executeUpdate();
		}
		Path dir = SampleJobsTest.dir("data_in/cmts_test");
		// Three lines for aaaa, the first one offline; cm_upindex ends up with the last line's
		// update time.
		Files.write(dir.resolve("a.dat"), Arrays.asList(record("aaaa", false, "10.0.0.1", THOMSON, "2026-12-01 10:00:00"),
				record("aaaa", true, "10.0.0.1", THOMSON, "2026-12-01 10:05:00"),
				record("aaaa", true, "10.0.0.1", THOMSON, "2026-12-01 10:10:00")));
		// an online line with no upstream frequency and one with no pre-eq data, both kept in the raw
		// history only, an unknown vendor, and a line too short to hold an update time
		Files.write(dir.resolve("b.dat"), Arrays.asList(record("dddd", true, "10.0.0.2", THOMSON, "2026-12-01 10:12:00").replace(",55,", ",-,"),
				record("eeee", true, "10.0.0.2", THOMSON, "2026-12-01 10:13:00").replace(SAMPLE, "-"),
				record("bbbb", true, "10.0.0.2", "1.3.6.1.4.1.9999", "2026-12-01 10:15:00"), "10.0.0.2,10.1.1.3,cccc,6,1"));

		CableModemDataProcess.main(new String[] { "127.0.0.1", dir.toString() });

		// Seven raw rows: one for each of the seven lines, the short one and the offline one
		// included.
		assertEquals(7, session.execute("select * from cm_raw_history").all().size());
		assertEquals(0, session.execute("select online_status from cm_raw_history where mac='cccc'").one().getInt(0));
		assertEquals(0, session.execute("select online_status from cm_raw_history where mac='dddd'").one().getInt(0));
		assertEquals(3, session.execute("select * from cm_upindex_history").all().size());

		Row index = session.execute("select * from cm_upindex where mac='aaaa'").one();
		assertEquals("2026-12-01 10:10:00", index.getString("update_time"));
		assertEquals("Upstream 3/0", index.getString("upchannel_name"));
		assertEquals(5, index.getInt("vendor_id"));
		// Matches the 22.3 MTR of the same sample in the decoder test.
		assertEquals(22.29, index.getFloat("mtr"), 0.01);
		// Only aaaa and bbbb reach cm_upindex; the lines for dddd, eeee and cccc do not.
		assertEquals(2, session.execute("select * from cm_upindex").all().size());

		Row pnm = session.execute("select * from cm_upindex_pnm where mac='aaaa'").one();
		assertEquals(24, pnm.getInt("tap_num"));
		assertTrue(pnm.getString("pre_fr"), pnm.getString("pre_fr").startsWith("-7,13,-11,29,-32,61,-121,2042,"));
		assertEquals(128, pnm.getString("icfr_y").split(",").length);
		assertEquals(2000, pnm.getInt("qam_num"));

		Map<Integer, String> vendors = new HashMap<Integer, String>();
		for (Row vendor : session.execute("select id, vendor_name, vendor_oid from db_vendor"))
			vendors.put(vendor.getInt(0), vendor.getString(1) + " " + vendor.getString(2));
		// The unknown OID of bbbb is stored as a new vendor, id 9, named after the MAC that
		// reported it.
		assertEquals(9, vendors.size());
		assertEquals("Thomson " + THOMSON, vendors.get(5));
		assertEquals("Unknown Vendor,MAC:bbbb 1.3.6.1.4.1.9999", vendors.get(9));
	}

	/**
	 * Writes one history row whose other columns follow the MTR: up_snr is 30 + mtr % 7 and nmter
	 * is -mtr, so an infinite MTR also gives a NaN SNR.
	 */
	private void history(String mac, String time, float mtr) {
		session.execute("insert into cm_upindex_history(mac, update_time, cmtsip, up_ifindex, up_snr, nmter, mtr, mrlevel, groupdelay, vmer, tap_num)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?)", mac, time, "10.0.0.1", 3, 30f + mtr % 7, -mtr, mtr, 1.5f, 20, 30f, 24);
	}

	@Test
	public void pnmFilterSummarisesTheWindowOfEachModem() throws Exception {
		for (String mac : Arrays.asList("m1", "m2"))
			session.execute("insert into cm_upindex(mac, cmtsip, up_ifindex, upchannel_name) values(?,?,?,?)", mac, "10.0.0.1", 3, "U3");
		history("m1", "2015-10-01 10:00:00", 24);
		history("m1", "2015-10-02 10:00:00", 26);
		history("m1", "2015-10-03 10:00:00", 28);
		// The window keeps only the three finite October values: this infinite one and the 2016
		// one are left out, as pnum and pmean below show.
		history("m1", "2015-10-04 10:00:00", Float.POSITIVE_INFINITY);
		history("m1", "2016-01-01 10:00:00", 99);
		// m2's only row is from August, outside the window, so its summary row exists with pnum 0.
		history("m2", "2015-08-01 10:00:00", 20);

		CableModemPNMFilter.main(new String[] { "false" });

		Row m1 = session.execute("select * from cm_pnm_filter where mac='m1'").one();
		assertEquals("10.0.0.1", m1.getString("cmtsip"));
		assertEquals(3, m1.getInt("up_ifindex"));
		assertEquals(3, m1.getInt("pnum"));
		// (24 + 26 + 28) / 3 = 26; the deviations -2, 0 and 2 give a sample variance of (4 + 0 +
		// 4) / 2 = 4, so the standard deviation stored as pvar is 2.
		assertEquals(26, m1.getFloat("pmean"), 1e-4);
		// the sample standard deviation of 24, 26, 28
		assertEquals(2, m1.getFloat("pvar"), 1e-4);
		assertEquals(0, session.execute("select pnum from cm_pnm_filter where mac='m2'").one().getInt(0));
	}

	@Test
	public void statisticsSummaryWritesHistoryAndWindowFiles() throws Exception {
		// 250 rows one second apart, from 10:00:00 to 10:04:09, with the MTR cycling from 20 to
		// 29.
		for (int i = 0; i < 250; i++)
			history("38faca56bf58", String.format("2015-10-01 10:%02d:%02d", i / 60, i % 60), 20 + i % 10);
		// a window in which the modem was offline (MTR 0) throughout has no correlation
		for (int i = 0; i < 100; i++)
			history("38faca501e4e", String.format("2015-10-01 11:%02d:%02d", i / 60, i % 60), 0);
		Path out = SampleJobsTest.dir("data_out/cmts");

		CableModemStatisticsSummary.main(new String[] { "127.0.0.1" });

		assertEquals(250, Files.readAllLines(out.resolve("CMH-38faca56bf58.dat")).size());
		// Two lines, consistent with two full 100-row windows in 250 rows.
		assertEquals(2, Files.readAllLines(out.resolve("COR100-CMH-38faca56bf58.dat")).size());
		// The 100 offline rows run to 11:01:39, and the line carries that last row's time; a
		// constant MTR has no spread, so every correlation is NaN.
		assertEquals(Arrays.asList("2015-10-01 11:01:39,NaN,NaN,NaN,NaN,NaN"), Files.readAllLines(out.resolve("COR100-CMH-38faca501e4e.dat")));
		// A MAC this test never inserts still gets a file, which stays empty.
		assertEquals(0, Files.readAllLines(out.resolve("CMH-a089e4aeff2d.dat")).size());
	}
}
