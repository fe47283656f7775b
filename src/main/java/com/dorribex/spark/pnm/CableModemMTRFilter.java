/*
 * Flags cable modems whose MTR readings are low on average yet widely spread, as a Spark job over
 * Cassandra and PostgreSQL. The driver creates the Cassandra schema, takes the MAC list from the
 * cache and the next task id. Executors then read up to the record limit of rows per MAC, keep the
 * rows with finite positive readings, and compute mean, standard deviation and SNR–MTR
 * correlation. Flagged modems whose handle log is PROCESSED are re-read from the logged dts and
 * filtered again; the survivors are written to both stores, followed by one task report. Every
 * Cassandra access opens its own Cluster from getCluster and closes it asynchronously when done.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.spark.util.CacheMgr;
import com.dorribex.spark.util.ConfigUtil;
import com.dorribex.spark.util.PostgreMgr;
import com.calnovia.dorribex.losportal.cm.bean.BadCMHandleLogs;
import com.calnovia.dorribex.losportal.cm.bean.BadCMHandleStatus;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CableModemMTRFilter {

    private static final Logger logger = LoggerFactory.getLogger(CableModemMTRFilter.class);
    /**
     * Per-modem result carried through the Spark stages, hence Serializable. snr_arr and mtr_arr
     * are parallel, with index i holding one kept row, and only the first arr_size entries count.
     * The *_AVG fields hold means and the *_VAR fields hold standard deviations, as
     * calculateStatistics fills them.
     */
    public static class MTRData implements Serializable
    {
        public int TASK_ID;
        public String MAC="";
        public long GRID_ID;
        public String CMTS_IP;
        public String UP_FREQ="";
        public float SNR_AVG;
        public float SNR_VAR;
        public float MTR_AVG;
        public float MTR_VAR;
        public float MTR_SNR_COR;
        public String UPDATE_TIME_START="";
        public String UPDATE_TIME_END="";
        public float[] snr_arr;
        public float[] mtr_arr;
        public int arr_size;
    }

    /**
     * One run summary. CM_TOTAL counts every MAC processed and CM_MTR_FILTER counts the modems
     * left after both threshold filters; CM_MTR_FILTER is stored in the CM_MTR_BAD column.
     */
    public static class TaskReport implements Serializable
    {
        public int TASK_ID;
        public String TASK_NOTES;
        public String START_TIME="";
        public long RUN_TIME;
        public long CM_TOTAL=0l;
        public long CM_MTR_FILTER=0l;

    }
    private static String cassandraIP,cassandraUserName,cassandraPassword,keySpaceName="netwatch";
    private static int cassandraPort = 9042;

    private static int replication_factor = 1;
    /**
     * Defaults for the three job arguments: the row cap per modem, the highest average MTR and the
     * lowest MTR deviation counted as bad. main may overwrite them on the driver.
     */
    private static int G_REC_NUM =200;
    private static float G_MTR_MIN=20;
    private static float G_MTR_VAR=3;

    static{

        // Runs when the class is initialized in a JVM, so the driver and each executor resolve
        // these settings themselves; the second argument of each call is the fallback value.
        cassandraIP = ConfigUtil.getString("cassandra.db.contact_points","203.0.113.10").get();
        cassandraPort = ConfigUtil.getInt("cassandra.db.port",9042).get();
        cassandraUserName = ConfigUtil.getString("cassandra.db.user","cassandra_user").get();
        cassandraPassword = ConfigUtil.getString("cassandra.db.password","<password>").get();
        keySpaceName = ConfigUtil.getString("cassandra.db.keyspace","netwatch").get();
        replication_factor = ConfigUtil.getInt("cassandra.db.replication_factor",1).get();
    }

    /**
     * Builds a new, unconnected Cluster on each call. Callers connect a session and release it
     * with session.getCluster().closeAsync().
     */
    public static  Cluster getCluster()
    {
        PlainTextAuthProvider authProvider =  new PlainTextAuthProvider(cassandraUserName,cassandraPassword);
        Cluster.Builder builder = Cluster.builder().addContactPoints(cassandraIP).withPort(cassandraPort).withAuthProvider(authProvider);

        return builder.build();
    }


    /**
     * Arguments are record limit, MTR minimum and MTR deviation threshold. With 3 or 4 arguments
     * the first three are parsed; any other count keeps the defaults.
     */
    public static void main(String[] args)
    {
        SparkConf sparkConf = new SparkConf().setAppName("PNM_CM_MTRFilter");
        JavaSparkContext  jsc = new JavaSparkContext(sparkConf);

        try
        {
            //rec num,mtr min,mtr var
            if(args.length==3 || args.length==4)
            {
                G_REC_NUM = Integer.parseInt(args[0].trim());

                G_MTR_MIN= Float.parseFloat(args[1].trim());

                G_MTR_VAR= Float.parseFloat(args[2].trim());
            }
            // Schema comes first so the report table exists before getTaskID queries it.
            createSchema();

            processMain(jsc);

            jsc.stop();

        }
        catch (Exception ex)
        {
            // A parse or schema error ends up here with only its message printed, and jsc.stop
            // above is skipped.
            System.out.println(ex.getMessage());
        }


    }

    /**
     * Fills 5 of 10 slots to show that only arr_size entries count. snr 0..4 and mtr 0..40 give
     * averages 2 and 20, deviations sqrt(2)≈1.414 and sqrt(200)≈14.14, and correlation
     * 100/(sqrt(1000)*sqrt(10)) = 1.0, since mtr is exactly ten times snr.
     */
    private static void processTest()
    { MTRData ps = new  MTRData();
        ps.arr_size=5;
        ps.snr_arr=new float[10];
        ps.mtr_arr=new float[10];
        for(int index = 0;index<ps.arr_size;index++)
        {
            ps.snr_arr[index]=index*1.0f;
            ps.mtr_arr[index]=index*10.0f;
        }
        calculateStatistics(ps);

        System.out.println("=========> SNR avg="+ps.SNR_AVG+", var="+ps.SNR_VAR);
        System.out.println("=========> MTR avg="+ps.MTR_AVG+", var="+ps.MTR_VAR);
        System.out.println("=========> MTR and SNR cor="+ps.MTR_SNR_COR );

    }

    /**
     * Every statement uses IF NOT EXISTS, so repeated runs leave an existing keyspace, tables and
     * indexes untouched. The replication factor applies only when the keyspace is first made.
     */
    private  static void createSchema()
    {
        logger.info("begin create schema...for keySpaceName="+keySpaceName);
        Session session =  getCluster().connect();

        session.execute("CREATE KEYSPACE IF NOT EXISTS " + keySpaceName + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': " + replication_factor + "}");

        // The partition key is TASKID with DTS clustering newest first. MAC and UP_FREQ are in the
        // key as well, so modems (or channels) of one task that share a DTS keep a row each.
        StringBuilder sb = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(keySpaceName).append(".cm_mtr_data(").append("TASKID int,")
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
                .append(" WITH CLUSTERING ORDER BY (DTS DESC)");


        session.execute(sb.toString());
        // Secondary index so rows can be looked up by MAC without knowing TASKID.
        session.execute("CREATE INDEX IF NOT EXISTS ON " +keySpaceName+ ".cm_mtr_data(MAC);");

        // The partition is (TASKID,GRIDID), so partition-key reads must supply both values. MAC is
        // in the key so that modems of one grid that share a DTS keep a row each.
        sb = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(keySpaceName).append(".cm_mtr_data_grid(").append("GRIDID bigint,")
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
                .append("PRIMARY KEY((TASKID,GRIDID),DTS,MAC)")
                .append(")")
                .append(" WITH CLUSTERING ORDER BY (DTS DESC)");


        session.execute(sb.toString());
        session.execute("CREATE INDEX IF NOT EXISTS ON " +keySpaceName+ ".cm_mtr_data_grid(MAC);");
        // Report table with one partition per task; getTaskID reads max(task_id) from it to number
        // the next run.
        sb = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(keySpaceName).append(".cm_mtr_report(").append("TASK_ID int,")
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
                .append(" WITH CLUSTERING ORDER BY (DTS DESC)");

        session.execute(sb.toString());


        logger.info("create or update schema complate!");


        session.getCluster().closeAsync();

    }



    /**
     * Spark transformations are lazy, so the Cassandra reads, threshold filters and writes run
     * only when count is called. Each per-partition lambda opens one session, so a connection
     * serves a whole partition rather than one MAC.
     */
    private static void processMain(JavaSparkContext jsc)
    {



        try {
            // startTime is the text kept in the report; db_start_ts is the millisecond base for
            // RUN_TIME.
            String startTime = getCurrentDateTimeMillis();
            long db_start_ts = System.currentTimeMillis();


            List<String> macs = getMACList();//initial data and collect

            // taskid is captured by the write lambda below, so every executor writes under the
            // same number.
            int taskid = getTaskID();
            System.out.println("======> Get TaskID="+taskid);
            // The arguments go to the executors inside the functions; there the statics hold their
            // defaults.
            final int recNum = G_REC_NUM;
            final float mtrMin = G_MTR_MIN, mtrVar = G_MTR_VAR;
            // Each MAC becomes one MTRData. A MAC with no usable rows still yields a record, with
            // arr_size 0 and NaN statistics.
            JavaRDD<MTRData> rdd = jsc.parallelize(macs).mapPartitions((Iterator<String> sit)->
            {
                List<MTRData> rst = new ArrayList<MTRData>();

                // One session per partition, closed only after all of its MACs are read.
                Session session=getCluster().connect(keySpaceName);

                sit.forEachRemaining((mac)->
                {

                    MTRData sd = getMTRData(mac,session,recNum);
                    calculateStatistics(sd);
                    rst.add(sd);


                });

                session.getCluster().closeAsync();
                return rst.iterator();
            }
            );

            rdd.coalesce(4).persist(StorageLevel.MEMORY_AND_DISK())
            ;
            // allcount forces the read stage and counts every MAC, usable or not.
            long allcount= rdd.count();
            // Bad means low average and high spread. With defaults 20 and 3, MTR_AVG 18 with
            // deviation 4 passes, while 18 with 2.5 or 21 with 4 does not. NaN statistics compare
            // false, so modems without usable rows never pass.
            JavaRDD<MTRData> rddMtrBad0=rdd.filter((MTRData item)-> (item.MTR_AVG<=mtrMin && item.MTR_VAR >mtrVar )).mapPartitions((Iterator<MTRData> cmit)->{

                Session session=getCluster().connect(keySpaceName);

                List<MTRData> newcmMtrBadList = new ArrayList<MTRData>();
                try {
                    cmit.forEachRemaining((cm)->{

                        String mac = cm.MAC;
                        BadCMHandleLogs bcml = getBadCMHandleLogs(mac);
                        // modems whose handle log is PROCESSED are re-evaluated from the logged dts on
                        if(bcml!=null && bcml.getHandleStatus().equals(BadCMHandleStatus.PROCESSED))
                        {
                            // Re-reads only rows from the logged dts onward, so readings before
                            // the handling no longer count.
                            MTRData newpcm = getMTRDataByDts(mac,session,bcml.getDts(),recNum);
                            calculateStatistics(newpcm);
                            System.out.println("==============>dui yichuli shuju check mac="+newpcm.MAC+"avg=="+newpcm.MTR_AVG+"var==="+newpcm.MTR_VAR+"------"+(newpcm.MTR_VAR>mtrVar));
                            newcmMtrBadList.add(newpcm);
                        }
                        else
                        {
                            newcmMtrBadList.add(cm);
                        }
                    });
                } finally {
                    session.getCluster().closeAsync();
                }
                return newcmMtrBadList.iterator();
            });
            // Thresholds are applied again because records re-read after handling may now be
            // within limits and must drop out; unhandled records pass unchanged.
            JavaRDD<MTRData> rddMtrBad=rddMtrBad0.filter((MTRData item)->
                    (item.MTR_AVG<=mtrMin && item.MTR_VAR >mtrVar ));


            JavaRDD<MTRData> reportResult = rddMtrBad.mapPartitions((Iterator<MTRData> cmit)
                    ->{

                Session session=getCluster().connect(keySpaceName);

                final List<MTRData> rst=new ArrayList<MTRData>();

                // A Cassandra write failure leaves the modem out of rst. A PostgreSQL failure is
                // only printed, so the modem stays in rst.
                cmit.forEachRemaining((cm)->{
                //数据写入 postgres，cassandra

                        try{
                            saveMTRBadData(cm,taskid,session);
                        rst.add(cm);

                        }
                        catch(Exception ee)
                        {
                            ee.printStackTrace();
                        }

                        try{

                            insertMTRBadDataToDb(cm,taskid);

                        }
                        catch(Exception ee)
                        {
                            ee.printStackTrace();
                        }
                });

                session.getCluster().closeAsync();
                return rst.iterator();
            });

            // This count triggers the writes above; its value is not used.
            reportResult.count();

            TaskReport tr = new TaskReport();
            tr.TASK_ID=taskid;
            tr.TASK_NOTES="";
            tr.START_TIME=startTime;
            tr.RUN_TIME=System.currentTimeMillis()-db_start_ts;
            tr.CM_TOTAL=allcount;
            // Counts rddMtrBad rather than reportResult, so modems whose Cassandra write failed
            // are still included in the report figure.
            tr.CM_MTR_FILTER = rddMtrBad.count();

            Session session=getCluster().connect(keySpaceName);

            // The report goes to Cassandra first. A failure there is only printed inside
            // saveTaskReport, and the PostgreSQL insert still runs.
            saveTaskReport(tr,session);

            try
            {
                insertTaskReportToDb(tr);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            session.getCluster().closeAsync();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Fills the means, population standard deviations and Pearson correlation from the first
     * arr_size entries. Each deviation is the square root of the summed squares over n, stored in
     * the *_VAR field. With arr_size 0 every field becomes NaN through 0/0. If either series is
     * constant, the correlation divides zero by zero too, giving NaN.
     */
    private static void calculateStatistics(MTRData ps)
    {
        int arrSize = ps.arr_size;
        float allthemtr=0;
        float alltheSnr=0;
        for(int index = 0;index<arrSize; index++)
        {
            alltheSnr+=ps.snr_arr[index];
            allthemtr+=ps.mtr_arr[index];
        }

        ps.SNR_AVG=alltheSnr/arrSize;
        ps.MTR_AVG=allthemtr/arrSize;

        float allthemtrVar=0;
        float alltheSnrVar=0;
         for(int index = 0;index<arrSize; index++)
         {

             allthemtrVar+=((ps.mtr_arr[index]-ps.MTR_AVG)*(ps.mtr_arr[index]-ps.MTR_AVG));
             alltheSnrVar+=((ps.snr_arr[index]-ps.SNR_AVG)*(ps.snr_arr[index]-ps.SNR_AVG));
         }
        ps.MTR_VAR= (float)Math.sqrt(allthemtrVar/arrSize);
        ps.SNR_VAR= (float)Math.sqrt(alltheSnrVar/arrSize);

        float sumKxy =0;
         for(int index = 0;index<arrSize; index++)
         {

            sumKxy+=((ps.snr_arr[index]-ps.SNR_AVG)*(ps.mtr_arr[index]-ps.MTR_AVG));

         }
        // Uses the raw sums of squares, so the n factors cancel: Sxy/sqrt(Sxx*Syy).
        ps.MTR_SNR_COR= sumKxy/(float)(Math.sqrt(allthemtrVar)*Math.sqrt(alltheSnrVar));



    }

    /**
     * Millisecond text used as the report START_TIME; parseDateTimeMillis reads it back for the
     * Cassandra DTS.
     */
    public static String getCurrentDateTimeMillis()
    {
        return  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
    /**
     * Epoch millis from the same pattern. An unparsable string prints a trace and yields 0.
     */
    public static Long parseDateTimeMillis(String str)
    {

      DateFormat  date  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      try
      {
          return date.parse(str).getTime();
      }
      catch(ParseException e)
      {
          e.printStackTrace();
          return 0l;
      }
    }

    /**
     * Second-precision parse. DateFormat.parse(String) reads from the start and need not use all
     * the text, so a value with a trailing fraction parses with the fraction dropped. An empty
     * string fails and yields 0.
     */
    public static Long parseDateTime(String str)
    {
        DateFormat  date  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            return date.parse(str).getTime();
        }
        catch(ParseException e)
        {
            e.printStackTrace();
            return 0l;
        }
    }
    /**
     * The MAC list comes from CacheMgr on the driver and is what gets parallelized.
     */
    private static List<String> getMACList()
    {
        return CacheMgr.getAllMac();
    }

    /**
     * Looked up per MAC on the executors. null means no handle log, and such modems keep their
     * first-pass statistics.
     */
    private static BadCMHandleLogs getBadCMHandleLogs(String mac){


        return CacheMgr.getBADCMHANDLELOGS(mac);
    }

    /**
     * Accepts only finite values above zero. 0, negatives, NaN and infinities all reject the row
     * they came from.
     */
    private static boolean checkFloat(Float v)
    {
        if (Float.isInfinite(v) || Float.isNaN(v)) {
           return false;
        }

        if(v>0.0f)
        {
            return true;
        }else
            return false;

    }

    /**
     * Reads at most recNum rows for one MAC and keeps the rows whose up_freq, up_snr and mtr all
     * pass checkFloat. The first kept row sets UPDATE_TIME_END and UP_FREQ. Each later kept row
     * overwrites UPDATE_TIME_START, so it ends as the last kept row's time and stays empty when
     * only one row is kept. A query error is printed and the record comes back with arr_size 0.
     */
    private static MTRData getMTRData(String mac,Session session,int recNum)
    {

        MTRData rst = new MTRData();
        rst.MAC=mac;
        rst.arr_size=0;

        try {
            String sql = "SELECT mac_addr,up_freq, mtr,up_snr, update_time,cmtsip,grid_id FROM h_cm_cablemodem_predata where mac_addr=? limit " + recNum;

            List<Row> rs = session.execute(sql, mac).all();

            // The arrays are sized from all the rows read. Rows failing
            // checkFloat are skipped, so arr_size can end below the array length, and only the
            // first arr_size entries are meaningful.
            int available_size = rs.size();
            if (available_size > 0) {
                float[] newmtr_arr = new float[available_size];
                float[] newsnr_arr = new float[available_size];
                String[] newUPFREQ_arr = new String[available_size];
                String[] newDts_arr = new String[available_size];
                rst.mtr_arr = new float[available_size];
                rst.snr_arr = new float[available_size];

                int index = 0;
                for (Row r : rs) {
                    //up_freq

                    float up_freq = r.getFloat("up_freq");
                    float snr = r.getFloat("up_snr");
                    // mtr is read as a double column and narrowed to float.
                    float mtr = (float) r.getDouble("mtr");

                    // grid_id is taken from every row, rejected ones too, so the last row read
                    // wins; CMTS_IP keeps the first non-empty value.
                    rst.GRID_ID = r.getLong("grid_id");
                    if ((rst.CMTS_IP == null || rst.CMTS_IP.isEmpty()))
                        rst.CMTS_IP = r.getString("cmtsip");
                    //checknum
                    if (checkFloat(up_freq) && checkFloat(snr) && checkFloat(mtr)) {
                        newmtr_arr[index] = mtr;
                        newsnr_arr[index] = snr;
                        newUPFREQ_arr[index] = up_freq + "";

                        newDts_arr[index] = r.getString("update_time");
                        index++;
                    }

                }

                // Example: 200 rows read with 3 rejected gives arr_size 197 over arrays of length
                // 200; the writers store these as vcm and tcm.
                rst.arr_size = index;
                for (int i = 0; i < index; i++) {
                    if (i == 0) {
                        rst.UPDATE_TIME_END = newDts_arr[i];
                        rst.UP_FREQ = newUPFREQ_arr[i];
                    } else {
                        rst.UPDATE_TIME_START = newDts_arr[i];
                    }
                    rst.mtr_arr[i] = newmtr_arr[i];
                    rst.snr_arr[i] = newsnr_arr[i];

                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Same row handling as getMTRData, restricted by the dts condition. dts is concatenated into
     * the query text while mac is bound.
     */
    private static MTRData getMTRDataByDts(String mac,Session session,Long dts,int recNum)
    {
        MTRData rst = new MTRData();
        rst.MAC=mac;
        rst.arr_size=0;

        try {
            // This query matches getMTRData but keeps only rows with dts at or after the logged
            // handle dts. The row cap is still the record limit.
            String sql = "SELECT mac_addr,up_freq, mtr,up_snr, update_time,cmtsip,grid_id FROM h_cm_cablemodem_predata where mac_addr=? and dts>= "+dts+" limit " + recNum;

            List<Row> rs = session.execute(sql, mac).all();

            int available_size = rs.size();
            // If no rows exist from the dts on, the arrays stay null and arr_size stays 0. The
            // statistics then become NaN and the second filter drops the modem.
            if (available_size > 0) {
                float[] newmtr_arr = new float[available_size];
                float[] newsnr_arr = new float[available_size];
                String[] newUPFREQ_arr = new String[available_size];
                String[] newDts_arr = new String[available_size];
                rst.mtr_arr = new float[available_size];
                rst.snr_arr = new float[available_size];

                int index = 0;
                for (Row r : rs) {
                    float up_freq = r.getFloat("up_freq");
                    float snr = r.getFloat("up_snr");
                    float mtr = (float) r.getDouble("mtr");

                    rst.GRID_ID = r.getLong("grid_id");
                    if ((rst.CMTS_IP == null || rst.CMTS_IP.isEmpty()))
                        rst.CMTS_IP = r.getString("cmtsip");
                    if (checkFloat(up_freq) && checkFloat(snr) && checkFloat(mtr)) {
                        newmtr_arr[index] = mtr;
                        newsnr_arr[index] = snr;
                        newUPFREQ_arr[index] = up_freq + "";
                        newDts_arr[index] = r.getString("update_time");
                        index++;
                    }

                }

                rst.arr_size = index;

                for (int i = 0; i < index; i++) {
                    if (i == 0) {
                        rst.UPDATE_TIME_END = newDts_arr[i];
                        rst.UP_FREQ = newUPFREQ_arr[i];
                    } else {
                        rst.UPDATE_TIME_START = newDts_arr[i];
                    }
                    rst.mtr_arr[i] = newmtr_arr[i];
                    rst.snr_arr[i] = newsnr_arr[i];

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }



    /**
     * The next task number is one above the largest in cm_mtr_report; if the query throws, 0 is
     * returned.
     */
    private  static int getTaskID()
    {
        int rst = 0;
        Session session=null;
        try {

            session = getCluster().connect(keySpaceName);
            String sql = "select max(task_id) as max_id from cm_mtr_report";

            ResultSet rs = session.execute(sql);

            for (Row r:rs)
                rst = r.getInt("max_id") + 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(session!=null)
                session.getCluster().closeAsync();
        }
        return rst;
    }
    /**
     * Writes the record to cm_mtr_data, keyed by task, and to cm_mtr_data_grid, keyed by task and
     * grid. MAC is bound; all other values are inlined, text ones in single quotes. dts is
     * UPDATE_TIME_START at second precision, or 0 when it is empty. Any failure is rethrown
     * unchecked so processMain leaves the modem out of its result list.
     */
    private static void saveMTRBadData(MTRData sd,int taskid,Session session)
    {
        try
        {


            StringBuilder sb=new StringBuilder().append("insert into cm_mtr_data(taskid,mac,up_freq,snr_avg, snr_var, mtr_avg,mtr_var,mtr_snr_cor,update_time_start,update_time_end,tcm,vcm,dts) values(")
                    .append(taskid)
                    .append(",")
                    .append("?,")
                    .append("'").append(sd.UP_FREQ).append("',")
                    .append(sd.SNR_AVG).append(",")
                    .append(sd.SNR_VAR).append(",")
                    .append(sd.MTR_AVG).append(",")
                    .append(sd.MTR_VAR).append(",")
                    .append(sd.MTR_SNR_COR).append(",")
                    .append("'").append(sd.UPDATE_TIME_START).append("',")
                    .append("'").append(sd.UPDATE_TIME_END).append("',")
                    .append(sd.mtr_arr.length).append(",")
                    .append(sd.arr_size).append(",")
                    .append(parseDateTime(sd.UPDATE_TIME_START))
                    .append(")");


            session.execute(sb.toString(), sd.MAC);

            // If the first insert succeeded and this one fails, the cm_mtr_data row remains.
            sb=new StringBuilder().append("insert into cm_mtr_data_grid(gridid,taskid,mac,up_freq,snr_avg, snr_var, mtr_avg,mtr_var,mtr_snr_cor,update_time_start,update_time_end,tcm,vcm,dts) values(")
                    .append(sd.GRID_ID)
                    .append(",")
                    .append(taskid)
                    .append(",")
                    .append("?,")
                    .append("'").append(sd.UP_FREQ).append("',")
                    .append(sd.SNR_AVG).append(",")
                    .append(sd.SNR_VAR).append(",")
                    .append(sd.MTR_AVG).append(",")
                    .append(sd.MTR_VAR).append(",")
                    .append(sd.MTR_SNR_COR).append(",")
                    .append("'").append(sd.UPDATE_TIME_START).append("',")
                    .append("'").append(sd.UPDATE_TIME_END).append("',")
                    .append(sd.mtr_arr.length).append(",")
                    .append(sd.arr_size).append(",")
                    .append(parseDateTime(sd.UPDATE_TIME_START))
                    .append(")");


            session.execute(sb.toString(), sd.MAC);
        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }



    }
    /**
     * Reads the G_ statics on the driver, where main may have overwritten them, so the report
     * records the thresholds actually used. DTS keeps START_TIME's milliseconds. Errors are
     * printed, not rethrown.
     */
    private static void saveTaskReport(TaskReport sd,Session session)
    {

        try
        {


            StringBuilder sb=new StringBuilder().append("insert into cm_mtr_report(TASK_ID, TASK_NOTES, START_TIME,RUN_TIME,CM_TOTAL,CM_MTR_BAD,REC_NUM,MTR_MIN,MTR_VAR,DTS) values(")
                    .append(sd.TASK_ID)
                    .append(",")
                    .append("'").append(sd.TASK_NOTES).append("',")
                    .append("'").append(sd.START_TIME).append("',")
                    .append(sd.RUN_TIME).append(",")
                    .append(sd.CM_TOTAL).append(",")
                    .append(sd.CM_MTR_FILTER).append(",")
                    .append(G_REC_NUM).append(",")
                    .append(G_MTR_MIN).append(",")
                    .append(G_MTR_VAR).append(",")
                    .append(parseDateTimeMillis(sd.START_TIME))
                    .append(")");


            session.execute(sb.toString());
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors the Cassandra row in PostgreSQL, adding grid_id. It takes a connection from
     * PostgreMgr per call and closes it both on success and on SQLException.
     */
    private static void insertMTRBadDataToDb(MTRData sd,int taskid)
    {

     Connection conn = PostgreMgr.getConn();
        String sql = "insert into cm_mtr_data (task_id,mac,up_freq,update_time_start,update_time_end,snr_avg,snr_var,mtr_avg,mtr_var,mtr_snr_cor,tcm,vcm,grid_id,dts) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1,taskid);
            pstmt.setString(2,sd.MAC);
            pstmt.setString(3,sd.UP_FREQ);
            pstmt.setString(4,sd.UPDATE_TIME_START);
            pstmt.setString(5,sd.UPDATE_TIME_END);
            pstmt.setFloat(6,sd.SNR_AVG);
            pstmt.setFloat(7,sd.SNR_VAR);
            pstmt.setFloat(8,sd.MTR_AVG);
            pstmt.setFloat(9,sd.MTR_VAR);
            pstmt.setFloat(10,sd.MTR_SNR_COR);
            pstmt.setInt(11,sd.mtr_arr.length);
            pstmt.setInt(12,sd.arr_size);
            pstmt.setLong(13,sd.GRID_ID);
            pstmt.setLong(14,parseDateTime(sd.UPDATE_TIME_START));




            pstmt.executeUpdate();
            pstmt.close();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
            try { conn.close(); } catch (SQLException ce) { ce.printStackTrace(); }
        }

    }
    /**
     * PostgreSQL copy of the report. Its dts comes from parseDateTime, so unlike the Cassandra DTS
     * it drops the milliseconds of START_TIME.
     */
    private static void insertTaskReportToDb(TaskReport sd)
    {

        Connection conn = PostgreMgr.getConn();
        String sql = "insert into cm_mtr_report (task_id,task_notes,start_time,run_time,cm_total,cm_mtr_bad,rec_num,mtr_min,mtr_var,dts) values(?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1,sd.TASK_ID);
            pstmt.setString(2,sd.TASK_NOTES);
            pstmt.setString(3,sd.START_TIME);
            pstmt.setLong(4,sd.RUN_TIME);
            pstmt.setLong(5,sd.CM_TOTAL);
            pstmt.setLong(6,sd.CM_MTR_FILTER);
            pstmt.setInt(7,G_REC_NUM);
            pstmt.setFloat(8,G_MTR_MIN);
            pstmt.setFloat(9,G_MTR_VAR);
            pstmt.setLong(10, parseDateTime(sd.START_TIME));




            pstmt.executeUpdate();
            pstmt.close();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
            try { conn.close(); } catch (SQLException ce) { ce.printStackTrace(); }
        }
    }
}
