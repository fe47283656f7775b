/*
 * Runs the netwatch Spark jobs end to end against live Cassandra, Redis and PostgreSQL. Each test
 * seeds modem readings into h_cm_cablemodem_predata and MACs into the ALLMAC Redis set, runs a
 * job's main inside TestSupport.closesItsClusters, then reads back what the job wrote. The MTR
 * filters are checked for which modems they keep, the mean and spread they store and the report
 * counts, which are also mirrored in PostgreSQL. The vendor check is checked for its error codes
 * and report columns. Every test relies on emptyTables having cleared all three stores first, and
 * the vendor tests write conf/vendor.json before the job runs.
 */
package com.dorribex.spark.pnm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.dorribex.spark.TestSupport;
import com.dorribex.spark.util.PostgreMgr;

import redis.clients.jedis.Jedis;

/**
 * The jobs on keyspace netwatch, fed from the Redis MAC list and h_cm_cablemodem_predata.
 */
public class NetwatchJobsTest {

	static final String SAMPLE = AnshanJobsTest.SAMPLE;
	static final String THOMSON = AnshanJobsTest.THOMSON;
	/**
	 * A whole minute in milliseconds (DTS % 60000 is 0), so the reading at DTS + i*1000 gets
	 * second i in its update_time.
	 */
	static final long DTS = 1764583200000L;

	/**
	 * Opened fresh in emptyTables for each test and closed in close.
	 */
	private Session session;

	@Before
	public void emptyTables() throws Exception {
		// The session must be open before the loop, which truncates every table the keyspace's
		// metadata lists, so no test sees rows left by an earlier one.
		session = TestSupport.cassandra("netwatch");
		for (TableMetadata table : session.getCluster().getMetadata().getKeyspace("netwatch").getTables())
			session.execute("truncate " + table.getName());
		try (Jedis redis = TestSupport.redis()) {
			// Clears the modem set that macs fills and the handle log that the first MTR test
			// fills.
			redis.del("ALLMAC", "BADCMHANDLELOGS");
		}
		try (Connection postgres = PostgreMgr.getConn()) {
			// The MTR filter also writes these two PostgreSQL tables, so they are emptied as well.
			postgres.createStatement().execute("delete from cm_mtr_data");
			postgres.createStatement().execute("delete from cm_mtr_report");
		}
	}

	@After
	public void close() {
		TestSupport.close(session);
	}

	/**
	 * Derives every stored value from the arguments: up_freq is 30 + channel (channel 2 gives
	 * 32.0), up_snr is 30 + mtr/10, grid_id is always 7, and update_time ends in the unpadded
	 * second within the minute, so DTS + 3000 ends in ':3'.
	 */
	private void reading(String mac, long dts, double mtr, int channel, String cmtsIp) {
		session.execute("insert into h_cm_cablemodem_predata(mac_addr, dts, up_freq, mtr, up_snr, update_time, cmtsip, grid_id, ch_id)"
				+ " values(?,?,?,?,?,?,?,?,?)", mac, dts, 30f + channel, mtr, 30f + (float) mtr / 10, "2025-12-01 10:00:" + (dts % 60000) / 1000,
				cmtsIp, 7L, channel);
	}

	/** Ten readings, a second apart: MTR 10 and 20 in turn (mean 15, spread 5) when bad, about 30 when good. */
	private void readings(String mac, long from, boolean bad, int channel, String cmtsIp) {
		// When bad, i = 0..9 gives 10, 20, 10, ..., so the population spread is 5; when good it
		// gives 30 and 31 in turn.
		for (int i = 0; i < 10; i++)
			reading(mac, from + i * 1000, bad ? 10 + 10 * (i % 2) : 30 + i % 2, channel, cmtsIp);
	}

	private static void macs(String... macs) {
		try (Jedis redis = TestSupport.redis()) {
			redis.sadd("ALLMAC", macs);
		}
	}

	@Test
	public void mtrFilterReportsBadModemsThatAreNotHandled() throws Exception {
		// Three modems are in the set, so cm_total comes out as 3 even though only one row
		// survives.
		macs("bad", "good", "handled");
		readings("bad", DTS, true, 1, "10.0.0.1");
		readings("good", DTS, false, 1, "10.0.0.1");
		readings("handled", DTS, true, 1, "10.0.0.1");
		try (Jedis redis = TestSupport.redis()) {
			// A PROCESSED handle entry one minute after the readings keeps this bad modem out of
			// cm_mtr_data, while it still counts toward cm_total.
			redis.hset("BADCMHANDLELOGS", "handled", "{\"cmMac\":\"handled\",\"dts\":" + (DTS + 60000) + ",\"handleStatus\":\"PROCESSED\"}");
		}

		TestSupport.closesItsClusters(() -> CableModemMTRFilter.main(new String[] { "200", "20", "3" }));

		List<Row> rows = session.execute("select mac, mtr_avg, mtr_var, vcm from cm_mtr_data").all();
		assertEquals(1, rows.size());
		assertEquals("bad", rows.get(0).getString("mac"));
		assertEquals(15, rows.get(0).getFloat("mtr_avg"), 1e-4);
		assertEquals(5, rows.get(0).getFloat("mtr_var"), 1e-4);
		// vcm is the number of readings behind the statistics, here the ten written by readings.
		assertEquals(10, rows.get(0).getInt("vcm"));
		assertEquals("bad", session.execute("select mac from cm_mtr_data_grid").one().getString(0));
		Row report = session.execute("select cm_total, cm_mtr_bad from cm_mtr_report").one();
		assertEquals(3, report.getInt(0));
		assertEquals(1, report.getInt(1));

		try (Connection postgres = PostgreMgr.getConn()) {
			ResultSet data = postgres.createStatement().executeQuery("select mac, grid_id from cm_mtr_data");
			data.next();
			assertEquals("bad", data.getString(1));
			// grid_id 7 is the constant each reading stores, and the following next() returning
			// false shows that only one row reached PostgreSQL.
			assertEquals(7, data.getLong(2));
			assertEquals(false, data.next());
			ResultSet pgReport = postgres.createStatement().executeQuery("select cm_total, cm_mtr_bad from cm_mtr_report");
			pgReport.next();
			assertEquals(3, pgReport.getLong(1));
			assertEquals(1, pgReport.getLong(2));
		}
	}

	@Test
	public void mtrFilterKeepsBadModemsThatShareAStartTime() throws Exception {
		// Both modems' readings carry identical dts values, so keying rows by start time alone
		// would merge the two into one.
		macs("bad1", "bad2");
		readings("bad1", DTS, true, 1, "10.0.0.1");
		readings("bad2", DTS, true, 1, "10.0.0.1");

		TestSupport.closesItsClusters(() -> CableModemMTRFilter.main(new String[] { "200", "20", "3" }));

		assertEquals(2, session.execute("select mac from cm_mtr_data").all().size());
		assertEquals(2, session.execute("select mac from cm_mtr_data_grid").all().size());
	}

	@Test
	public void channelMtrFilterSavesEveryChannelOfABadModem() throws Exception {
		macs("twochannels", "elsewhere");
		// Channel 1 is bad; channel 2, starting 20 s later, is good. Both channels are expected in
		// the output because the modem as a whole is bad.
		readings("twochannels", DTS, true, 1, "172.18.5.196");
		readings("twochannels", DTS + 20000, false, 2, "172.18.5.196");
		// This modem is bad but sits on another CMTS address, and it appears in neither the data
		// nor the report count of 1.
		readings("elsewhere", DTS, true, 1, "10.0.0.9");

		TestSupport.closesItsClusters(() -> CableModemChannelMTRFilter.main(new String[] { "200", "20", "3" }));

		Map<String, Float> spreads = new TreeMap<String, Float>();
		for (Row row : session.execute("select mac, up_freq, mtr_var from cm_mtr_data"))
			spreads.put(row.getString("mac") + " " + row.getString("up_freq"), row.getFloat("mtr_var"));
		// TreeMap sorts the keys, so the text does not depend on the order Cassandra returns rows
		// in; 31.0 and 32.0 are channels 1 and 2.
		assertEquals("[twochannels 31.0, twochannels 32.0]", spreads.keySet().toString());
		// Channel 1's alternating 10 and 20 give a spread of 5, as in the whole-modem test.
		assertEquals(5, spreads.get("twochannels 31.0"), 1e-4);
		Row report = session.execute("select cm_total, cm_mtr_bad from cm_mtr_report").one();
		assertEquals(1, report.getInt(0));
		assertEquals(1, report.getInt(1));
	}

	@Test
	public void channelMtrFilterKeepsChannelsThatShareAStartTime() throws Exception {
		macs("bad1", "bad2");
		for (String mac : new String[] { "bad1", "bad2" }) {
			readings(mac, DTS, true, 1, "172.18.5.196");
			// one reading on channel 2, so its start time is empty and its dts 0
			reading(mac, DTS + 20000, 15, 2, "172.18.5.196");
		}

		TestSupport.closesItsClusters(() -> CableModemChannelMTRFilter.main(new String[] { "200", "20", "3" }));

		// Two modems times two channels gives four rows, even though each modem's channel 2 has
		// only a single reading.
		assertEquals(4, session.execute("select mac from cm_mtr_data").all().size());
	}

	@Test
	public void channelMtrFilterReadsMoreRowsThanOnePage() throws Exception {
		macs("long");
		// the driver fetches 5000 rows a page
		for (int i = 0; i < 5001; i++)
			reading("long", DTS + i * 1000L, 10 + 10 * (i % 2), 1, "172.18.5.196");

		TestSupport.closesItsClusters(() -> CableModemChannelMTRFilter.main(new String[] { "6000", "20", "3" }));

		// Only the first job argument differs from the other filter runs. A vcm of 5001 shows that
		// rows beyond the first page were counted.
		assertEquals(5001, session.execute("select vcm from cm_mtr_data").one().getInt(0));
	}

	/**
	 * Writes one status-6 row at DTS with a fixed ip_addr. vendor_id and pre_data may be empty or
	 * null to drive the vendor check's error codes.
	 */
	private void latest(String mac, String cmtsIp, String vendorId, String preData) {
		session.execute("insert into h_cm_cablemodem_predata(mac_addr, dts, cmtsip, ip_addr, vendor_id, pre_data, cm_status)"
				+ " values(?,?,?,?,?,?,?)", mac, DTS, cmtsIp, "10.1.1.1", vendorId, preData, 6);
	}

	@Test
	public void vendorCheckClassifiesTheNewestRowOfEachModem() throws Exception {
		// conf/vendor.json must name the Thomson OID with both ampMax and nibbleType before the
		// job runs.
		thomson(",\"ampMax\":2047,\"nibbleType\":3");
		// V1 is upper case in the set while its row is v1, yet v1 is still counted, as cm_total 5
		// and err_code1 1 show.
		macs("V1", "v2", "v3", "v4", "v5", "v6", "v7");
		latest("v1", "10.0.0.1", THOMSON, SAMPLE);
		latest("v2", "10.0.0.2", "", SAMPLE);
		latest("v3", "10.0.0.1", "1.3.6.1.4.1.9999", SAMPLE);
		latest("v4", "10.0.0.1", THOMSON, "");
		latest("v5", "10.0.0.1", THOMSON, SAMPLE.replace("07:fa:00:00", "00:00:00:00"));
		// v6's address lies outside the range passed to the job, so it is not among the five
		// modems checked.
		latest("v6", "10.0.0.9", THOMSON, "");
		// an older row in status 6 does not count when the newest is in another state
		latest("v7", "10.0.0.1", "", SAMPLE);
		// A dts of DTS + 1 makes this status-1 row v7's newest, so v7 drops out of the check.
		session.execute("insert into h_cm_cablemodem_predata(mac_addr, dts, cm_status) values(?,?,?)", "v7", DTS + 1, 1);

		// The padded range argument checks that the job trims its input before expanding it.
		TestSupport.closesItsClusters(() -> CableModemVendorCheck.main(new String[] { " 10.0.0.1-10.0.0.2 " }));

		Map<String, Integer> codes = new TreeMap<String, Integer>();
		for (Row row : session.execute("select mac, err_code from cm_vendor_checkdata"))
			codes.put(row.getString(0), row.getInt(1));
		// Only failing modems reach cm_vendor_checkdata: v2 has an empty vendor, v3 an unknown
		// OID, v4 empty pre_data and v5 altered pre_data. v1 gets code 1 and shows up only in the
		// report.
		assertEquals("{v2=2, v3=3, v4=4, v5=5}", codes.toString());
		Row report = session.execute("select * from cm_vendor_checkreport").one();
		assertEquals(5, report.getInt("cm_total"));
		// Each of the five modems gets a different code, so every column holds 1.
		for (int code = 1; code <= 5; code++)
			assertEquals(1, report.getInt("err_code" + code));

		// the single-modem check of other callers, on the library's vendor table
		CableModemVendorCheck.CMVendorCheckFunction check = new CableModemVendorCheck.CMVendorCheckFunction("127.0.0.1", "netwatch");
		// Called one MAC at a time, v1 and v3 get the same codes the batch job gave them.
		assertEquals(1, check.call("v1").ERR_CODE);
		assertEquals(3, check.call("v3").ERR_CODE);
	}

	private static void thomson(String fields) throws Exception {
		Files.createDirectories(Paths.get("conf"));
		// fields is spliced into the single Thomson object, so a test can drop nibbleType to make
		// the configuration incomplete.
		Files.write(Paths.get("conf", "vendor.json"), ("{\"vendorData\":[{\"name\":\"Thomson\",\"oid\":\"" + THOMSON + "\"" + fields + "}]}")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void vendorCheckReportKeepsEachCodeInItsColumn() throws Exception {
		thomson(",\"ampMax\":2047,\"nibbleType\":3");
		macs("v1", "v2", "v3", "v4");
		latest("v1", "10.0.0.1", THOMSON, SAMPLE);
		latest("v2", "10.0.0.1", "", SAMPLE);
		latest("v3", "10.0.0.1", "1.3.6.1.4.1.9999", SAMPLE);
		latest("v4", "10.0.0.1", THOMSON, "");

		TestSupport.closesItsClusters(() -> CableModemVendorCheck.main(new String[] { "10.0.0.1" }));

		Row report = session.execute("select * from cm_vendor_checkreport").one();
		for (int code = 1; code <= 5; code++)
			assertEquals("err_code" + code, code < 5 ? 1 : 0, report.getInt("err_code" + code));
	}

	@Test
	public void vendorCheckTakesANullVendorOrPreDataAsEmpty() throws Exception {
		thomson(",\"ampMax\":2047,\"nibbleType\":3");
		macs("v2", "v4");
		// A null vendor_id and a null pre_data must give the same codes, 2 and 4, that the empty
		// strings gave in the first vendor test.
		latest("v2", "10.0.0.1", null, SAMPLE);
		latest("v4", "10.0.0.1", THOMSON, null);

		TestSupport.closesItsClusters(() -> CableModemVendorCheck.main(new String[] { "10.0.0.1" }));

		Map<String, Integer> codes = new TreeMap<String, Integer>();
		for (Row row : session.execute("select mac, err_code from cm_vendor_checkdata"))
			codes.put(row.getString(0), row.getInt(1));
		assertEquals("{v2=2, v4=4}", codes.toString());
	}

	@Test
	public void vendorCheckFailsWhenAVendorLacksItsNibbleType() throws Exception {
		thomson(",\"ampMax\":2047");
		try {
			// fail throws AssertionError, which is not a RuntimeException, so a job that returns
			// normally still fails the test instead of being swallowed by the catch.
			CableModemVendorCheck.main(new String[] { "10.0.0.1" });
			fail("the job ended as if it had run");
		} catch (RuntimeException expected) {
		}
	}
}
