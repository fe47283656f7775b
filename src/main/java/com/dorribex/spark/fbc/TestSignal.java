/*
 * Starts a Spark context against DataUtil.SPARK_URL, turns the values 0, 1, 2, 0, 0 into
 * one-column vectors, and prints MLlib column statistics for them.
 */
package com.dorribex.spark.fbc;

import com.dorribex.spark.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.stat.MultivariateStatisticalSummary;
import org.apache.spark.mllib.stat.Statistics;

public final class TestSignal {

  public static void main(String[] args) {

    SparkConf sparkConf = new SparkConf().setAppName("TestSignal");
    sparkConf.setMaster(DataUtil.SPARK_URL);

    JavaSparkContext jsc = new JavaSparkContext(sparkConf);

    // One argument sets the number of partitions; otherwise the default is 5.
    int slices = (args.length == 1) ? Integer.parseInt(args[0]) : 5;

    // 统计一个RDD的平均值
    testSummaryStatistics(jsc, slices);
    jsc.stop();
  }

  private static void testSummaryStatistics(JavaSparkContext jsc, int slices) {
    // The input ends up as [0.0, 1.0, 2.0, 0.0, 0.0]; 3 is only the list's starting capacity.
    List<Double> input = new ArrayList<Double>(3);
    for (int i = 0; i < 3; i++) {
      input.add(i * 1.0);
    }
    input.add(0.0);
    input.add(0.0);

    MultivariateStatisticalSummary summary =
        Statistics.colStats(jsc.parallelize(input, slices).map(new Function<Double, Vector>() {
          public Vector call(Double v) throws Exception {
            double[] values = {};
            // With an empty varargs array, Vectors.dense builds a one-element vector [v].
            return Vectors.dense(v, values);
          }
        }).rdd());
    // For this input the mean is 3/5 = 0.6 and the sample variance is 3.2/4 = 0.8.
    System.out.println("mean=" + summary.mean());// a dense vector containing the mean value for each column
    System.out.println("variance=" + summary.variance());// column-wise variance
    // Two nonzeros (1 and 2); count 5, max 2, min 0, L1 norm 3, and L2 norm sqrt(5), about 2.236.
    System.out.println("nuber of nozeros=" + summary.numNonzeros());// number of nonzeros in each column
    System.out.println("Count=" + summary.count() + ",max=" + summary.max() + ",min="
        + summary.min());// sample size per column
    System.out.println("L1 norm=" + summary.normL1());// column-wise L1 norm
    System.out.println("L2 norm=" + summary.normL2());// column-wise L2 norm
  }


}
