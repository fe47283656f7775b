/*
 * Counts words on Spark in local mode with three worker threads. Lines from the input text file
 * are split on single spaces and paired with 1, then reduceByKey sums the pairs per word and the
 * (word, count) pairs are written out as text files.
 */
package com.dorribex.spark.pnm;

import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

public class WordCountJava8 {

    public static void main(String[] args) {

        SparkConf conf = new SparkConf().setMaster("local[3]").setAppName("word_count");
        JavaSparkContext sc = new JavaSparkContext(conf);

        JavaRDD<String> lines = sc.textFile("input file path");
        lines.flatMap(l -> Arrays.asList(l.split(" ")).iterator())
                .mapToPair(w -> new Tuple2<String, Integer>(w,1))
                .reduceByKey((a,b)-> a+b)
                .saveAsTextFile("outputfile-path");

    }
}
