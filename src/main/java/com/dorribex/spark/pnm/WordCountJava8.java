package com.dorribex.spark.pnm;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class WordCountJava8 {

    public static void main(String[] args) {

        // Runs in-process with 3 worker threads, ignoring any cluster master.
        SparkConf conf = new SparkConf().setMaster("local[3]").setAppName("word_count");
        JavaSparkContext sc = new JavaSparkContext(conf);

        JavaRDD<String> lines = sc.textFile("input file path");
        // Splitting on a single space turns runs of spaces into empty words, which are counted
        // too. Each word is paired with 1 and summed per key; saveAsTextFile fails if the output
        // directory exists.
        lines.flatMap((FlatMapFunction<String,String>  & Serializable)
                        l -> Arrays.asList(l.split(" ")).iterator())
                .mapToPair((PairFunction<String, String, Integer> & Serializable)w -> new Tuple2<String, Integer>(w,1))
                .reduceByKey((Function2<Integer, Integer, Integer> & Serializable)(a,b)-> a+b)
                .saveAsTextFile("outputfile-path");

    }
}
