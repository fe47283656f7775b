package com.dorribex.spark.util;

/**
 * Spark master and the file names that the sample jobs read and write.
 */
public final class DataUtil {

	/** Master of the jobs that set it in code: all cores of this machine. */
	public static final String SPARK_URL = "local[*]";

	/** ICFR features, one modem a line: mac,x,f1,f2,... (under data_in). */
	public static final String INPUT_ICFR_FILE_NAME = "cm_icfr.txt";

	/** Cluster's assignment file; the caller appends k and ".txt" (under data_out). */
	public static final String OUTPUT_KMEANS_DATA = "kmeans_data_";

	/** Cluster's cost and centres of the last k (under data_out). */
	public static final String OUTPUT_KMEANS_SUMMARY = "kmeans_summary.txt";

	/** PCA's projection, one modem a line (under data_out). */
	public static final String OUTPUT_PCA_DATA = "pca_data.txt";
}
