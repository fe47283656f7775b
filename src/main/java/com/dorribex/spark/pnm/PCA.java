/*
 * Projects the numeric columns of a CSV file onto its top k principal components, with k=3 from
 * main, and writes one line per row with the key followed by the projected coordinates. As in
 * Cluster, the first field is the key, the second is skipped, and the rest are features. The keys
 * are read in a separate pass and matched to projected rows by position, and nothing is written
 * when the two counts differ.
 */
package com.dorribex.spark.pnm;

import com.esotericsoftware.minlog.Log;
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
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.linalg.distributed.RowMatrix;
import org.apache.spark.rdd.RDD;

public final class PCA {

	public static void main(String[] args) {

		SparkConf sparkConf = new SparkConf().setAppName("PNM_PCA");
		sparkConf.setMaster(DataUtil.SPARK_URL);
		JavaSparkContext ctx = new JavaSparkContext(sparkConf);

		processData(ctx, 3);

		ctx.stop();

	}

	/**
	 * Reads the file again and keeps only the first field, in line order, so entry i matches
	 * projected row i.
	 */
	private static List<String> getMACList(JavaSparkContext ctx) {
		JavaRDD<String> macData = ctx.textFile("data_in/" + DataUtil.INPUT_ICFR_FILE_NAME)
				.map(new Function<String, String>() {

					@Override
					public String call(String line) throws Exception {
						String[] arr = line.split(",");
						return arr[0];
					}

				});
		return macData.collect();
	}

	private static void processData(JavaSparkContext ctx, final int k) {
		File outputData = new File("data_out", DataUtil.OUTPUT_PCA_DATA);

		try {
			FileOutputStream f = new FileOutputStream(outputData);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(f));

			JavaRDD<Vector> data = ctx.textFile("data_in/" + DataUtil.INPUT_ICFR_FILE_NAME)
					.map(new Function<String, Vector>() {

						@Override
						public Vector call(String s) throws Exception {
							String[] sarray = s.split(",");
							double[] values = new double[sarray.length - 2];
							for (int i = 0; i < sarray.length - 2; i++)
								values[i] = Double.parseDouble(sarray[i + 2]);
							return Vectors.dense(values);
						}
					});

			// Compute the top k principal components.
			// Process the results.
			RowMatrix mat = new RowMatrix(data.rdd());

			// Returns an n-by-k matrix with the components as columns, so with 10 features and k=3
			// it is 10×3, and each row times it gives three coordinates.
			Matrix pc = mat.computePrincipalComponents(k);
			RowMatrix projected = mat.multiply(pc);

			RDD<Vector> rdd = projected.rows();
			List<Vector> list = rdd.toJavaRDD().collect();

			List<String> macs = getMACList(ctx);
			Log.info("PCA RDD Count="+ rdd.count()+",MAC size=" + macs.size());
			// On a count mismatch the output file is closed empty and nothing is written.
			if (list.size() != macs.size()) {
				Log.error("MAC and PCA size not match!");
				writer.close();
				return;
			}

			// Each line is the key followed by its k coordinates, comma-separated with no trailing
			// comma.
			for (int i = 0; i < macs.size(); i++) {
				writer.write(macs.get(i) + ",");
				double[] v = list.get(i).toArray();
				for (int j = 0; j < v.length - 1; j++)
					writer.write(v[j] + ",");
				writer.write(v[v.length - 1] + "");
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
