/*
 * Finds cable modems whose upstream channels show a low and unsteady MTR reading, and records them
 * in Cassandra. main creates the schema and starts processMain. processMain numbers the run
 * through getTaskID. It spreads the cached MAC list over Spark and reads each modem's recent rows
 * with getMTRData. It computes per-channel statistics with calculateStatistics and keeps modems
 * where any channel breaks both thresholds. Those channels are written with saveMTRBadData and a
 * summary with saveTaskReport. The G_ thresholds are static state: main sets them on the driver,
 * and processMain copies them into locals so the executor functions see the same values.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.spark.util.CacheMgr;
import com.dorribex.spark.util.ConfigUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CableModemChannelMTRFilter {

	private static final Logger logger = LoggerFactory.getLogger(CableModemChannelMTRFilter.class);
	private static String cassandraIP ;
	/**
	 * Replaced in the static block by the config value, which falls back to 9042.
	 */
	private static int cassandraPort = 9042;
	private static String cassandraUserName;
	private static String cassandraPassword;
	private static String keySpaceName = "netwatch";
	private static int replication_factor = 1;

	/**
	 * Most rows read per modem, used as the LIMIT in getMTRData; main can replace it from args[0].
	 */
	private static int G_REC_NUM = 200;
	/**
	 * A channel can be flagged only when its MTR average is at or below this value.
	 */
	private static float G_MTR_MIN = 20.0f;
	/**
	 * A channel can be flagged only when its MTR spread (the MTR_VAR from calculateStatistics) is
	 * above this value.
	 */
	private static float G_MTR_VAR = 3.0f;

	/**
	 * Runs once at class load, before main, so every connection setting holds its configured value
	 * or the default given here.
	 */
	static
	{
		cassandraIP = ConfigUtil.getString("cassandra.db.contact_points", "203.0.113.10").get();
		cassandraPort = ConfigUtil.getInt("cassandra.db.port", 9042).get();
		cassandraUserName = ConfigUtil.getString("cassandra.db.user", "cassandra_user").get();
		cassandraPassword = ConfigUtil.getString("cassandra.db.password", "CHANGE_ME").get();
		keySpaceName = ConfigUtil.getString("cassandra.db.keyspace", "netwatch").get();
		replication_factor = ConfigUtil.getInt("cassandra.db.replication_factor", 1).get();

	}

	/**
	 * Builds a new Cluster on each call. Callers close it through
	 * session.getCluster().closeAsync() when their work ends.
	 */
	public static Cluster getCluster()
	{
		PlainTextAuthProvider authProvider = new PlainTextAuthProvider(cassandraUserName, cassandraPassword);
		return Cluster.builder()
				.addContactPoints(cassandraIP)
				.withPort(cassandraPort)
				.withAuthProvider(authProvider)
				.build();
	}

	/**
	 * The three thresholds are replaced only when exactly three or four arguments are given; any
	 * other count keeps 200, 20.0 and 3.0. A bad number makes parseFloat or parseInt throw, and
	 * only the message is printed.
	 */
	public static void main(String[] args)
	{
		SparkConf sparkConf =  new SparkConf().setAppName("PNM_CM_MTRFilter");
		JavaSparkContext sc = new JavaSparkContext(sparkConf);
		try {
			if( args.length==3 || args.length==4 ){
				G_REC_NUM = Integer.parseInt(args[0].trim());
				G_MTR_MIN = Float.parseFloat(args[1].trim());
				G_MTR_VAR = Float.parseFloat(args[2].trim());
			}

			createSchema();
			processMain(sc);

			sc.stop();
		}catch(Exception err)
		{
			System.out.println(err.getMessage());
		}
	}

	/**
	 * With sizes 0..4 and 0..40 it gives SNR avg 2, MTR avg 20, SNR spread sqrt(10/5)≈1.414, MTR
	 * spread sqrt(1000/5)≈14.14 and correlation 100/(sqrt(1000)*sqrt(10))=1.0.
	 */
	private static  void processTest()
	{
		ChannelData data = new ChannelData();
		data.arr_size = 5;
		data.snr_arr = new float[10];
		data.mtr_arr = new float[10];
		for(int i=0; i<data.arr_size; i++)
		{
			data.snr_arr[i] = i*1.0f;
			data.mtr_arr[i] = i*10.0f;
		}

		calculateStatistics(data);
		System.out.println("=========> SNR avg="+data.SNR_AVG+", var="+data.SNR_VAR);
		System.out.println("=========> MTR avg="+data.MTR_AVG+", var="+data.MTR_VAR);
		System.out.println("=========> MTR and SNR cor="+data.MTR_SNR_COR);
	}
	/**
	 * 初始化表结构
	 */
	private static void createSchema()
	{
		logger.info("begin create schema...for keySpaceName=" + keySpaceName);
		// Creates the keyspace and both tables if absent. Both tables cluster by DTS descending
		// within a task, so reads return newest first; cm_mtr_data also by MAC and UP_FREQ, so
		// channels of one task that share a DTS keep a row each.
		Session session = getCluster().connect();
		// create KeySpace
		session.execute("CREATE KEYSPACE IF NOT EXISTS " + keySpaceName + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': "+replication_factor+"}");

		// create Channel MTR Data Table
		session.execute( new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ").append(keySpaceName).append(".cm_mtr_data(")
				.append("TASKID int,")
				.append("MAC text,")
				.append("UP_FREQ text,")
				.append("UPDATE_TIME_START text,")
				.append("UPDATE_TIME_END text,")
				.append("SNR_AVG float, ")
				.append("SNR_VAR float, ")
				.append("MTR_AVG float, ")
				.append("MTR_VAR float, ")
				.append("MTR_SNR_COR float, ")
				.append("TCM int,")
				.append("VCM int,")
				.append("DTS bigint,")
				.append("PRIMARY KEY(TASKID,DTS,MAC,UP_FREQ)")
				.append(")")
				.append(" WITH CLUSTERING ORDER BY (DTS DESC)").toString());

		// A secondary index on MAC lets rows be looked up by modem without knowing the TASKID
		// partition.
		session.execute("CREATE INDEX IF NOT EXISTS ON " + keySpaceName + ".cm_mtr_data(MAC);");

		// create Task Record Report Table
		session.execute( new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ").append(keySpaceName).append(".cm_mtr_report(")
				.append("TASK_ID int,")
				.append("TASK_NOTES text,")
				.append("START_TIME text,")
				.append("RUN_TIME bigint,")
				.append("CM_TOTAL int,")
				.append("CM_MTR_BAD int,")
				.append("REC_NUM int,")
				.append("MTR_MIN float,")
				.append("MTR_VAR float,")
				.append("DTS bigint,")
				.append("PRIMARY KEY(TASK_ID,DTS)")
				.append(")")
				.append(" WITH CLUSTERING ORDER BY (DTS DESC)").toString());
		logger.info("create or update schema complate!");
		// Closing the Cluster also ends this session, since each getCluster call owns its own
		// Cluster.
		session.getCluster().closeAsync();
	}

	private static void processMain(JavaSparkContext sc)
	{
		try{
			 String startTime = getCurrentDateTimeMillis();
			 // Wall-clock start in milliseconds; RUN_TIME is the gap between this and the moment
			 // the report is built.
			 long runSTTime = System.currentTimeMillis();
			 List<String> macs = getMACList();
			 // The ID is read before any rows are written, so every bad-channel row and the report
			 // share one task number.
			 int taskId = getTaskID();
			 
			 System.out.println("======> Get TaskID=" + taskId);
			 // The arguments go to the executors inside the functions; there the statics hold
			 // their defaults.
			 final int recNum = G_REC_NUM;
			 final float mtrMin = G_MTR_MIN, mtrVar = G_MTR_VAR;
			 // Each partition opens one session and reuses it for all of its MACs. Statistics are
			 // filled in here, before the filter, because the filter reads MTR_AVG and MTR_VAR.
			 JavaRDD<MTRData> mtrdatas = sc.parallelize(macs).mapPartitions(s -> {
																						 List<MTRData> list=new ArrayList<>();
																						 Session session = getCluster().connect(keySpaceName);
																						 try {
									 														 s.forEachRemaining(v->{
																								 MTRData sd = getMTRData(v, session, recNum);
																								 // A modem with no rows keeps a null CMTS_IP, a null
																								 // ch_arr and the default ch_size of 1, so this check
																								 // keeps such records away from the channel loop.
																								 if(sd.CMTS_IP!=null)
																								 {
																									if(sd.CMTS_IP.equals("172.18.5.196") || 
																										sd.CMTS_IP.equals("172.18.3.68") || 
																										sd.CMTS_IP.equals("172.18.5.132")){
																										 for(int i=0; i<sd.ch_size; i++) {
																											 calculateStatistics(sd.ch_arr[i]);
																										 }
																										 list.add(sd);																									 
																									}
																								 }
																							 });
																						 } finally {
																							 session.getCluster().closeAsync();
																						 }
																						 return list.iterator();
								  });
			 mtrdatas.coalesce(4).persist(StorageLevel.MEMORY_AND_DISK() );
			 
			 // This action runs the read stage; the result becomes CM_TOTAL, the number of modems
			 // that passed the CMTS check.
			 long allMAC = mtrdatas.count(); 
			 // A modem is kept if any channel has both a low average and a high spread. With the
			 // defaults, a channel averaging 18.0 with spread 4.0 is kept, and one averaging 18.0
			 // with spread 2.0 is not.
			 JavaRDD<MTRData> mtrFrdatas = mtrdatas.filter(mtrdata-> {
				 		boolean kpi_bad = false;
			 			for(int i=0; i<mtrdata.ch_size; i++){
			 				if(mtrdata.ch_arr[i].MTR_AVG<=mtrMin && mtrdata.ch_arr[i].MTR_VAR>mtrVar)
			 					kpi_bad = true;
			 			}
			 			return kpi_bad;
			 });
			 // Writes every channel of each flagged modem, not only the channels that broke the
			 // thresholds. The trailing count() is the action that makes the writes run; the
			 // returned list is not used further.
			 mtrFrdatas.mapPartitions(s -> {
						 List<MTRData> list=new ArrayList<>();
						 Session session = getCluster().connect(keySpaceName);
						 s.forEachRemaining(v->{
							 for (int i = 0; i < v.ch_size; i++){
							     saveMTRBadData(v, v.ch_arr[i], taskId, session);
							 }
							 list.add(v);
						 });
						 session.getCluster().closeAsync();
						 return list.iterator();
					}).count();
		
			 // The report is built on the driver after all writes have been triggered, so RUN_TIME
			 // covers both Spark stages.
			 TaskReport tr = new TaskReport();
			 tr.TASK_ID = taskId;
			 tr.TASK_NOTES = "";
			 tr.START_TIME = startTime;
			 tr.RUN_TIME = System.currentTimeMillis() - runSTTime;
			 tr.CM_TOTAL = allMAC;
			 // This count is saved in the CM_MTR_BAD column.
			 tr.CM_MTR_FILTER = mtrFrdatas.count();
			 
			 Session session = getCluster().connect(keySpaceName);
			 saveTaskReport(tr, session);
			 session.getCluster().closeAsync();			

		}catch (Exception err){
			err.printStackTrace();
		}
	}
	
	/**
	 * Fills in mean, spread and correlation from the first arr_size entries only; entries past
	 * arr_size are ignored. For channels built by getMTRData, arr_size is at least 1.
	 */
	private static void calculateStatistics(ChannelData chdata) {
		int num = chdata.arr_size;
		float sumSNR = 0;
		float sumMTR = 0;
		for(int i=0; i<num; i++)
		{
			sumSNR = sumSNR + chdata.snr_arr[i];
			sumMTR = sumMTR + chdata.mtr_arr[i];
		}
		
		chdata.SNR_AVG = sumSNR/num;
		chdata.MTR_AVG = sumMTR/num;
		
		float snrSqr = 0.0f;
		float mtrSqr = 0.0f;
		
		for(int i=0; i<num; i++)
		{
			mtrSqr += ((chdata.mtr_arr[i]-chdata.MTR_AVG)*(chdata.mtr_arr[i]-chdata.MTR_AVG));
			snrSqr += ((chdata.snr_arr[i]-chdata.SNR_AVG)*(chdata.snr_arr[i]-chdata.SNR_AVG));
		}
		
		// The square root of the mean squared deviation, so MTR_VAR and SNR_VAR hold population
		// standard deviations rather than variances.
		chdata.MTR_VAR = (float)Math.sqrt(mtrSqr/num);
		chdata.SNR_VAR = (float)Math.sqrt(snrSqr/num);
		
		float values = 0.0f;
		for(int i=0; i<num; i++)
		{
			values +=  ((chdata.snr_arr[i]-chdata.SNR_AVG)*(chdata.mtr_arr[i]-chdata.MTR_AVG));
		}
		
		// Pearson correlation: the cross-deviation sum divided by the product of the root sums of
		// squares. If either series is constant, the denominator is 0 and the float result is NaN
		// or infinite.
		chdata.MTR_SNR_COR = values/((float)(Math.sqrt(mtrSqr)*Math.sqrt(snrSqr)));
	}
	
	public static String getCurrentDateTimeMillis()
	{
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        return format.format(new Date());
	}
	
	/**
	 * Returns 0 when the text does not match the millisecond pattern, so the caller always gets a
	 * number.
	 */
	public static Long parseDateTimeMillis(String datetime)
	{
		    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        try {
	        	return  format.parse(datetime).getTime();
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        return 0L;
	}
	
	/**
	 * Like parseDateTimeMillis but without milliseconds. Text that does not parse, such as an
	 * empty UPDATE_TIME_START, yields 0.
	 */
	public static Long parseDateTime(String datetime)
	{
		    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        try {
	        	return  format.parse(datetime).getTime();
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        return 0L;
	}
	
	private static  List<String> getMACList(){
		return CacheMgr.getAllMac();
	}

	/**
	 * Accepts only finite values strictly above zero, so a reading of 0 counts as invalid.
	 */
	private static boolean checkFloat(Float f)
	{
		return !Float.isInfinite(f) && !Float.isNaN(f)&&(f > 0);
	}
	/**
	 * 获取每个频道的信号数据
	 */
	private static MTRData getMTRData(String macaddr, Session session, int recNum)
	{
		// MAC is set first, so the record names the modem even when the query fails or returns
		// nothing.
		MTRData data = new MTRData();
		data.MAC = macaddr;

		try{
			StringBuilder sb = new StringBuilder()
					.append("SELECT mac_addr,up_freq, mtr,up_snr, update_time,cmtsip,ch_id")
					.append(" FROM h_cm_cablemodem_predata ")
					.append(" where mac_addr=?")
					.append( " limit ").append(recNum) ;

			// The MAC is bound as a parameter, while the row limit is built into the query text.
			List<Row> rs = session.execute(sb.toString(), macaddr).all();
			// Arrays are sized to all the rows read. count may end
			// lower, because rows failing checkFloat are skipped.
			int max = rs.size();
			if(max>0) {
				float fMTRArr[] = new float[max];
				float fSNRArr[] = new float[max];
				String strfreqArr[] = new String[max];
				int inChannelIDArr[] = new int[max];
				String strdatetimes[] = new String[max];
				int count = 0;
				
				int totalCH = 0;
				Hashtable<String, String> ht = new Hashtable<String, String> (); 
				// Rows are kept in the order the query returns them. Only rows whose frequency,
				// SNR and MTR all pass checkFloat are copied into the first count slots.
				for (Row row : rs){
					float freq = row.getFloat("up_freq");
					
					int ch_id = row.getInt("ch_id");
					float fsnr = row.getFloat("up_snr");				
					float fmtr = (float)row.getDouble("mtr");
					
					// The CMTS address comes from the first row that has one, whether or not that
					// row passes checkFloat.
					if((data.CMTS_IP==null)||(data.CMTS_IP.isEmpty()))
						data.CMTS_IP = row.getString("cmtsip");
					
					if(checkFloat(freq) && checkFloat(fsnr) && checkFloat(fmtr))
					{
						fMTRArr[count]=fmtr;
						fSNRArr[count]=fsnr;
						strfreqArr[count]=""+freq;
						inChannelIDArr[count]=ch_id;
						strdatetimes[count] = row.getString("update_time");
						count++;
						
						String key = ""+ch_id;
						// The table counts each distinct channel ID once and keeps the first
						// frequency seen. The map's key order sets the order of ch_arr.
						if(!ht.containsKey(key))
						{
							ht.put(key,""+freq);
							totalCH++;
						}
					}
					
				}
				
				data.ch_size = totalCH;
				data.ch_arr = new ChannelData[totalCH];
				// build the data of each channel
				Enumeration<String> enu = ht.keys();
				int index = 0;
				while(enu.hasMoreElements())
				{
					// For each channel, the valid rows are scanned again and its readings are
					// packed into the front of arrays sized for the whole modem.
					int ch_id = Integer.parseInt(enu.nextElement());
					ChannelData chData = new ChannelData();
					chData.mtr_arr = new float[max];
					chData.snr_arr = new float[max];
					int tt = 0;
					for(int x=0; x<count; x++)
					{
						if(inChannelIDArr[x]==ch_id){
							// The first matching row gives UPDATE_TIME_END and UP_FREQ, and each
							// later one overwrites UPDATE_TIME_START. START therefore ends as the
							// last row's time, and a channel with a single row keeps START empty.
							if(tt==0) {
								chData.UPDATE_TIME_END = strdatetimes[x];
								chData.UP_FREQ = strfreqArr[x];
							}
							else {
								chData.UPDATE_TIME_START = strdatetimes[x];
							}
							
							chData.mtr_arr[tt]=fMTRArr[x];
							chData.snr_arr[tt]=fSNRArr[x];		
							tt++;
						}
					}
					
					chData.CH_ID = ch_id;
					// arr_size is the number of this channel's valid readings; mtr_arr.length
					// stays at the modem's total row count.
					chData.arr_size = tt;
					data.ch_arr[index] = chData;
					index++;
				}
			}
		}catch(Exception err)
		{
			err.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns one more than the highest stored task ID. When the table is empty, the null
	 * aggregate reads as 0 through getInt, so the first task is 1. If the query fails, 0 is
	 * returned.
	 */
	private static int getTaskID()
	{
		int maxID = 0;
		Session session = null;
		try{
			session = getCluster().connect(keySpaceName);
			StringBuilder sb = new StringBuilder()
					.append("select max(task_id) as max_id from cm_mtr_report");
			ResultSet rs = session.execute(sb.toString());
			for (Row row : rs){
				maxID = row.getInt("max_id");
				maxID = maxID+1;
			}
		}catch (Exception err)
		{
			err.printStackTrace();
		}finally {
			if(session!=null)
				session.getCluster().closeAsync();
		}
		return maxID;
	}
	
	private static void saveMTRBadData(MTRData mtr, ChannelData chData,int taskId,Session session)
	{		
		// DTS comes from UPDATE_TIME_START parsed with second precision, so a one-row channel,
		// whose START is empty, is stored with DTS 0.
		try{
				// TCM is the number of rows fetched for the whole modem (the array length); VCM is
				// the number of valid rows for this channel. cm_mtr_data is keyed by (TASKID,
				// DTS, MAC, UP_FREQ), so each channel of a task keeps its own row.
				session.execute(new StringBuilder()
			           .append("insert into cm_mtr_data(taskid,mac,up_freq,")
			           .append("snr_avg, snr_var, mtr_avg,mtr_var,mtr_snr_cor,")		           
			           .append("update_time_start,update_time_end,")
			           .append("tcm,vcm,dts)")
			           .append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)").toString(),
			           Integer.valueOf(taskId),
			           mtr.MAC,
			           chData.UP_FREQ,
			           
			           Float.valueOf(chData.SNR_AVG),
			           Float.valueOf(chData.SNR_VAR),
			           Float.valueOf(chData.MTR_AVG),
			           Float.valueOf(chData.MTR_VAR),
			           Float.valueOf(chData.MTR_SNR_COR),
			           
			           chData.UPDATE_TIME_START,
			           chData.UPDATE_TIME_END,
			           
			           Integer.valueOf(chData.mtr_arr.length),
			           Integer.valueOf(chData.arr_size),
			           parseDateTime(chData.UPDATE_TIME_START)
			          );
			
		}catch (Exception err){
			err.printStackTrace();
		}
	}

	/**
	 * The thresholds are read from the statics on the driver, where main set them. DTS is the
	 * run's start time in milliseconds.
	 */
	private static void saveTaskReport(TaskReport tr,
			Session session) {
		try{
			// Values are written into the query text, and the quotes around TASK_NOTES and
			// START_TIME make them CQL strings.
			session.execute(new StringBuilder()
		           .append("insert into cm_mtr_report(TASK_ID, TASK_NOTES, START_TIME,RUN_TIME,CM_TOTAL,CM_MTR_BAD,REC_NUM,MTR_MIN,MTR_VAR,DTS)")
		           .append(" values(").append(tr.TASK_ID).append(",")
		           .append("'").append(tr.TASK_NOTES).append("',")
		           .append("'").append(tr.START_TIME).append("',")
		           
		           .append(tr.RUN_TIME).append(",")
		           .append(tr.CM_TOTAL).append(",")
		           .append(tr.CM_MTR_FILTER).append(",")
		           .append(G_REC_NUM).append(",")
		           .append(G_MTR_MIN).append(",")
		           .append(G_MTR_VAR).append(",")
		           .append(parseDateTimeMillis(tr.START_TIME))
		           .append(")").toString()
		          );
		}catch (Exception err){
		err.printStackTrace();
		}
	}

	/**
	 * Summary of one run, written as one cm_mtr_report row.
	 */
	public static class TaskReport implements Serializable
	{
		public int TASK_ID;
		public String TASK_NOTES;
		public String START_TIME="";
		public long RUN_TIME;
		public long CM_TOTAL=0;
		public long CM_MTR_FILTER=0;
	}
	
	/**
	 * One modem's readings grouped by channel. ch_size is the number of entries in ch_arr once
	 * getMTRData has found rows.
	 */
	public static class MTRData implements Serializable
	{
		public int TASK_ID;
		public String MAC="";
		public String CMTS_IP;
		public int ch_size=1;
		public ChannelData[] ch_arr;
	}
	
	/**
	 * One channel's raw readings plus the statistics that calculateStatistics fills in. The arrays
	 * can be longer than arr_size.
	 */
	public static class ChannelData implements Serializable
	{
	    public int CH_ID = 0;
		public String UP_FREQ="";
		public float SNR_AVG;
		public float SNR_VAR;
		public float MTR_AVG;
		public float MTR_VAR;
		public float MTR_SNR_COR;
		public String UPDATE_TIME_START="";
		public String UPDATE_TIME_END="";
		public float snr_arr[];
		public float mtr_arr[];
		public int arr_size;
	}
}
