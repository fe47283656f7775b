/*
 * Computes the same Monte Carlo estimate of Pi, written with lambdas. main creates the Spark
 * context from DataUtil's master URL and a slice count, and testPi maps each of the
 * 100000-per-slice elements to a random hit or miss, then sums the results.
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
public final class TestPiJava8 {

    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf().setAppName("JavaSparkPi");
        sparkConf.setMaster(DataUtil.SPARK_URL);
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);


        int slices = (args.length == 1) ? Integer.parseInt(args[0]) : 5;
        testPi(jsc,slices);

        jsc.stop();

    }



    private static void testPi(JavaSparkContext jsc,int slices) {

        // The element values are never read, since only their count n matters, so each slice
        // carries 100000 sampling trials.
        int n = 100000 * slices;
        List<Integer> l = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            l.add(i);
        }

        JavaRDD<Integer> dataSet = jsc.parallelize(l, slices);

        // Returns 1 for a hit inside the unit circle and 0 otherwise.
        Function<Integer, Integer> f = i -> {
            double x = Math.random() * 2 - 1;
            double y = Math.random() * 2 - 1;
            return (x * x + y * y < 1) ? 1 : 0;
        };

        // Addition is associative and commutative, which reduce requires because Spark combines
        // partition results in no fixed order.
        Function2<Integer, Integer, Integer> reduceFunction = (i, j) -> i+j;

        int count = dataSet.map(f).reduce(reduceFunction);
        System.out.println("===============================================================");
        System.out.println("Count=" + count + ",n=" + n);
        // 4.0 forces floating-point division, and count/n estimates Pi/4.
        System.out.println("Pi is roughly " + 4.0 * count / n);
        System.out.println("===============================================================");
    }
}
