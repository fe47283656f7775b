/*
 * Reads cable modem upstream measurements from Cassandra and turns them into files and Spark
 * statistics. main creates a Spark context, and calculateNetworkCMSummary opens a Cassandra
 * session, loads the cm_upindex key list, then runs loadAndSaveCMIndexHistoryData for a fixed set
 * of mac values. For each mac, its cm_upindex_history rows go to a CSV history file. Those rows
 * are then cut into 100-row windows, and each window's averages and Pearson SNR/MTR correlation go
 * to a second file. Other helpers load full cm_upindex rows, write them to a file, or print column
 * statistics and a kernel density estimate per metric. The Spark context and cluster are passed
 * down as parameters and closed by the method that opened them, after all calls finish.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.spark.pnm.CableModemDataProcess.RawCMData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.stat.KernelDensity;
import org.apache.spark.mllib.stat.MultivariateStatisticalSummary;
import org.apache.spark.mllib.stat.Statistics;

public final class CableModemStatisticsSummary {
	/**
	 * With one or two arguments, the first, trimmed, becomes the Cassandra contact point; any
	 * other count keeps the built-in default, and a second argument is never read.
	 */
	public static void main(String[] args) {

		String cassandraIP="203.0.113.10";
		if(args.length==1 ||args.length==2)
		{
			cassandraIP=args[0].trim();
		}

		SparkConf sparkConf = new SparkConf().setAppName("PNM_CM_Statistic_Test");
		JavaSparkContext jsc = new JavaSparkContext(sparkConf);
		
		calculateNetworkCMSummary(jsc, cassandraIP,"db_anshan");
		
		// Stopped only after the whole summary returns, because every Spark job below runs on this
		// context.
		jsc.stop();
	}

	private static void calculateNetworkCMSummary(JavaSparkContext jsc, String cassandraIP, String cassandraKeySpace) {

		// Building the cluster does not connect yet, so the timeout raised to 60000 ms below still
		// applies when connect() opens the session.
		Cluster cluster = Cluster.builder().addContactPoint(cassandraIP).build();
		System.out.println("=== default Cassandra ConnectTimeoutMillis: "+cluster.getConfiguration().getSocketOptions().getConnectTimeoutMillis()+" ms");
		cluster.getConfiguration().getSocketOptions().setConnectTimeoutMillis(60000);
		try {
			Session session = cluster.connect(cassandraKeySpace);

			// === Step 1. check the CM list
			long t1=System.currentTimeMillis();
			// Here the key list only feeds the printed load time and record count.
			ArrayList<CMKeyData> cm_index_arrList = CableModemStatisticsSummary.loadCMIndexKey(session);
			long t2=System.currentTimeMillis();
			System.out.println("=== Load CM_UPINDEX Key  with "+(t2-t1)+" ms, records number:"+cm_index_arrList.size());

			// Use CMH data.
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "38faca56bf58");
			// Each call queries one mac value on its own and overwrites that mac's two output
			// files, so the calls are independent and their order only affects log order.
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "38faca501e4e");
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "38faca502f36");
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "38faca5020a2");
			
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "5cc6d03bcff7");
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "5cc6d035b6f2");
			
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "a089e4aeeeee");
			CableModemStatisticsSummary.loadAndSaveCMIndexHistoryData(jsc, session, "a089e4aeff2d");

		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Closing in finally releases the driver's connections even when connect or a load
			// throws; exceptions are printed and not rethrown.
			cluster.close();
		}
	}

	/**
	 * Only rows with UP_SNR above zero contribute; MTR also skips infinities, and VMER also skips
	 * non-positive values, so those two lists can be shorter than the others.
	 */
	private static void calculateAllIndexSummary(JavaSparkContext jsc, ArrayList<RawCMData> cmInfoData_arrList) {
		List<Double> upsnrList = new ArrayList(cmInfoData_arrList.size());
		List<Double> nmterList = new ArrayList(cmInfoData_arrList.size());
		List<Double> mtrList = new ArrayList(cmInfoData_arrList.size());
		List<Double> mrLevelList = new ArrayList(cmInfoData_arrList.size());
		List<Double> groupDelayList = new ArrayList(cmInfoData_arrList.size());
		List<Double> vmerList = new ArrayList(cmInfoData_arrList.size());
		for (int i = 0; i < cmInfoData_arrList.size(); i++) {
			RawCMData data = cmInfoData_arrList.get(i);
			if (data.UP_SNR > 0) {
				// Going through Float.toString keeps the float's short decimal form: 0.1f becomes
				// 0.1 rather than 0.10000000149011612 from a direct widening.
				upsnrList.add(Double.parseDouble(new Float(data.UP_SNR).toString()));
				nmterList.add(Double.parseDouble(new Float(data.NMTER).toString()));
				if (data.MTR != Float.NEGATIVE_INFINITY && data.MTR != Float.POSITIVE_INFINITY)
					mtrList.add(Double.parseDouble(new Float(data.MTR).toString()));
				mrLevelList.add(Double.parseDouble(new Float(data.MRLevel).toString()));
				// GroupDelay is an int; multiplying by 1.0 makes a double, so 12 is recorded as
				// 12.0.
				groupDelayList.add(Double.parseDouble(new Float(data.GroupDelay * 1.0).toString()));
				if (data.VMER != Float.NEGATIVE_INFINITY && data.VMER != Float.POSITIVE_INFINITY && data.VMER > 0)
					vmerList.add(Double.parseDouble(new Float(data.VMER).toString()));
			}
		}

		// === calculate the summary for every index
		calculateIndexSummary(jsc, "UP_SNR", upsnrList);
		calculateIndexSummary(jsc, "NMTER", nmterList);
		calculateIndexSummary(jsc, "MTR", mtrList);
		calculateIndexSummary(jsc, "MR_LEVEL", mrLevelList);
		calculateIndexSummary(jsc, "Group Delay", groupDelayList);
		calculateIndexSummary(jsc, "vMER", vmerList);
	}

	private static void calculateIndexSummary(JavaSparkContext jsc, String indexName, List<Double> indexValue) {

		// Spreads the values over two partitions; an empty list still produces an RDD, but the
		// statistics then have count zero.
		JavaRDD<Double> calculateRDD = jsc.parallelize(indexValue, 2);
		JavaRDD<Vector> vectRDD = calculateRDD.map(new Function<Double, Vector>() {
			@Override
			public Vector call(Double a) throws Exception {
				// A dense vector from the value plus an empty tail has one element, so colStats
				// treats the data as a single column and each summary field is a one-element
				// vector.
				return Vectors.dense(a, new double[0]);
			}
		});

		// colStats computes mean, variance, nonzero count, max, min and both norms in one pass
		// over the RDD.
		MultivariateStatisticalSummary index_value_summary = Statistics.colStats(vectRDD.rdd());

		// Summary of one index
		System.out.println("Global Network Summary For " + indexName);
		System.out.println("mean=" + index_value_summary.mean());
		System.out.println("variance=" + index_value_summary.variance());
		System.out.println("nuber of nozeros=" + index_value_summary.numNonzeros());
		System.out.println("Count=" + index_value_summary.count() + "," + "max=" + index_value_summary.max() + ","
				+ "min=" + index_value_summary.min());
		System.out.println("L1 norm=" + index_value_summary.normL1());
		System.out.println("L2 norm=" + index_value_summary.normL2());

		// calculate the pdf of current variable
		KernelDensity kd = new KernelDensity().setSample(calculateRDD).setBandwidth(3.0);
		double start = -5 * 10;
		double end = 5 * 10;
		int N = 50;
		// With start -50, end 50 and N 50, step is 100 / 50 = 2, so the points run -50, -48, ...,
		// 48 and 50 itself is not evaluated.
		double step = (end - start) / N;
		double[] points = new double[N];
		for (int i = 0; i < N; i++)
			points[i] = start + i * step;
		// Returns one density per point, in the same order as points.
		double[] densities = kd.estimate(points);
		for (int i = 0; i < N; i++) {
		}

		System.out.println("==============================================");

	}

	
	/**
	 * Writes one comma-separated line per row with no header; FileOutputStream without append
	 * truncates an existing file, and any error is printed and not reported to the caller.
	 */
	private static void outputCMSummaryFile(ArrayList<RawCMData> cmInfoData_arrList, String path, String file_name) {
		try {
			String file_str = path + "/" + file_name;

			File file = new File(file_str);
			if (!file.exists())
				file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			for (int i = 0; i < cmInfoData_arrList.size(); i++) {
				RawCMData data = cmInfoData_arrList.get(i);
				bw.write(data.MAC + ",");
				bw.write(data.CMTSIP + ",");
				bw.write(data.UP_IFINDEX + ",");
				bw.write(data.UP_CHANNELNAME + ",");
				bw.write(data.UPDATE_TIME + ",");
				bw.write(data.UP_WIDTH + ",");
				bw.write(data.UP_FREQ + ",");
				bw.write(data.DOWN_SNR + ",");
				bw.write(data.UP_SNR + ",");
				bw.write(data.RX_POWER + ",");
				bw.write(data.TX_POWER + ",");
				bw.write(data.UP_WIDTH + ",");
				bw.write(data.QAM_MODE + ",");
				bw.write(data.NMTER + ",");
				bw.write(data.MTR + ",");
				bw.write(data.TDR + ",");
				bw.write(data.MRLevel + ",");
				bw.write(data.GroupDelay + ",");
				bw.write(data.VMER + "");
				bw.newLine();
			}
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same file handling as the summary writer, but each line holds only the update time and the
	 * ten measurement fields, for one modem's history.
	 */
	private static void outputCMHistoryFile(ArrayList<RawCMData> cmInfoData_arrList, String path, String file_name) {
		try {
			String file_str = path + "/" + file_name;

			File file = new File(file_str);
			if (!file.exists())
				file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			for (int i = 0; i < cmInfoData_arrList.size(); i++) {
				RawCMData data = cmInfoData_arrList.get(i);
				bw.write(data.UPDATE_TIME + ",");
				bw.write(data.DOWN_SNR + ",");
				bw.write(data.UP_SNR + ",");
				bw.write(data.RX_POWER + ",");
				bw.write(data.TX_POWER + ",");
				bw.write(data.NMTER + ",");
				bw.write(data.MTR + ",");
				bw.write(data.TDR + ",");
				bw.write(data.MRLevel + ",");
				bw.write(data.GroupDelay + ",");
				bw.write(data.VMER + "");
				bw.newLine();
			}
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/**
 * Writes the prebuilt correlation lines as they are, one per line, so the line format is set by
 * loadAndSaveCMIndexHistoryData.
 */
private static void outputCMHistoryCorrelationFile(ArrayList<String> cmInfoData_arrList, String path, String file_name) {
		
	try {
			String file_str = path + "/" + file_name;

			File file = new File(file_str);
			if (!file.exists())
				file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			for (int i = 0; i < cmInfoData_arrList.size(); i++) {
				String cor_data=cmInfoData_arrList.get(i);
				bw.write(cor_data);
				bw.newLine();
			}
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===========================================
	// === Load the CM List And Index Data from cm_upindex table in Cassandra
	// ===========================================
	private static ArrayList<CMKeyData> loadCMIndexKey(Session session) {

		// Returned even if the query fails part way, so the caller may get an empty or partial
		// list and sees only the printed stack trace.
		ArrayList<CMKeyData> data_arrList = new ArrayList<CMKeyData>();
		try {
			String query = "SELECT mac, cmtsip, up_ifindex, upchannel_name, up_freq, update_time "
					+ " FROM cm_upindex";
			ResultSet rs = session.execute(query);
			for (Row row : rs) {
				CMKeyData data = new CMKeyData();
				data.MAC = row.getString("mac");
				data.CMTSIP = row.getString("cmtsip");
				data.UP_IFINDEX = row.getInt("up_ifindex");
				data.UP_CHANNELNAME = row.getString("upchannel_name");
				data.UP_FREQ = row.getFloat("up_freq");
				data.UPDATE_TIME = row.getString("update_time");

				data_arrList.add(data);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		return data_arrList;
	}

	/**
	 * Reads every column of each cm_upindex row; up_mod lands in QAM_MODE, and the integer
	 * vendor_id is stored as its decimal string.
	 */
	private static ArrayList<RawCMData> loadCMIndexData(Session session) {

		ArrayList<RawCMData> data_arrList = new ArrayList<RawCMData>();
		try {
			String query ="SELECT *  FROM cm_upindex";
			ResultSet rs = session.execute(query);
			for (Row row : rs) {
				RawCMData data = new RawCMData();
				data.MAC = row.getString("mac");
				data.CMTSIP = row.getString("cmtsip");
				data.UP_IFINDEX = row.getInt("up_ifindex");
				data.CM_IP = row.getString("cm_ip");
				data.CM_STATUS = row.getInt("cm_status");
				data.DOWN_SNR = row.getFloat("down_snr");
				data.GroupDelay = row.getInt("groupdelay");
				data.MRLevel = row.getFloat("mrlevel");
				data.MTR = row.getFloat("mtr");
				data.NMTER = row.getFloat("nmter");
				data.ONLINE_STATUS = row.getInt("online_status");
				data.RX_POWER = row.getFloat("rx_power");
				data.TDR = row.getInt("tdr");
				data.TX_POWER = row.getFloat("tx_power");
				data.UP_FREQ = row.getFloat("up_freq");
				data.QAM_MODE = row.getInt("up_mod");
				data.UP_SNR = row.getFloat("up_snr");
				data.UP_WIDTH = row.getFloat("up_width");
				data.UP_CHANNELNAME = row.getString("upchannel_name");
				data.UPDATE_TIME = row.getString("update_time");
				data.Vendor_OID = row.getInt("vendor_id") + "";
				data.VMER = row.getFloat("vmer");

				data_arrList.add(data);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return data_arrList;
	}

	/**
	 * The history is loaded once, written out, and then processed in consecutive non-overlapping
	 * windows of record_number rows.
	 */
	private static void loadAndSaveCMIndexHistoryData(JavaSparkContext jsc, Session session,String cm_mac) {

		ArrayList<RawCMData> data_arrList = CableModemStatisticsSummary.loadCMIndexHistoryData(session,cm_mac);
		outputCMHistoryFile(data_arrList,"data_out/cmts/","CMH-"+cm_mac+".dat");
		
		int record_number=100;
		int partitionNumber=1;
		
		// Integer division drops the tail: 250 rows give 2 windows over rows 0 to 199, and rows
		// 200 to 249 are left out; under 100 rows gives no windows and an empty correlation file.
		int data_length=data_arrList.size()/record_number;
		
		ArrayList<String> cor_data_arrList=new ArrayList<String>();
		for(int k=0;k<data_length;k++)
		{
			String log_string="";
			List<Double> upsnrList = new ArrayList(record_number);
			List<Double> nmterList = new ArrayList(record_number);
			List<Double> mtrList = new ArrayList(record_number);
			List<Double> mrLevelList = new ArrayList(record_number);
			
			float snr_aver=0,nmter_aver=0,mtr_aver=0,mer_aver=0;
			int valid_count=0;
			for (int i = k*record_number; i < (k+1)*record_number; i++) {
				RawCMData data = data_arrList.get(i);
				// A row counts only with positive UP_SNR and positive, finite MTR; rows failing
				// this still occupy their slot in the window.
				if (data.UP_SNR > 0 && data.MTR>0) {
					if (data.MTR != Float.NEGATIVE_INFINITY && data.MTR != Float.POSITIVE_INFINITY)
					{
						upsnrList.add(Double.parseDouble(new Float(data.UP_SNR).toString()));
						nmterList.add(Double.parseDouble(new Float(data.NMTER).toString()));
						mtrList.add(Double.parseDouble(new Float(data.MTR).toString()));
						mrLevelList.add(Double.parseDouble(new Float(data.MRLevel).toString()));
					
						snr_aver+=data.UP_SNR;
						nmter_aver+=data.NMTER;
						mtr_aver+=data.MTR;
						mer_aver+=data.MRLevel;
						valid_count++;
					}					
				}
				
				// The window's label is the update time of its last row, taken whether or not that
				// row passed the filter.
				if(i==(k+1)*record_number-1)
					log_string=log_string+data.UPDATE_TIME+",";
			}

			// Sums are floats divided by the valid row count; a window with no valid rows yields
			// 0f / 0, so each average prints as NaN.
			log_string=log_string+snr_aver/valid_count+",";
			log_string=log_string+nmter_aver/valid_count+",";
			log_string=log_string+mtr_aver/valid_count+",";
			log_string=log_string+mer_aver/valid_count+",";
			
			// One partition each keeps both RDDs partitioned alike for the zip inside
			// Statistics.corr; every window starts new Spark jobs.
			JavaRDD<Double> calculateRDD1=jsc.parallelize(upsnrList,partitionNumber);
			JavaRDD<Double> calculateRDD2=jsc.parallelize(mtrList,partitionNumber);
			
			// Pearson correlation is symmetric, so the argument order does not change the result.
			// Spark zips the two RDDs, which needs equal element counts and partition counts; both
			// lists are filled from the same filtered rows and use the same partitionNumber. Spark
			// needs at least two rows, so a window with fewer gets NaN as its correlation.
			double snr_mtr_correlation=valid_count>1?Statistics.corr(calculateRDD2,calculateRDD1,"pearson"):Double.NaN;
			System.out.println(k+"====>, snr_mtr_correlation="+snr_mtr_correlation);
			
			// Each line thus reads: last update time, average UP_SNR, NMTER, MTR and MRLevel, then
			// the correlation.
			log_string=log_string+snr_mtr_correlation;
			cor_data_arrList.add(log_string);
		}
		
		// With record_number 100 the file is named COR100-CMH- followed by the mac value and .dat,
		// next to the history file.
		outputCMHistoryCorrelationFile(cor_data_arrList,"data_out/cmts/","COR"+record_number+"-CMH-"+cm_mac+".dat");
	}
	
	private static ArrayList<RawCMData> loadCMIndexHistoryData(Session session,String cm_mac) {

		ArrayList<RawCMData> data_arrList = new ArrayList<RawCMData>();
		try {
			String query = "SELECT *  FROM cm_upindex_history where mac=?";
			// The mac value is bound to the placeholder rather than pasted into the query text; a
			// failure leaves a partial or empty list, and an empty list gives empty output files.
			ResultSet rs = session.execute(query, cm_mac);
			for (Row row : rs) {
				RawCMData data = new RawCMData();
				data.MAC = row.getString("mac");
				data.CMTSIP = row.getString("cmtsip");
				data.UP_IFINDEX = row.getInt("up_ifindex");
				data.DOWN_SNR = row.getFloat("down_snr");
				data.UP_SNR = row.getFloat("up_snr");
				data.GroupDelay = row.getInt("groupdelay");
				data.MRLevel = row.getFloat("mrlevel");
				data.MTR = row.getFloat("mtr");
				data.NMTER = row.getFloat("nmter");
				data.TDR = row.getInt("tdr");
				data.RX_POWER = row.getFloat("rx_power");
				data.TX_POWER = row.getFloat("tx_power");				
				data.VMER = row.getFloat("vmer");
				data.UPDATE_TIME = row.getString("update_time");
				// tap_num is kept in NTAPS but is not written by either history output.
				data.NTAPS = row.getInt("tap_num");
				
				data_arrList.add(data);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return data_arrList;
	}
	
}
