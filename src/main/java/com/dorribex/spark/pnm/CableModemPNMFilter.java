/*
 * Computes, for every cable modem key row in a Cassandra table, the mean and spread of its MTR
 * history inside a fixed time window, and rewrites a filter table with the results. main sets up
 * Spark and fixed parameters, then filterAllCM loads every key on the driver, spreads the keys
 * over an RDD and maps each one through CMFilterFun. CMFilterFun runs on the executors and opens
 * its own Cassandra connection per key to read that modem's history. The results are collected
 * back to the driver, which truncates the target table and inserts one row per key. A static
 * AtomicLong counts history rows within whichever JVM runs the function.
 */
package com.dorribex.spark.pnm;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.spark.util.ServiceUtil;
import com.dorribex.spark.pnm.CableModemDataProcess.RawCMData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

public final class CableModemPNMFilter
{

    /**
     * One modem's result, also used as the holder for each history row read back; PNum stays 0 and
     * PMean and PVar stay 0 when no reading qualifies.
     */
    public static class CMFilterData implements Serializable
    {
        public String CMTSIP;
        public String CM_IP;
        public String MAC;
        public int UP_IFINDEX = 0;
        public float UP_SNR;
        public float MTR;
        public float MRLevel;
        public String UPDATE_TIME;    // 数据上传时间

        /**
         * PVar ends up holding the square root of the squared deviations over n-1, the sample
         * standard deviation.
         */
        public float PMean;
        public float PVar;
        public int PNum = 0;
    }

    /**
     * Serializable so Spark can ship the captured connection settings and time window to executors
     * with the map call.
     */
    public static class CMFilterFun implements Function<CMKeyData, CMFilterData>, Serializable
    {
        float PMean;
        float PVar;

        String KeySpace;
        String CassandraIP;
        String PName;
        String BeginTime;
        String EndTime;

        public CMFilterFun(String ip, String key, String name, float mean, float var, String begintime, String endtime)
        {
            this.CassandraIP = ip;
            this.KeySpace = key;
            this.PName = name;
            this.PMean = mean;
            this.PVar = var;
            this.BeginTime = begintime;
            this.EndTime = endtime;
        }

        /**
         * Any exception is printed and the record is still returned with at least its key fields
         * set, so one bad key does not fail the Spark task.
         */
        public CMFilterData call(CMKeyData key)
        {
            CMFilterData outdata = new CMFilterData();
            outdata.MAC = key.MAC;
            outdata.CMTSIP = key.CMTSIP;
            outdata.UP_IFINDEX = key.UP_IFINDEX;

            try
            {
                // Timestamp.valueOf requires the yyyy-mm-dd hh:mm:ss form; a malformed window
                // throws IllegalArgumentException, caught below, so every key gets PNum 0.
                Timestamp bt = Timestamp.valueOf(BeginTime);
                Timestamp et = Timestamp.valueOf(EndTime);

                long iBt = bt.getTime();
                long iEt = et.getTime();

                ArrayList<Double> pdata = new ArrayList<Double>();
                float PSum = 0;

                ArrayList<CMFilterData> history = loadCMIndexHistoryData(CassandraIP, KeySpace, key.MAC);
                for (CMFilterData data : history)
                {
                    total_history_num.incrementAndGet();

                    // A null or malformed update_time also throws here and ends the loop for this
                    // key.
                    Timestamp ut = Timestamp.valueOf(data.UPDATE_TIME);
                    long uT = ut.getTime();
                    // Both bounds are exclusive, so a reading stamped exactly at the begin or end
                    // time is skipped.
                    if ((uT > iBt && uT < iEt))
                    {
                        if (data.MTR != Float.NEGATIVE_INFINITY && data.MTR != Float.POSITIVE_INFINITY)
                        {
                            // Going through the Float's string keeps the printed decimal, so 25.1f
                            // becomes 25.1 rather than 25.100000381...
                            pdata.add(Double.parseDouble(new Float(data.MTR).toString()));
                            PSum += data.MTR;

                            // Ends up as the time of the last accepted row in result-set order,
                            // which need not be the latest time.
                            outdata.UPDATE_TIME = data.UPDATE_TIME;
                            outdata.PNum++;
                        }
                    }
                }

                if (outdata.PNum > 0)
                {
                    // Example: readings 24, 26 and 25 give sum 75 and PNum 3, so mean 25; squared
                    // deviations 1+1+0 = 2, divided by 2 is 1, so PVar is 1.0.
                    outdata.PMean = PSum / outdata.PNum;

                    Double temp = 0.0;
                    for (Double resd : pdata)
                    {
                        temp = temp + (resd - outdata.PMean) * (resd - outdata.PMean);
                    }
                    // With PNum 1 this divides 0.0 by 0 and PVar becomes NaN.
                    outdata.PVar = (float) Math.sqrt(temp / (outdata.PNum - 1));
                }

                System.out.println("==> total_history_num=" + total_history_num);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return outdata;
        }
    }

    /**
     * Static, so each executor JVM keeps its own running count rather than one shared total.
     */
    static AtomicLong total_history_num = new AtomicLong();

    public static void main(String[] args)
    {
        // With one or two arguments the first decides the flag, and parseBoolean gives true only
        // for "true" in any case; with no arguments or more than two it stays true.
        boolean bProduction = true;
        if (args.length == 1 || args.length == 2)
            bProduction = Boolean.parseBoolean(args[0].trim());

        String region_name = "anshan";
        String param_name = "MTR";
        float param_mean = 25;
        float param_var = 3;
        String begin_time = "2015-09-01 01:00:01";
        String end_time = "2015-11-12 18:21:34";
        String CassandraIP = ServiceUtil.getCassandraIP(region_name, bProduction);
        String KeySpace = ServiceUtil.getKeySpace(region_name);


        SparkConf conf = new SparkConf().setAppName("PNM_CM_PNMFilter");
        JavaSparkContext jsc = new JavaSparkContext(conf);

        filterAllCM(jsc, CassandraIP, KeySpace, param_name, param_mean, param_var, begin_time, end_time);

        jsc.stop();
    }

    /**
     * count() on each RDD launches a job, and because RDD_CMData is not cached, both its count and
     * collect run CMFilterFun over all keys, so each history is read twice. A failure in loading
     * or saving is printed and the method returns normally.
     */
    private static void filterAllCM(JavaSparkContext jsc, String CassandraIP, String KeySpace, String Paramname, float Parammean, float Paramvar, String bt, String et)
    {
        try
        {
            long sT = System.currentTimeMillis();
            ArrayList<CMKeyData> keydata = loadCMIndexKey(CassandraIP, KeySpace);
            long eT = System.currentTimeMillis();
            System.out.println("=== Load CM_UPINDEX Key  with " + (eT - sT) + " ms, records number:" + keydata.size());

            JavaRDD<CMKeyData> RDD_CMKEY = jsc.parallelize(keydata);
            System.out.println("=== jsc.parallelize CMKeyData records number:" + RDD_CMKEY.count());

            CMFilterFun fun = new CMFilterFun(CassandraIP, KeySpace, Paramname, Parammean, Paramvar, bt, et);

            // The up to 100 top elements are discarded and the RDD is not reduced, so the next
            // count matches the previous one.
            RDD_CMKEY.top(100);
            System.out.println("=== jsc.parallelize CMKeyData records number After TAKE :" + RDD_CMKEY.count());

            JavaRDD<CMFilterData> RDD_CMData = RDD_CMKEY.map(fun);
            System.out.println("=== JavaRDD<CMFilterData>, records number:" + RDD_CMData.count());

            // collect pulls every result into driver memory before writing, so the write runs on
            // the driver alone.
            saveCMFilterToDatabase(CassandraIP, KeySpace, RDD_CMData.collect());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only rows with positive UP_SNR contribute; inside them infinite MTR values are dropped, and
     * VMER must be finite and positive.
     */
    @SuppressWarnings("deprecation")
    private static void calculateAllIndexSummary(JavaSparkContext jsc, ArrayList<RawCMData> result_data)
    {
        int datacount = result_data.size();
        ArrayList<Double> snrdata = new ArrayList<Double>(datacount);
        ArrayList<Double> nmterdata = new ArrayList<Double>(datacount);

        ArrayList<Double> mtrdata = new ArrayList<Double>(datacount);
        ArrayList<Double> mrleveldata = new ArrayList<Double>(datacount);
        ArrayList<Double> groupdelaydata = new ArrayList<Double>(datacount);
        ArrayList<Double> vmerdata = new ArrayList<Double>(datacount);

        for (int i = 0; i < result_data.size(); i++)
        {
            RawCMData indata = result_data.get(i);
            if (indata.UP_SNR > 0)
            {
                Double temp_snr = Double.parseDouble(new Float(indata.UP_SNR).toString());
                snrdata.add(temp_snr);

                Double temp_nmter = Double.parseDouble(new Float(indata.NMTER).toString());
                nmterdata.add(temp_nmter);

                if (indata.MTR != Float.NEGATIVE_INFINITY && indata.MTR != Float.POSITIVE_INFINITY)
                {
                    Double temp_mtr = Double.parseDouble(new Float(indata.MTR).toString());
                    mtrdata.add(temp_mtr);
                }

                Double temp_mrlevel = Double.parseDouble(new Float(indata.MRLevel).toString());
                mrleveldata.add(temp_mrlevel);

                // Multiplying by 1.0 widens to double, and the Float constructor narrows it back.
                Double temp_groupdelay = Double.parseDouble(new Float(indata.GroupDelay * 1.0).toString());
                groupdelaydata.add(temp_groupdelay);

                if (indata.VMER != Float.NEGATIVE_INFINITY && indata.VMER != Float.POSITIVE_INFINITY)
                {
                    if (indata.VMER > 0)
                    {
                        Double temp_vmer = Double.parseDouble(new Float(indata.VMER).toString());
                        vmerdata.add(temp_vmer);
                    }
                }
            }
        }
    }

    // Escapes a value for use inside a single-quoted CQL string literal
    private static String escapeCql(String value)
    {
        // String.valueOf turns null into the text "null", so a null value is written as that
        // literal string rather than CQL null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Scans the whole key table once on the driver; any failure is rethrown as RuntimeException,
     * which filterAllCM catches, so nothing is mapped or saved.
     */
    private static ArrayList<CMKeyData> loadCMIndexKey(String cassandraipaddress, String keyspace)
    {
        Cluster cluster;
        Session session;

        cluster = Cluster.builder().addContactPoint(cassandraipaddress).build();
        System.out.println("=== default Cassandra ConnectTimeoutMillis: " + cluster.getConfiguration().getSocketOptions().getConnectTimeoutMillis() + " ms");

        // Raises the connect timeout to 60000 ms before connect is called.
        cluster.getConfiguration().getSocketOptions().setConnectTimeoutMillis(60000);

        ArrayList<CMKeyData> CMKeyList = new ArrayList<CMKeyData>();

        try
        {
            session = cluster.connect(keyspace);

            String sql = "SELECT mac, cmtsip, up_ifindex, upchannel_name FROM cm_upindex";

            ResultSet results = session.execute(sql);
            Iterator<Row> rowIter = results.iterator();
            while (rowIter.hasNext())
            {
                Row row = rowIter.next();
                CMKeyData nb = new CMKeyData();
                nb.MAC = row.getString("mac");
                nb.CMTSIP = row.getString("cmtsip");
                nb.UP_IFINDEX = row.getInt("up_ifindex");
                nb.UP_CHANNELNAME = row.getString("upchannel_name");

                CMKeyList.add(nb);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Closing the cluster here releases its connections whether or not the scan succeeded.
            cluster.close();
        }

        return CMKeyList;
    }

    /**
     * Runs once per key on an executor, building and closing a separate Cluster each time. On
     * failure it prints the error and returns the rows read so far, possibly none, which yields
     * PNum 0.
     */
    private static ArrayList<CMFilterData> loadCMIndexHistoryData(String cassandraipaddress, String keyspace, String mac)
    {
        Cluster cluster;
        Session session;

        cluster = Cluster.builder().addContactPoint(cassandraipaddress).build();

        ArrayList<CMFilterData> CMDataList = new ArrayList<CMFilterData>();
        try
        {
            session = cluster.connect(keyspace);
            String sql = "SELECT mac,cmtsip,up_ifindex,up_snr,mrlevel,mtr,update_time  FROM cm_upindex_history where mac='" + escapeCql(mac) + "'";

            ResultSet results = session.execute(sql);
            Iterator<Row> rowIter = results.iterator();
            while (rowIter.hasNext())
            {
                Row row = rowIter.next();
                CMFilterData nb = new CMFilterData();
                nb.MAC = row.getString("mac");
                nb.CMTSIP = row.getString("cmtsip");
                nb.UP_IFINDEX = row.getInt("up_ifindex");
                nb.UP_SNR = row.getFloat("up_snr");


                nb.MRLevel = row.getFloat("mrlevel");
                nb.MTR = row.getFloat("mtr");
                // Read as text and later parsed with Timestamp.valueOf, so stored values must use
                // that same layout.
                nb.UPDATE_TIME = row.getString("update_time");

                CMDataList.add(nb);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cluster.close();
        }

        return CMDataList;
    }

    /**
     * Truncates first, then inserts one statement per record; an error part way stops the
     * remaining inserts and leaves the table partly filled.
     */
    private static void saveCMFilterToDatabase(String cassandraipaddress, String keyspace, List<CMFilterData> resultlist)
    {
        Cluster cluster = Cluster.builder().addContactPoint(cassandraipaddress).build();
        try
        {
            Session session = cluster.connect(keyspace);
            String sqlCMClear = "truncate cm_pnm_filter";
            session.execute(sqlCMClear);

            for (CMFilterData data : resultlist)
            {
                // A modem with no accepted reading has no UPDATE_TIME and is stored with a CQL
                // null; numbers are written in Java's default text form.
                String sql = "insert into cm_pnm_filter(mac,cmtsip,up_ifindex,last_update_time,pmean,pvar,pnum)"
                        + " values(" + "'" + escapeCql(data.MAC) + "'" + ","
                        + "'" + escapeCql(data.CMTSIP) + "'" + ","
                        + data.UP_IFINDEX + ","
                        + (data.UPDATE_TIME == null ? "null" : "'" + escapeCql(data.UPDATE_TIME) + "'") + ","
                        + data.PMean + ","
                        + data.PVar + ","
                        + data.PNum + ")";
                session.execute(sql);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cluster.close();
        }
    }


    /**
     * Writes one comma-separated line per record, in the order MAC, CMTSIP, UP_IFINDEX,
     * UPDATE_TIME, PMean, PVar, PNum, replacing any existing content and using the platform
     * default charset; a null time is written as "null".
     */
    private static void saveCMFilterToFile(List<CMFilterData> resultlist, String path, String filename)
    {
        try
        {
            String outFilePathName = (path + "/" + filename);

            File outputFile = new File(outFilePathName);

            if (!outputFile.exists())
            {
                outputFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            for (int i = 0; i < resultlist.size(); i++)
            {
                CMFilterData data = resultlist.get(i);

                bw.write(data.MAC + ",");
                bw.write(data.CMTSIP + ",");
                bw.write(data.UP_IFINDEX + ",");

                bw.write(data.UPDATE_TIME + ",");

                bw.write(data.PMean + ",");
                bw.write(data.PVar + ",");

                bw.write(data.PNum + "");
                bw.newLine();
            }

            // Closing flushes the buffered writer; without it the tail of the output can be lost.
            bw.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
