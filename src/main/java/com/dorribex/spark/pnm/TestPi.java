/*
 * Estimates Pi on Spark by Monte Carlo sampling. main builds a context against DataUtil's master
 * URL and a slice count, then testPi spreads 100000 dummy elements per slice over the cluster, and
 * each element draws one random point. The hits inside the unit circle are summed and scaled by
 * four, and the context is stopped only after testPi returns.
 */
package com.dorribex.spark.pnm;

import com.dorribex.spark.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;

/**
 * A sample that estimates Pi with a Monte Carlo computation.
 *
 */
public final class TestPi {


    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf().setAppName("JavaSparkPi");
        sparkConf.setMaster(DataUtil.SPARK_URL);
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);


        // One argument sets the partition count and any other count falls back to 5; a non-numeric
        // argument throws NumberFormatException before any work starts.
        int slices = (args.length == 1) ? Integer.parseInt(args[0]) : 5;
        testPi(jsc,slices);

        jsc.stop();

    }



    private static void testPi(JavaSparkContext jsc,int slices) {

        // With the default 5 slices n is 500000; slices must stay at or below 21474 to keep n
        // within int range.
        int n = 100000 * slices;
        List<Integer> l = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            l.add(i);
        }

        JavaRDD<Integer> dataSet = jsc.parallelize(l, slices);



        int count = dataSet.map(new Function<Integer, Integer>() {
            @Override
            public Integer call(Integer integer) {
                double x = Math.random() * 2 - 1;
                double y = Math.random() * 2 - 1;
                return (x * x + y * y < 1) ? 1 : 0;
            }
        }).reduce(new Function2<Integer, Integer, Integer>() {
            @Override
            public Integer call(Integer integer, Integer integer2) {
                return integer + integer2;
            }
        });
        System.out.println("===============================================================");
        System.out.println("Count=" + count + ",n=" + n);
        // Points are uniform over the square [-1,1)x[-1,1), so the hit share approaches Pi/4; for
        // example 392699 hits out of 500000 gives about 3.1416.
        System.out.println("Pi is roughly " + 4.0 * count / n);
        System.out.println("===============================================================");
    }
}
