/*
 * Runs k-means on the rows of a CSV file for each k from 2 to 20. The first field of each line is
 * the key, the second is skipped, and the rest are numeric features. The file is read twice, once
 * for keys and once for vectors, and the two collected lists are paired by position into one
 * key,cluster line per row. A summary of cost and centers is also written for each k.
 */
package com.dorribex.spark.pnm;

import com.dorribex.spark.util.DataUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.clustering.KMeans;
import org.apache.spark.mllib.clustering.KMeansModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;

public final class Cluster {

	public static void main(String[] args) {

		SparkConf sparkConf = new SparkConf().setAppName("PNM_Cluster");
		sparkConf.setMaster(DataUtil.SPARK_URL);
		JavaSparkContext ctx = new JavaSparkContext(sparkConf);

		// Nineteen runs, k = 2 through 20, one after another on the same context.
		for (int i = 2; i <= 20; i++)
			processData(ctx, i);

		ctx.stop();
	}

	private static void processData(JavaSparkContext ctx, final int numberClusters) {
		// Each k gets its own data file, but the summary name is the same every time;
		// FileOutputStream without append empties it on each opening, so after the loop it holds
		// only the k=20 summary.
		File outputData = new File("data_out", DataUtil.OUTPUT_KMEANS_DATA + numberClusters + ".txt");

		File outputSummary = new File("data_out", DataUtil.OUTPUT_KMEANS_SUMMARY);

		try {
			FileOutputStream f = new FileOutputStream(outputData);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(f));

			FileOutputStream f_summary = new FileOutputStream(outputSummary);
			BufferedWriter writer_summary = new BufferedWriter(new OutputStreamWriter(f_summary));

			JavaRDD<String> macData = ctx
					.textFile("data_in/" + DataUtil.INPUT_ICFR_FILE_NAME)
					.map(new Function<String, String>() {

						@Override
						public String call(String line) throws Exception {
							String[] arr = line.split(",");
							return arr[0];
						}

					});

			JavaRDD<Vector> data = ctx.textFile("data_in/" + DataUtil.INPUT_ICFR_FILE_NAME)
					.map(new Function<String, Vector>() {

						@Override
						public Vector call(String s) throws Exception {
							String[] sarray = s.split(",");
							// The first two fields are skipped: the line "m,x,1.5,2.0" becomes the
							// vector [1.5, 2.0].
							double[] values = new double[sarray.length - 2];
							for (int i = 0; i < sarray.length - 2; i++)
								values[i] = Double.parseDouble(sarray[i + 2]);
							return Vectors.dense(values);
						}
					});

			// Trains with k clusters, at most 20 iterations, and 10 runs, keeping the best run.
			KMeansModel clusters = KMeans.train(data.rdd(), numberClusters, 20, 10);

			// computeCost is the sum of squared distances from each point to its nearest center.
			writer_summary.write("Sum of Squared Errors = " + clusters.computeCost(data.rdd()));
			writer_summary.newLine();

			// print cluster centers
			Vector[] center = clusters.clusterCenters();

			for (int i = 0; i < center.length; i++) {
				double[] v = center[i].toArray();
				// Writes each coordinate but the last followed by a comma, then the last alone, so
				// there is no trailing comma.
				for (int j = 0; j < v.length - 1; j++)
					writer_summary.write(v[j] + ",");
				writer_summary.write(v[v.length - 1] + "");
				writer_summary.newLine();
			}
			writer_summary.close();

			JavaRDD<String> predictions = data.map(
					new Function<Vector, String>() {

						@Override
						public String call(Vector vector) throws Exception {
							return clusters.predict(vector) + "";
						}

					});
			// Pairing by index relies on both RDDs coming from the same file through map, which
			// keeps line order, so entry i in each list belongs to the same line.
			List<String> mac = macData.collect();
			List<String> values = predictions.collect();
			for (int i = 0; i < values.size(); i++) {
				writer.write(mac.get(i) + "," + values.get(i));
				writer.newLine();

			}
			writer.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
