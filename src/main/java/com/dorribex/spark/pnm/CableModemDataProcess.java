/*
 * Reads comma separated cable modem records from every .dat file in one directory with Spark, then
 * analyses and stores them in the Cassandra keyspace db_anshan from the driver. main takes the
 * Cassandra host and the directory from the arguments and calls processFile2Cassandra. That method
 * first loads the vendor cache and the MySQL upstream port names, then collects each file's parsed
 * RawCMData records to the driver. Every record goes to cm_raw_history. Online records are also
 * run through the PNM chain (pre-eq decoding, NMTER/MTR, TDR, FFT, MER) and written to
 * cm_upindex_history, and selected ones are also written to cm_upindex and cm_upindex_pnm.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.pnmlib.meta.VendorData;
import com.dorribex.pnmlib.pnm.CableModemFFT;
import com.dorribex.pnmlib.pnm.CableModemMER;
import com.dorribex.pnmlib.pnm.CableModemNMTER;
import com.dorribex.pnmlib.pnm.CableModemPreEQData;
import com.dorribex.pnmlib.pnm.CableModemTDR;
import com.dorribex.spark.util.ConfigUtil;
import com.dorribex.spark.util.DataUtil;
import com.dorribex.spark.util.PNMVendorDataDBUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaPairInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.KafkaUtils;

import scala.Tuple2;

/**
 * CableModem PNM Data Process Program
 * Input: raw cable modem data files (*.dat), one comma separated record per line
 * Output: raw history, PreEQ/FFT/MER indexes saved to Cassandra
 */

public final class CableModemDataProcess{
	
	 /**
	  * Carries one parsed line plus the PNM results computed for it; it is Serializable because
	  * the Spark map returns it from the executors to the driver through collect.
	  */
	 public static class RawCMData implements Serializable {
	     public String CMTSIP;
		 public String CM_IP;
		 public String MAC;
		 public int    CM_STATUS=0;
		 public int    ONLINE_STATUS=0; //1:Online 0:Offline
		 
		 public String DOWN_CHANNELNAME;
		 public String UP_CHANNELNAME;
		 public int DOWN_IFINDEX=0;
		 public int UP_IFINDEX=0;
		 public float DOWN_FREQ=0f;
		 public float UP_FREQ=0f;
		 public float DOWN_SNR=0f;
		 public float UP_SNR=0f;
		 public float RX_POWER=0f;
		 public float TX_POWER=0f;
		 public float UP_WIDTH=0f;
		 public String PRE_DATA;
		 public int QAM_MODE=0;
		 public int VENDOR_ID=0;
		 /**
		  * Matched by prefix against the cached VendorData OIDs in getVendorData.
		  */
		 public String Vendor_OID; 
		 /**
		  * Kept as the raw text of field 23 and quoted into every insert.
		  */
		 public String UPDATE_TIME;
		// PNM 
		 public int NTAPS=24;
		 public int[] CMFR;
		 public int[] CMFI;
		 public double[] CMFRN;
		 public float NMTER;
		 public float MTR;
		 public int TDR=0;
		 public int FFT_NN=128;
		 public float MRLevel=0f;
		 public int GroupDelay=0;
		 public double[] FFT_X;
		 public double[] FFT_Y_ICFR;
		 public double[] FFT_Y_GroupDelay;
		 public int QAM_NN=2000;
		 public float VMER=0f;
		 public double[] QAM_X;
		 public double[] QAM_Y;	 
	 }

    /**
     * Splits Kafka messages into words on single spaces; two spaces in a row yield an empty word
     * that is counted too.
     */
    private static final Pattern SPACE = Pattern.compile(" ");

    /**
     * With 2 or 3 arguments, args[0] and args[1] set the Cassandra host and the input directory;
     * with 4 or 5, args[2] and args[3] also set the Kafka brokers and the comma separated topics;
     * any other count keeps the defaults.
     */
    public static void main(String[] args) {
        String cassandraIP="203.0.113.10";//只在测试时修改该值
        String cmFilesDir="data_in/cmts";
        String kafkaBrokers="203.0.113.11:9092";//只在测试时修改该值,Kafka的服务器地址及端口列表
        String kafkaTopics="test,test2";//只在测试时修改该值，Kafka topic列表
        
        if((args.length==2)||(args.length==3)) {
        	cassandraIP=args[0].trim();
        	cmFilesDir=args[1].trim();
        	System.out.println("===PNM_PREDATA_PROCESS Get CLI Parameer CassandraIP="+cassandraIP+",CMFilesDir="+cmFilesDir);
        }
        
        if((args.length==4)||(args.length==5)) {
        	cassandraIP=args[0].trim();
        	cmFilesDir=args[1].trim();
        	kafkaBrokers=args[2].trim();
        	kafkaTopics=args[3].trim();
        	System.out.println("===PNM_PREDATA_PROCESS Get CLI Parameer CassandraIP="+cassandraIP+",CMFilesDir="+cmFilesDir);
        	System.out.println("===PNM_PREDATA_PROCESS Get CLI Parameer KafkaBrokers="+kafkaBrokers+",KafkaTopics="+kafkaTopics);
        }

        SparkConf sparkConf = new SparkConf().setAppName("PNM_PREDATA_PROCESS");
        sparkConf.setMaster(DataUtil.SPARK_URL);
        
        JavaSparkContext ctx = new JavaSparkContext(sparkConf); 
        // Runs synchronously, so the context is stopped only after processFile2Cassandra returns,
        // including its early returns.
        processFile2Cassandra(ctx,cassandraIP,cmFilesDir);
        ctx.stop();
    }
    
    // Loads the upstream channel names from CMTS_UPPORT, keyed by CMTS_IP-IF_INDEX
    private static HashMap<String,String> getCMTSUpChannelName(){
 		String driver = ConfigUtil.getString("db.cmts.driver", "com.mysql.jdbc.Driver").get();
 		String url = ConfigUtil.getString("db.cmts.url", "jdbc:mysql://203.0.113.12/netwatch_anshan").get();
 		String username = ConfigUtil.getString("db.cmts.user", "nms3").get();
 		String password = ConfigUtil.getString("db.cmts.password", "<DB_PASSWORD>").get();
 		Connection conn = null;
 		HashMap<String,String> m_cmts_upport=new HashMap<String,String>();
 		try {
 			// Loads the JDBC driver class by name before DriverManager is asked for a connection.
 			Class.forName(driver).newInstance();
 		    conn = DriverManager.getConnection(url, username, password);
 		    Statement stmt = conn.createStatement();
 		    ResultSet  rs = stmt.executeQuery("select NAME, CMTS_IP, IF_INDEX from CMTS_UPPORT ");
 		    while(rs.next()) {
 		    	// The key is CMTS_IP, a dash, then IF_INDEX as text, e.g. "A" and 3 give "A-3";
 		    	// processFile2Cassandra builds the same key from CMTSIP and UP_IFINDEX. A
 		    	// duplicate key keeps the NAME of the last row read.
 		    	m_cmts_upport.put(rs.getString("CMTS_IP")+"-"+rs.getString("IF_INDEX"), rs.getString("NAME"));
 		    }
 		    stmt.close();

 		} catch (SQLException e) {
 		  e.printStackTrace();
 		}catch (Exception e) {
          e.printStackTrace();
 		}  finally {
 		   if (conn != null) {
 		    	try{
 		    		conn.close();
 		    	}catch(Exception e) {
 		    		e.printStackTrace();
 		    	}
 		    }
 		}

 		 // On any failure the map built so far is returned, possibly empty, and a record whose key
 		 // is missing later gets a null UP_CHANNELNAME.
 		 return m_cmts_upport;
 	} 
  
    
    //for test cassandra function
    private static void testCassandraDriver(JavaSparkContext ctx, String cassandraIP) {
    	//add cassandra driver
 		com.datastax.driver.core.Cluster cluster = com.datastax.driver.core.Cluster.builder().addContactPoint(cassandraIP).build();
 		
 	    try {
 	     // Runs a fixed sequence of an update, inserts, selects and a delete against db_anshan and
 	     // prints the selected rows; the first failure stops the rest, and finally closes the
 	     // cluster.
 	     Session session = cluster.connect("db_anshan");
 	     session.execute("update db_sequence set next_id=next_id+1 where table_name='cm_raw_history'");
 	     session.execute("insert into cmts_upchannel(rowid,cmtsip,up_snr) values(100,'192.168.35.101',26.7)");
 	     
 	    //Select cmts_upchannel data
 	   com.datastax.driver.core.ResultSet results = session.execute("SELECT * FROM cmts_upchannel WHERE cmtsip='192.168.5.10'");
 	   for (Row row : results) {
        System.out.println("==========Cassandra  Operaton: select * from cmts_upchannel");
        System.out.format( "up_channelid=%s up_ifindex=%d\n",row.getString("up_channelid"), row.getInt("up_ifindex"));
 	   } 
 	   session.execute("DELETE FROM cmts_upchannel WHERE rowid =1 ");
 	   
 	  session.execute("insert into cm_customer(mac,address,latitude) values('5cc6d035b8a5','测试中文输入地址',26.3456)");
 	 //Select cm_customer data
	   results = session.execute("select * from cm_customer where mac='5cc6d035b8a5'");
	   for (Row row : results) {
       System.out.println("==========Cassandra  Operaton: select * from cm_customer");
       System.out.format( "mac=%s address=%s\n",row.getString("mac"), row.getString("address"));
	   } 
 	    }catch(Exception e) {
 	    	e.printStackTrace();
 	    }finally {
 	      cluster.close();
 	    }
    }
    
    // Counts the words of the Kafka messages and prints the counts
    private static void processKafka2Cassandra(JavaStreamingContext jssc,String kafkaBrokers,String topicStr,String cassandraIP) {
        // Only builds the streaming graph; nothing is read or printed until the caller starts
        // jssc.
        try {
            String[] topics = topicStr.split(",");
            Set<String> topicsSet = new HashSet<>(Arrays.asList(topics));
            Map<String, String> kafkaParams = new HashMap<>();
            kafkaParams.put("metadata.broker.list", kafkaBrokers);
        
        	JavaPairInputDStream<String, String> messages = KafkaUtils.createDirectStream(jssc, String.class, String.class,
                    StringDecoder.class, StringDecoder.class, kafkaParams,topicsSet);
        	// Get the lines, split them into words, count the words and print
            JavaDStream<String> lines = messages.map(new Function<Tuple2<String, String>, String>() {
                @Override
                public String call(Tuple2<String, String> tuple2) {
                    // Keeps the message value and drops the Kafka key.
                    return tuple2._2();
                }
            });
            JavaDStream<String> words = lines.flatMap(new FlatMapFunction<String, String>() {
                @Override
                public Iterator<String> call(String x) {
                	 // Prints on the executor that handles the record, not on the driver.
                	 System.out.println("===========Get Kafka Message " + x);
                    return Arrays.asList(SPACE.split(x)).iterator();
                 }
            });
            
            JavaPairDStream<String, Integer> wordCounts = words.mapToPair(
                    new PairFunction<String, String, Integer>() {
                        @Override
                        public Tuple2<String, Integer> call(String word) {
                            return new Tuple2<String, Integer>(word, 1);
                        }
                    }).reduceByKey(new Function2<Integer, Integer, Integer>() {
                            @Override
                            public Integer call(Integer i1, Integer i2) {
                                // Sums the 1s per word within each batch, e.g. the message "a b a"
                                // gives (a,2) and (b,1).
                                return i1 + i2;
                            }
                        });

            // Prints the first ten counts of each batch on the driver.
            wordCounts.print();
            } catch(Exception e) {
            	e.printStackTrace();
        }
		    }
    
    /*
     * parse a line of text to see if it is in the format of raw cm data
     */
    private static RawCMData parseRawCMData(String[] fields)
    {
    	// Needs at least 24 comma fields; fields 14-16, 18 and 22 are never read. Any parse error
    	// is caught, and the partly filled record is still returned as offline, never null. For
    	// example, a 10-field line sets fields 0-4 and then throws at fields[23], leaving
    	// ONLINE_STATUS 0 and UPDATE_TIME null.
    	RawCMData pd = new RawCMData();
    	try {    	   
    		pd.CMTSIP=fields[0];
    		pd.CM_IP=fields[1];
    		pd.MAC=fields[2];
    		pd.CM_STATUS=Integer.parseInt(fields[3]);
    		pd.DOWN_CHANNELNAME=fields[4];
    		
    		// Read before the online test, so an offline record still carries its timestamp into
    		// cm_raw_history.
    		pd.UPDATE_TIME=fields[23]; 
    		
    		// Field 4 must parse as an integer; a value above 0 means online. ONLINE_STATUS is set
    		// to 1 first, and the catch below sets it back to 0 when a later field fails.
    		if(Integer.parseInt(pd.DOWN_CHANNELNAME)>0) {
    			pd.ONLINE_STATUS=1;
    		    pd.UP_CHANNELNAME=fields[5];
    		    pd.DOWN_IFINDEX=Integer.parseInt(fields[6]);
    		    pd.UP_IFINDEX=Integer.parseInt(fields[7]);
    		    pd.DOWN_FREQ=Float.parseFloat(fields[8]);
    		    pd.UP_FREQ=Float.parseFloat(fields[9]);
    		    pd.DOWN_SNR=Float.parseFloat(fields[10]);
    		    pd.UP_SNR=Float.parseFloat(fields[11]);
    		    pd.RX_POWER=Float.parseFloat(fields[12]);
    		    pd.TX_POWER=Float.parseFloat(fields[13]);
    		    // Field 17 is the upstream width that the TDR and FFT steps take.
    		    pd.UP_WIDTH=Float.parseFloat(fields[17]);
    		    // Field 19 is the raw pre-eq text that CableModemPreEQData decodes.
    		    pd.PRE_DATA=fields[19];
    		    pd.QAM_MODE=Integer.parseInt(fields[20]);
    		    pd.Vendor_OID=fields[21]; 
    		}else {
    		    pd.ONLINE_STATUS=0;
    		}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    		pd.ONLINE_STATUS=0;
    	}    	
		    return pd;
	}
    
    /**
     * Starts one Spark job per .dat file, but does all analysis and writes on the driver, because
     * each file's records are collected before the loop; the Cassandra session, the vendor cache
     * and the port name map are shared across all files.
     */
    private static void processFile2Cassandra(JavaSparkContext ctx,String cassandraIP,String cmFilesDir) {
        //add cassandra driver
 		com.datastax.driver.core.Cluster cluster = com.datastax.driver.core.Cluster.builder().addContactPoint(cassandraIP).build();
 	    // This try wraps every file. An exception not caught per record stops all remaining files,
 	    // and finally still closes the cluster.
 	    try {
 	    Session  session = cluster.connect("db_anshan");
 	    //PNM VendorData Initialize
 	   PNMVendorDataDBUtil pnmVendorDataDBUtil=new PNMVendorDataDBUtil();
 	   pnmVendorDataDBUtil.initVendorData(session);
 	   // getVendorData returns null for every OID when this list is empty, so the cache must be
 	   // loaded here, before the first record is handled.
 	   ArrayList<VendorData>  m_vendorDataCache=pnmVendorDataDBUtil.loadVendorData(session);
 	   HashMap<String,String> m_cmts_upport = getCMTSUpChannelName();
 	 
    	  System.out.println("processFile2Cassandra CMFilesDir="+cmFilesDir);
        File file = new File(cmFilesDir);
        // A missing directory ends the run right away; the finally block still closes the cluster.
        if(file.exists()==false) {
        	System.out.println("Could not get directory "+cmFilesDir+", terminated process");
        	return;
        }
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Lower-cases the name first, so a .DAT suffix is accepted too.
                return name.toLowerCase().endsWith(".dat");
            }
        };
        //Get MAC DATAFILE LIST
    	String[] fileNames=file.list(filter);
 		// File.list returns null when the path exists but is not a directory, so this also ends
 		// the run.
 		if(fileNames==null) {
 			System.out.println("fileNames is null, terminated Process!");
 			return;
 		}
 		System.out.println("fileNames.length="+fileNames.length);
 		
 		long spentTime=0;
 		for(int i=0;i<fileNames.length;i++) {
 	    	String MACDataFile=cmFilesDir+"/"+fileNames[i];	
 	    	System.out.println("===MACDataFile: "+MACDataFile);
 	    	// collect brings every record of the file to the driver, so one file's records must
 	    	// fit in driver memory; only the parsing runs on the executors.
 	    	List<RawCMData> rawlist = ctx.textFile(MACDataFile).map(new Function<String, RawCMData>(){
				@Override
				public RawCMData call(String line) throws Exception {
					// String.split drops trailing empty fields, so a line ending in commas can
					// come out shorter than 24 fields and then be stored as offline.
					return parseRawCMData(line.split(",")); // comma
				}
            }).collect();

 	    	int recordNum=0;
 	    	// Marks whether the first analysed record of this file has already gone to cm_upindex;
 	    	// it is reset for each file.
 	    	boolean upIndexSaved=false;
 	    	spentTime=0;
 	    	for(RawCMData rawCM:rawlist) {
 	    		recordNum++;
 	    		long startTime=System.currentTimeMillis();
 	    		// Every record, online or not, is saved before any filtering, so cm_raw_history
 	    		// gets the record even when analysis fails later.
 	    		saveRawHistory(session,rawCM);
                //1: offline records are only saved to the raw history table
                if(rawCM.ONLINE_STATUS==0)
                	continue;
                //2: parse the raw cm preeq data
  	  			VendorData vendorData  = getVendorData(rawCM.Vendor_OID,m_vendorDataCache);
  	  			//not register in cassandra db yet
  	  			if(vendorData==null) {
  	  				// Stores the unknown OID under id cache size + 1, e.g. with 5 cached vendors
  	  				// the new id is 6, then reloads the cache from Cassandra; the returned
  	  				// vendorData is used for this record.
  	  				vendorData  = pnmVendorDataDBUtil.addDefaultVendorData(m_vendorDataCache.size()+1,"Unknown Vendor,MAC:"+rawCM.MAC,rawCM.Vendor_OID,session);
  	  				m_vendorDataCache = pnmVendorDataDBUtil.loadVendorData(session);
  	  			}
  	  			
  	  			// Pre-eq decoding takes both vendor settings; the NMTER and MER steps take ampMax
  	  			// as well.
  	  			int ampMax=vendorData.AmpMax;
  	  			int nibbleType = vendorData.NibbleType;
  	  			rawCM.VENDOR_ID=vendorData.id;
  	  			//upstream channel name from the CMTS_UPPORT table
                rawCM.UP_CHANNELNAME=m_cmts_upport.get(rawCM.CMTSIP+"-"+rawCM.UP_IFINDEX);  
                
        	    // A record that the PNM library can't analyse, such as one without pre-eq data, is
        	    // kept in the raw history only, and the file goes on.
        	    try {
        	    // The steps must keep this order: CMFR, CMFI and NTAPS from this step feed NMTER,
        	    // FFT and MER, and CMFRN from NMTER feeds TDR.
        	    CableModemPreEQData pnmPreEQData=new CableModemPreEQData(rawCM.MAC,rawCM.PRE_DATA,ampMax,nibbleType);
        		rawCM.CMFR=pnmPreEQData.getCMFR();
        		rawCM.CMFI=pnmPreEQData.getCMFI();
        		rawCM.NTAPS=pnmPreEQData.getTapNum();
        		
        		//3: NMTER, MTR and TDR
        		CableModemNMTER pnmPreEQ=new CableModemNMTER(rawCM.CMFR,rawCM.CMFI,rawCM.NTAPS,ampMax);
        		rawCM.CMFRN=pnmPreEQ.getCMFRN();
        		rawCM.NMTER=(float)pnmPreEQ.getNMTER();
        		rawCM.MTR=(float)pnmPreEQ.getMTR();
        		//TDR
        		CableModemTDR pnmTDR=new CableModemTDR(rawCM.CMFRN,rawCM.NTAPS,rawCM.UP_WIDTH);
        		rawCM.TDR=pnmTDR.getTDR();
                       
        		//4: FFT to Frequency Domain
        		CableModemFFT pnmffticfr=new CableModemFFT(rawCM.CMFR,rawCM.CMFI,rawCM.NTAPS,rawCM.UP_WIDTH,rawCM.UP_FREQ);
        		rawCM.MRLevel=(float)pnmffticfr.getMRLevel();
        		rawCM.GroupDelay=(int)pnmffticfr.getGroupDelay();	
        		rawCM.FFT_NN=pnmffticfr.getFFTPoints();
        		rawCM.FFT_X=pnmffticfr.getFFT_X();
        		rawCM.FFT_Y_ICFR=pnmffticfr.getFFT_Y_ICFR();
        		rawCM.FFT_Y_GroupDelay=pnmffticfr.getFFT_Y_GroupDelay();
        		
        		//5: Compute MER 
        		CableModemMER pnmer=new CableModemMER(rawCM.CMFR,rawCM.CMFI,rawCM.NTAPS,ampMax,rawCM.QAM_MODE);
    	        rawCM.VMER=(float)pnmer.getMER();
        		rawCM.QAM_NN=pnmer.getSampleNumber();
        		rawCM.QAM_X=pnmer.getQAM_X_I();
        		rawCM.QAM_Y=pnmer.getQAM_Y_Q();
        	    } catch(Exception ex) {
        	    	ex.printStackTrace();
        	    	// Skipping here leaves the record only in cm_raw_history, and its time is not
        	    	// added to spentTime.
        	    	continue;
        	    }
        	    
        	    // Every analysed record is appended to the history table; only the records picked
        	    // below also go to cm_upindex and cm_upindex_pnm.
        	    saveCMUpIndexHistory(session,rawCM);	
        	    //6: save the index of the first and the last record of the file
        		if(upIndexSaved==false) {
        			saveCMUpIndex(session,rawCM);
        			saveCMUpIndexPNM(session,rawCM);
        			upIndexSaved=true;
        		} 
        		// recordNum counts every record, so this matches only when the file's final line
        		// was analysed; if that line is offline or fails analysis, its continue skips this
        		// step.
        		if(recordNum==rawlist.size()) {
        			saveCMUpIndex(session,rawCM);
        			saveCMUpIndexPNM(session,rawCM);
        		}
        		
        	    spentTime+=(System.currentTimeMillis()-startTime);
        	    
 	    	} // end of raw CMTS MAC for
 	    	        	    	
 	    	// The total covers only records that reached the end of the loop body, while the
 	    	// divisor counts every record; with no records, 0.0/0 prints NaN.
 	    	System.out.println("=== Use Toal Time: "+spentTime+" ms, average Time:"+spentTime*1.0/recordNum+" ms, records number:"+recordNum);
 		} // end of files for
 	    }catch(Exception ex) {
 	    	ex.printStackTrace();
 	    }finally {
 	      cluster.close();
 	    }
    }
    
    /**
     * Online records store the measured values and the pre-eq text; offline ones store only
     * identity, status, port and time. A failure is printed and swallowed, so the caller goes on
     * to the analysis.
     */
    private static void saveRawHistory(Session session,RawCMData rawCM)
    {
    	//save current PreEQData into Cassandra Database    	  
    	try {
    		String sql="";
    		if(rawCM.ONLINE_STATUS==1) {
    			sql="insert into cm_raw_history(mac,cm_status, online_status, cmtsip, up_ifindex, up_freq, up_mod, up_width, down_snr, up_snr, rx_power, tx_power, pre_data, update_time) values("
    					     +cqlText(rawCM.MAC)+","+rawCM.CM_STATUS+","+rawCM.ONLINE_STATUS+","+cqlText(rawCM.CMTSIP)+","+rawCM.UP_IFINDEX
    					     +","+rawCM.UP_FREQ+","+rawCM.QAM_MODE+","+rawCM.UP_WIDTH+","+rawCM.DOWN_SNR+","+rawCM.UP_SNR
    					     +","+rawCM.RX_POWER+","+rawCM.TX_POWER+","+cqlText(rawCM.PRE_DATA)+","+cqlText(rawCM.UPDATE_TIME)+")";
    		}else {
    			sql="insert into cm_raw_history(mac,cm_status,online_status, cmtsip, up_ifindex,update_time) values("+cqlText(rawCM.MAC)+","+rawCM.CM_STATUS
    					+","+rawCM.ONLINE_STATUS+","+cqlText(rawCM.CMTSIP)+","+rawCM.UP_IFINDEX+","+cqlText(rawCM.UPDATE_TIME)+")";
    		}
    		
    		session.execute(sql);
                
		 } catch (Exception ex) {
			   ex.printStackTrace();
		 } 
    }
    
   //Save MAC change index information
    private static void saveCMUpIndex(Session session,RawCMData rawCM)
    {
    	//save current PreEQData into Cassandra Database    	  
    	try {
    		
    		// Raw measurements are concatenated as Java prints them, while the PNM results use
    		// %.2f in the JVM default locale, e.g. an NMTER of 12.3456 is stored as 12.35.
    		String sql="insert into cm_upindex(mac,cm_ip,cmtsip,up_ifindex, upchannel_name,cm_status,online_status,vendor_id,up_freq, up_mod, up_width,update_time,  down_snr, up_snr, rx_power, tx_power, nmter, mtr, tdr, mrlevel, groupdelay, vmer) values("
 				     +cqlText(rawCM.MAC)+","+cqlText(rawCM.CM_IP)+","+cqlText(rawCM.CMTSIP)+","+rawCM.UP_IFINDEX+","+cqlText(rawCM.UP_CHANNELNAME)+","+rawCM.CM_STATUS+","+rawCM.ONLINE_STATUS
 				     +","+rawCM.VENDOR_ID+","+rawCM.UP_FREQ+","+rawCM.QAM_MODE+","+rawCM.UP_WIDTH+","+cqlText(rawCM.UPDATE_TIME)+","
 				     +rawCM.DOWN_SNR+","+rawCM.UP_SNR+","+rawCM.RX_POWER+","+rawCM.TX_POWER+","
 				     +String.format("%.2f", rawCM.NMTER)+","+String.format("%.2f",rawCM.MTR)+","+rawCM.TDR+","+String.format("%.2f", rawCM.MRLevel)+","+rawCM.GroupDelay
 				   +","+String.format("%.2f",rawCM.VMER)+")";
 		    session.execute(sql); //Insert	 or update   
 		 } catch (Exception ex) {
			   ex.printStackTrace();
		 } 
    }
    
    //Save MAC change index information
    private static void saveCMUpIndexPNM(Session session,RawCMData rawCM)
    {
    	//save current PreEQData into Cassandra Database    	  
    	try {
    		// Each array is stored as comma joined text in single quotes, cut to its count field,
    		// e.g. NTAPS 24 joins CMFR[0] to CMFR[23]; the arrays are set only by a successful PNM
    		// block, which is the only path that reaches this call.
    		String sql="insert into cm_upindex_pnm(mac,cmtsip,up_ifindex,update_time, tap_num, pre_fr, pre_fi,pre_fn,fft_num, icfr_x, icfr_y, groupdelay_y,qam_num,qam_x, qam_y ) values("
    				    +cqlText(rawCM.MAC)+","+cqlText(rawCM.CMTSIP)+","+rawCM.UP_IFINDEX
    				    +","+cqlText(rawCM.UPDATE_TIME)+","+rawCM.NTAPS
    				    +","+"'"+buildIntS(rawCM.NTAPS,rawCM.CMFR)+"',"+"'"+buildIntS(rawCM.NTAPS,rawCM.CMFI)+"',"+"'"+buildS(rawCM.NTAPS,rawCM.CMFRN)+"',"
    				    +rawCM.FFT_NN+","+"'"+buildS(rawCM.FFT_NN,rawCM.FFT_X)+"',"+"'"+buildS(rawCM.FFT_NN,rawCM.FFT_Y_ICFR)+"',"+"'"+buildS(rawCM.FFT_NN,rawCM.FFT_Y_GroupDelay)+"',"
    				    +rawCM.QAM_NN+","+"'"+buildS(rawCM.QAM_NN,rawCM.QAM_X)+"',"+"'"+buildS(rawCM.QAM_NN,rawCM.QAM_Y)+"'"
    				    +")";
    				   
 		    session.execute(sql); //Insert	 or update   
 		 } catch (Exception ex) {
			   ex.printStackTrace();
		 } 
    }
    //Save MAC change index information for History
    private static void saveCMUpIndexHistory(Session session,RawCMData rawCM)
    {
    	//save current PreEQData into Cassandra Database    	  
    	try {
    		
    		// Same scalars as cm_upindex plus the tap arrays, but without the FFT and MER curves;
    		// written for every analysed record.
    		String sql="insert into cm_upindex_history(mac,cmtsip,up_ifindex, update_time,  down_snr, up_snr, rx_power, tx_power, nmter, mtr, tdr, mrlevel, groupdelay, vmer,tap_num, pre_fr,pre_fi,pre_fn) values("
 				     +cqlText(rawCM.MAC)+","+cqlText(rawCM.CMTSIP)+","+rawCM.UP_IFINDEX
 				     +","+cqlText(rawCM.UPDATE_TIME)+","
 				     +rawCM.DOWN_SNR+","+rawCM.UP_SNR+","+rawCM.RX_POWER+","+rawCM.TX_POWER+","
 				     +String.format("%.2f", rawCM.NMTER)+","+String.format("%.2f",rawCM.MTR)+","+rawCM.TDR+","+String.format("%.2f", rawCM.MRLevel)+","+rawCM.GroupDelay
 				   +","+String.format("%.2f",rawCM.VMER)+","+rawCM.NTAPS+","+"'"+buildIntS(rawCM.NTAPS,rawCM.CMFR)+"',"+"'"+buildIntS(rawCM.NTAPS,rawCM.CMFI)+"',"+"'"+buildS(rawCM.NTAPS,rawCM.CMFRN) +"'"
 				   +")";
 		    session.execute(sql); //Insert	 or update   
 		 } catch (Exception ex) {
			   ex.printStackTrace();
		 } 
    }
    
    // Quotes a value as a CQL string literal, doubling embedded single quotes
  	private static String cqlText(String value) {
  	    // A null value becomes the literal 'null', and a quote inside is doubled, e.g. it's
  	    // becomes 'it''s'.
  	    return "'" + String.valueOf(value).replace("'", "''") + "'";
  	}
    // Joins the first NTAP integer values with commas
  	private static String buildIntS(int NTAP,int[] data) {
  	    StringBuffer reS=new StringBuffer();
  	    // Requires NTAP of at least 1 and data.length of at least NTAP; e.g. NTAP 3 with
  	    // {4,-2,7,9} gives "4,-2,7".
  	    for(int i=0;i<NTAP-1;i++)
  	    	reS.append(data[i]+",");
  	    reS.append(data[NTAP-1]);
  	    return reS.toString();
  	}
    // Joins the first NTAP double values with commas, two decimals each
  	private static String buildS(int NTAP,double[] data) {
  	    StringBuffer reS=new StringBuffer();
  	    // Same bounds as buildIntS; e.g. NTAP 2 with {1.234, 3.0} gives "1.23,3.00".
  	    for(int i=0;i<NTAP-1;i++)
  	    	reS.append(String.format("%.2f", data[i])+",");
  	    reS.append(String.format("%.2f",data[NTAP-1]));
  	    return reS.toString();
  	}
    
    private static VendorData getVendorData(String vendorOid,ArrayList<VendorData> m_vendorDataCache ) {
		VendorData  vendorData =null;
		//(1) For PreMemory Cache, this should be done Firstly !!!
		if(m_vendorDataCache.size()==0) {
			System.out.println(" ERROR getVendorData, loadVendorData firstly !");
			return null;
		}else {
			for(int i=0;i<m_vendorDataCache.size();i++) {
				vendorData= m_vendorDataCache.get(i);
				if(vendorOid.startsWith(vendorData.OID)==true)
					return vendorData;
			}
		}
		//not get,return null
		System.out.println(" getVendorData Error, no vendorOID found for "+vendorOid);
		return null;
		
	}
}
