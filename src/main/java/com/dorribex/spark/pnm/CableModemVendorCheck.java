/*
 * A Spark job that tags each cable modem's latest pre-equalization record with a code from 1 to 5,
 * checking it against a vendor table. main takes a CMTS IP list from the first argument, and
 * processMain reads every MAC from the cache, creates the keyspace and tables, and empties the
 * per-modem error table. It then classifies the MACs one partition at a time, with one Cassandra
 * session per partition, keeping only status-6 records whose CMTS IP is in the list. Records not
 * coded 1 go to cm_vendor_checkdata, and the per-code counts, total and run time go to
 * cm_vendor_checkreport.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.pnmlib.meta.PNMVendorDataMemUtil;
import com.dorribex.pnmlib.meta.VendorData;
import com.dorribex.pnmlib.pnm.CableModemPreEQData;
import com.dorribex.spark.util.CacheMgr;
import com.dorribex.spark.util.ConfigUtil;
import com.dorribex.spark.util.IPUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public final class CableModemVendorCheck {

	private static final Logger logger = LoggerFactory.getLogger(CableModemVendorCheck.class);

	private static String cassandraIP;

	private static int cassandraPort = 9042;

	private static String cassandraUserName;

	private static String cassandraPassword;

	private static String keySpaceName = "netwatch";

	/**
	 * Used only when createSchema creates the keyspace; the IF NOT EXISTS clause leaves an
	 * existing keyspace's replication unchanged.
	 */
	private static int replication_factor = 1;

	/**
	 * The trimmed first program argument; IPUtil.parseIp turns it into the list that decides which
	 * modems are kept.
	 */
	private static String cmtsIps;

	static {

		// Runs once when the class is loaded, so any JVM that loads the class, driver or executor,
		// reads these same config keys before getCluster is used.
		cassandraIP = ConfigUtil.getString("cassandra.db.contact_points", "203.0.113.10").get();

		cassandraPort = ConfigUtil.getInt("cassandra.db.port", 9042).get();

		cassandraUserName = ConfigUtil.getString("cassandra.db.user", "<CASSANDRA_USER>").get();

		cassandraPassword = ConfigUtil.getString("cassandra.db.password", "<CASSANDRA_PASSWORD>").get();

		keySpaceName = ConfigUtil.getString("cassandra.db.keyspace", "netwatch").get();

		replication_factor = ConfigUtil.getInt("cassandra.db.replication_factor", 1).get();
	}

	/**
	 * Linear scan by OID, ignoring case; the first match wins, and null is returned when nothing
	 * matches, which the callers turn into code 3. vendorID must not be null, which getPNMData
	 * ensures by storing an empty string.
	 */
	private static VendorData getVendorData(String vendorID, List<VendorData> vendors) {
		for (int i = 0; i < vendors.size(); i++) {
			VendorData v = vendors.get(i);
			if (vendorID.equalsIgnoreCase(v.OID))
				return v;
		}
		return null;
	}

	/**
	 * Decodes the pre-equalization string with the vendor's AmpMax and NibbleType and returns the
	 * squared magnitude of the tap at index 7 as real² + imag². For example, fr[7]=3 and fi[7]=-4
	 * give 9+16=25. Any exception yields 0, so a string that fails to decode gets the same code 5
	 * as a zero tap.
	 */
	private static int getTap8Data(String mac, int AmpMax, int NibbleType, String PRE_DATA) {
		try {
			CableModemPreEQData preData = new CableModemPreEQData(mac, PRE_DATA, AmpMax, NibbleType);
			int[] fr = preData.getCMFR();
			int[] fi = preData.getCMFI();
			return fr[7] * fr[7] + fi[7] * fi[7];
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Builds a new driver Cluster on each call; callers close it through
	 * session.getCluster().closeAsync(), so every connection owns and releases its own cluster.
	 */
	public static com.datastax.driver.core.Cluster getCluster() {
		PlainTextAuthProvider authProvider = new PlainTextAuthProvider(cassandraUserName, cassandraPassword);

		return com.datastax.driver.core.Cluster.builder().addContactPoints(cassandraIP).withPort(cassandraPort)
				.withAuthProvider(authProvider).build();
	}

	public static void main(String[] args) {

		SparkConf sparkConf = new SparkConf().setAppName("PNM_CM_VendorCheck");
		JavaSparkContext ctx = new JavaSparkContext(sparkConf);

		// The Spark context already exists here, so a missing argument exits with status 1 without
		// reaching the finally that stops it.
		if (args.length < 1) {
			System.err.println("Usage: CableModemVendorCheck < file>");
			System.exit(1);
		}

		cmtsIps = args[0].trim();
		List<String> ips = IPUtil.parseIp(cmtsIps);
		// The finally stops the context even when processMain rethrows.
		try {
			processMain(ctx, ips);
		} finally {
			ctx.stop();
		}
	}

	private static void processMain(JavaSparkContext ctx, final List<String> ips) {

		try {

			// startTime is the report's partition key and is parsed back into start_time_number,
			// so it must keep the format getCurrentDateTime produces; begin times the whole run up
			// to the report save.
			String startTime = getCurrentDateTime();
			long begin = System.currentTimeMillis();

			ArrayList<String> cmList = getMACList();

			long end = System.currentTimeMillis();
			logger.info(
					"=== getCMList from Redis  with " + (end - begin) + " ms, records number:" + cmList.size()
					);
			// The vendor list is loaded once on the driver and captured by the partition closure,
			// so Spark serializes it into each task.
			VendorConfService vendorConfService = new VendorConfService();
			final List<VendorData> vendors = vendorConfService.getVendors();

			// The schema is created and the error table truncated before any partition runs, so
			// cm_vendor_checkdata holds only this run's errors.
			createSchema();
			clearCheckErrorTable();

			JavaRDD<CMVendorCheckData> results = ctx.parallelize(cmList)
					.mapPartitions(t -> {
						// One session, and so one cluster, per partition; the finally closes it
						// even if a MAC throws midway.
						Session session = getCluster().connect(keySpaceName);
						List<CMVendorCheckData> list = new ArrayList<CMVendorCheckData>();

						try {
							t.forEachRemaining(mac -> {
								// load the latest pre-equalization data of the modem and classify it
								CMVendorCheckData data = getPNMData(mac.toLowerCase(), session);

								// MAC "0" marks a latest record whose status is not 6, and such
								// modems are dropped without a code.
								if (!data.MAC.equals("0")) {
									// A MAC with no row, or a failed query, keeps the empty-string
									// defaults; it passes the test above but is dropped here
									// unless the IP list holds an empty string.
									if (ips.contains(data.CMTS_IP)) {

										// The codes are tested in this order: 2 for an empty
										// vendor id, 3 for an id not in the table, 4 for empty
										// pre-data, 5 for a zero tap-8 value, and 1 otherwise.
										// Every kept record therefore ends with a code from 1 to
										// 5, never 0.
										VendorData vendor = getVendorData(data.VENDOR_ID, vendors);

										if (data.VENDOR_ID.length() == 0)
											data.ERR_CODE = 2;
										else if (vendor == null) {
											data.ERR_CODE = 3;
											logger.info("3=============" + "CMMAC=" + data.MAC + "," + "CMIP=" + data.CM_IP
													+ "," + "CMTSIP=" + data.CMTS_IP + "," + "VENDORID=" + data.VENDOR_ID
													+ "," + "PRE_DATA=" + data.PRE_DATA);
										} else if (data.PRE_DATA.length() == 0)
											data.ERR_CODE = 4;
										else if (getTap8Data(mac, vendor.AmpMax, vendor.NibbleType, data.PRE_DATA) == 0) {
											data.ERR_CODE = 5;
											logger.info(
													"5-------------" + "CMMAC=" + data.MAC + "," + "CMIP=" + data.CM_IP
															+ "," + "CMTSIP=" + data.CMTS_IP + "," + "VENDORID="
															+ data.VENDOR_ID + "," + "PRE_DATA=" + data.PRE_DATA);
										} else
											data.ERR_CODE = 1;

										list.add(data);
									}
								}
							});
						} finally {
							session.getCluster().closeAsync();
						}
						// The list is filled completely before it is returned, because Spark reads
						// the iterator after the finally has already closed the session.
						return list.iterator();
					});
			results.coalesce(4).persist(StorageLevel.MEMORY_AND_DISK());
			// Counts only the kept modems (status 6 with a listed CMTS IP), not every MAC read
			// from the cache.
			long cmTotal = results.count();

			// Error records are those with codes 2 to 5.
			JavaRDD<CMVendorCheckData> errorResults = results
					.filter(k -> k.ERR_CODE != 1);

			// save the error data to db
			errorResults.mapPartitions(t -> {
				// The mapPartitions is lazy, so the count() after it is what makes the inserts
				// run; the list is returned only so there is something to count.
				Session session = getCluster().connect(keySpaceName);

				List<CMVendorCheckData> list = new ArrayList<CMVendorCheckData>();

				t.forEachRemaining(d -> {
					saveCheckErrorData(d, session);
					list.add(d);
				});
				session.getCluster().closeAsync();
				return list.iterator();
			}).count();

			// Each record becomes a (code, 1) pair, and the zero pairs for 1 to 5 are merged in,
			// summed by key, sorted and stripped to counts. Codes 1,1,3 give [2,0,1,0,0]. The keys
			// are strings, but single digits sort as numbers, and since codes are only 1 to 5 the
			// list has five entries.
			List<Integer> codeList = results
					.mapToPair(c -> {
						return new Tuple2<String, Integer>(c.ERR_CODE + "", 1);
					})
					// a count of 0 for each code 1 to 5, so that a code no modem has keeps its place
					.union(ctx.parallelize(Arrays.asList(1, 2, 3, 4, 5))
							.mapToPair(c -> new Tuple2<String, Integer>(c + "", 0)))
					.reduceByKey((i1, i2) -> {
						return i1 + i2;
					})
					.sortByKey()
				.map(x -> {
					return x._2;
				})
				.collect();
			logger.info("codeList size="+(codeList != null ? codeList.size():0));
			saveCheckErrorReport(startTime, System.currentTimeMillis() - begin, cmTotal, codeList);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Local time to the millisecond; saveCheckErrorReport parses it back with the same pattern.
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return df.format(new Date());
	}

	private static ArrayList<String> getMACList() {
		return (ArrayList<String>) CacheMgr.getAllMac();
	}

	/**
	 * Opens its own cluster for a single lookup and returns null when connecting or querying
	 * throws; CMVendorCheckFunction calls this form.
	 */
	private static CMVendorCheckData getPNMData(String mac) {
		Session session = null;
		try {
			session = getCluster().connect(keySpaceName);
			return getPNMData(mac, session);
		} catch (Exception ex) {
			logger.error("get PNM DATA failure", ex);
		} finally {
			if (session != null) {
				session.getCluster().closeAsync();
			}
		}
		return null;
	}

	/**
	 * Returns a fresh record in every case: it is filled from the newest row by dts, keeps empty
	 * strings when there is no row, and keeps whatever fields were already set if the query
	 * throws.
	 */
	private static CMVendorCheckData getPNMData(String mac, Session session) {
		CMVendorCheckData d = new CMVendorCheckData();

		try {

			ResultSet resultSet = session.execute(
					"SELECT mac_addr,ip_addr,cmtsip,vendor_id,pre_data,cm_status FROM h_cm_cablemodem_predata where mac_addr=?"
							+ " order by dts desc limit 1", mac);
			if (resultSet != null) {
				Iterator<Row> iterator = resultSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					
					int cmStatus = row.getInt("cm_status");
					
					// only status 6 is used; other modems are marked with "0" and skipped
					if(cmStatus ==  6) {
						d.MAC = row.getString("mac_addr");
						d.CMTS_IP = row.getString("cmtsip");
						// a null vendor id or pre-data reads as empty, so it gets code 2 or 4
						d.VENDOR_ID = row.isNull("vendor_id") ? "" : row.getString("vendor_id");
						d.CM_IP = row.getString("ip_addr");
						d.PRE_DATA = row.isNull("pre_data") ? "" : row.getString("pre_data");
					} else {
						d.MAC = "0";
						d.CMTS_IP = "0";
						d.VENDOR_ID = "0";
						d.CM_IP = "0";
						d.PRE_DATA = "0";						
					}
					// Only the first row is read, which with limit 1 is the newest.
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("get PNM DATA failure", ex);
		}

		return d;
	}

	/**
	 * Connects without a keyspace because the keyspace may not exist yet; the IF NOT EXISTS
	 * clauses make a rerun change nothing.
	 */
	private static void createSchema() {
		logger.info("begin create schema...");
		Session session = getCluster().connect();
		session.execute("CREATE KEYSPACE IF NOT EXISTS " + keySpaceName
				+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': " + replication_factor + "}");
		logger.info("create keyspace complate!");

		// The key (MAC, ERR_CODE) keeps one row per modem and code; a repeated insert for the same
		// pair overwrites that row.
		session.execute("CREATE TABLE IF NOT EXISTS " + keySpaceName + ".cm_vendor_checkdata(" + "MAC text,"
				+ "CMTS_IP text," + "CM_IP text," + "ERR_CODE int, " + "PRIMARY KEY(MAC,ERR_CODE)" + ")"
				+ " WITH CLUSTERING ORDER BY (ERR_CODE ASC)");

		logger.info("create table cm_vendor_checkdata complate!");

		// The secondary indexes let rows be looked up by modem IP or CMTS IP without the MAC.
		session.execute("CREATE INDEX IF NOT EXISTS ON " + keySpaceName + ".cm_vendor_checkdata(CM_IP);");
		logger.info("create index on cm_vendor_checkdata(CM_IP)");

		session.execute("CREATE INDEX IF NOT EXISTS ON " + keySpaceName + ".cm_vendor_checkdata(CMTS_IP);");
		logger.info("create index on cm_vendor_checkdata(CMTS_IP)");

		// create cm_vendor_checkreport
		session.execute("CREATE TABLE IF NOT EXISTS " + keySpaceName + ".cm_vendor_checkreport(" + "start_time text,"
				+ "run_time bigint," + "cm_total int," + "err_code1 int," + "err_code2 int," + "err_code3 int,"
				+ "err_code4 int," + "err_code5 int," + "start_time_number bigint," + "PRIMARY KEY(start_time,start_time_number)"
				+ ")" + " WITH CLUSTERING ORDER BY (start_time_number DESC)");
		logger.info("create table cm_vendor_checkreport complate!");

		logger.info("create schema complate!");
		session.getCluster().closeAsync();
	}

	/**
	 * A failure is logged but not rethrown, so the job goes on with the previous run's rows still
	 * in the table.
	 */
	private static void clearCheckErrorTable() {
		Session session = null;
		try {
			session = getCluster().connect(keySpaceName);
			session.execute("truncate cm_vendor_checkdata");
			logger.info("truncate cm_vendor_checkdata complate!");
		} catch (Exception ex) {
			logger.error("clearCheckErrorTable failure", ex);
		} finally {
			if (session != null)
				session.getCluster().closeAsync();
		}
	}

	private static void saveCheckErrorData(CMVendorCheckData data) {

		Session session = null;
		try {
			session = getCluster().connect(keySpaceName);
			saveCheckErrorData(data, session);
		} catch (Exception ex) {
			logger.error("saveCheckErrorData failure", ex);
		} finally {
			if (session != null)
				session.getCluster().closeAsync();
		}

	}

	/**
	 * A failed insert is logged and swallowed, so one bad row does not stop the rest of its
	 * partition.
	 */
	private static void saveCheckErrorData(CMVendorCheckData data, Session session) {

		try {

			String cql = "insert into cm_vendor_checkdata(mac,cmts_ip,cm_ip,err_code) values(?,?,?,?)";
			session.execute(cql, data.MAC, data.CMTS_IP, data.CM_IP, data.ERR_CODE);
		} catch (Exception ex) {
			logger.error("saveCheckErrorData failure", ex);
		}

	}

	/**
	 * Opens its own cluster for the single report insert and closes it afterwards.
	 */
	private static void saveCheckErrorReport(String startTime, long runTime, long cmTotal, List<Integer> codeList) {

		Session session = null;
		try {
			session = getCluster().connect(keySpaceName);
			saveCheckErrorReport(startTime, runTime, cmTotal, codeList, session);
		} catch (Exception ex) {
			logger.error("saveCheckErrorReport failure", ex);
		} finally {
			if (session != null)
				session.getCluster().closeAsync();
		}
	}

	/**
	 * Builds a literal CQL insert in which startTime is quoted and start_time_number is startTime
	 * parsed back to epoch milliseconds. With five or more counts, the first five become err_code1
	 * to err_code5. With exactly four, entries 0 and 1 become codes 1 and 2, err_code3 is written
	 * as 0, and entries 2 and 3 become codes 4 and 5. Any other size writes nothing.
	 */
	private static void saveCheckErrorReport(String startTime, long runTime, long cmTotal, List<Integer> codeList,
			Session session) {
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String cql = "";
			if (codeList.size() > 4)

				cql = "insert into cm_vendor_checkreport(start_time,run_time,cm_total,err_code1,err_code2,err_code3,err_code4,err_code5,start_time_number) values(" + "'"
						+ startTime + "'," + runTime + "," + cmTotal + "," + codeList.get(0) + "," + codeList.get(1)
						+ "," + codeList.get(2) + "," + codeList.get(3) + "," + codeList.get(4) + ","+df.parse(startTime).getTime()+")";
			else if (codeList.size() == 4)
				cql = "insert into cm_vendor_checkreport(start_time,run_time,cm_total,err_code1,err_code2,err_code3,err_code4,err_code5,start_time_number) values(" + "'"
						+ startTime + "'," + runTime + "," + cmTotal + "," + codeList.get(0) + "," + codeList.get(1)
						+ ",0" + "," + codeList.get(2) + "," + codeList.get(3) + "," +df.parse(startTime).getTime()+ ")";

			if (cql.length() > 0) {
				logger.info("save check error report=" + cql);

				session.execute(cql);
			} else
				logger.info("codeList is valid");
		} catch (Exception ex) {
			logger.error("saveCheckErrorReport failure", ex);
		}
	}

	/**
	 * A per-MAC mapper that classifies in the same order as processMain, but without the status
	 * and CMTS IP filters, and opens a cluster for every call through the one-argument getPNMData.
	 */
	public static class CMVendorCheckFunction implements Function<String, CMVendorCheckData>, Serializable {

		String CassandraIP;
		String KeySpace;
		ArrayList<VendorData> vendors;

		public CMVendorCheckFunction(String cassandraIP, String keySpace) {
			this.CassandraIP = cassandraIP;
			this.KeySpace = keySpace;

			// The vendor table is loaded in the constructor, so it is built where the function is
			// created and shipped with it when Spark serializes the function.
			PNMVendorDataMemUtil vendorMemUtil = new PNMVendorDataMemUtil();
			vendors = vendorMemUtil.loadVendorData();
		}

		@Override
		public CMVendorCheckData call(String mac) {

			CMVendorCheckData data = new CMVendorCheckData();
			try {

				data = getPNMData(mac);

				VendorData vendor = getVendorData(data.VENDOR_ID, vendors);

				if (data.VENDOR_ID.length() == 0)
					data.ERR_CODE = 2;
				else if (vendor == null)
					data.ERR_CODE = 3;
				else if (data.PRE_DATA.length() == 0)
					data.ERR_CODE = 4;
				else if (getTap8Data(mac, vendor.AmpMax, vendor.NibbleType, data.PRE_DATA) == 0)
					data.ERR_CODE = 5;
				else
					data.ERR_CODE = 1;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return data;
		}

	}

	/**
	 * A mutable record that Spark ships between tasks; the empty-string defaults are what a MAC
	 * with no stored row keeps, and ERR_CODE stays 0 until it is classified.
	 */
	public static class CMVendorCheckData implements Serializable {

		public String VENDOR_ID = "";
		public String CMTS_IP = "";
		public String CM_IP = "";
		public String MAC = "";
		public String PRE_DATA = "";
		public int ERR_CODE = 0;

	}
}
