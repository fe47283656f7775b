/*
 * Runs the sample Spark jobs through their main methods and checks what they print or write: a π
 * estimate, column statistics, word counts, k-means assignments and a PCA projection. Printed
 * numbers are pulled out of captured output by value. The file-based jobs first get their input
 * written under fixed relative paths, and deleteTree removes earlier output before a job writes it
 * again.
 */
package com.dorribex.spark.pnm;

import static com.dorribex.spark.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.dorribex.spark.TestSupport;
import com.dorribex.spark.fbc.TestSignal;
import com.dorribex.spark.util.DataUtil;

/**
 * The sample jobs, each through its main, in the working directory the README starts them in.
 */
public class SampleJobsTest {

	private static double value(String out, String label) {
		// The label is matched literally, then an optional '[' and a run of digits and dots, so
		// 'mean=[0.6' yields 0.6.
		Matcher m = Pattern.compile(Pattern.quote(label) + "\\[?([0-9.]+)").matcher(out);
		// When nothing matches, the whole captured output becomes the failure message.
		assertTrue(out, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void piJobsEstimatePi() throws Exception {
		assertEquals(3.14, value(printed(() -> TestPi.main(new String[] { "2" })), "Pi is roughly "), 0.1);
		assertEquals(3.14, value(printed(() -> TestPiJava8.main(new String[] { "2" })), "Pi is roughly "), 0.1);
	}

	@Test
	public void testSignalPrintsColumnStatistics() throws Exception {
		String out = printed(() -> TestSignal.main(new String[0]));
		assertEquals(0.6, value(out, "mean="), 1e-9);
		assertEquals(0.8, value(out, "variance="), 1e-9);
	}

	@Test
	public void wordCountCountsTheInputFile() throws Exception {
		// Two lines holding three 'a' and two 'b', written to the literal relative path the job
		// reads.
		Files.write(Paths.get("input file path"), "a b a\nb a\n".getBytes(StandardCharsets.UTF_8));
		// The output directory is removed first because Spark will not save into an existing one.
		deleteTree(new File("outputfile-path"));
		try {
			WordCountJava8.main(new String[0]);
		} finally {
			// Spark is stopped in finally so a failing job does not leave a running context behind
			// for later tests.
			TestSupport.stopSpark();
		}
		List<String> counts = new ArrayList<String>();
		for (File part : new File("outputfile-path").listFiles((dir, name) -> name.startsWith("part-")))
			counts.addAll(Files.readAllLines(part.toPath()));
		// Part files and their lines come in no fixed order, so they are sorted before comparing.
		counts.sort(null);
		assertEquals(Arrays.asList("(a,3)", "(b,2)"), counts);
	}

	@Test
	public void clusterAndPcaReadTheIcfrFile() throws Exception {
		List<String> lines = new ArrayList<String>();
		// The fixed seed makes the input the same on every run.
		Random random = new Random(7);
		for (int i = 0; i < 24; i++) {
			// Even rows sit near 0 and odd rows near 10 in three of the four numeric columns,
			// which gives two well-separated groups.
			double centre = i % 2 == 0 ? 0 : 10;
			lines.add(String.format("mac%02d,x,%.3f,%.3f,%.3f,%.3f", i, centre + random.nextDouble(), centre + random.nextDouble(),
					random.nextDouble(), centre + random.nextDouble()));
		}
		Files.createDirectories(Paths.get("data_in"));
		Files.createDirectories(Paths.get("data_out"));
		Files.write(Paths.get("data_in", DataUtil.INPUT_ICFR_FILE_NAME), lines);

		Cluster.main(new String[0]);
		for (int k = 2; k <= 20; k++) {
			List<String> assigned = Files.readAllLines(Paths.get("data_out", DataUtil.OUTPUT_KMEANS_DATA + k + ".txt"));
			assertEquals(24, assigned.size());
			// Row 3 must read mac03 followed by a cluster number.
			assertTrue(assigned.get(3), assigned.get(3).matches("mac03,\\d+"));
		}
		// with k = 2 the two groups of the input are the two clusters
		List<String> two = Files.readAllLines(Paths.get("data_out", DataUtil.OUTPUT_KMEANS_DATA + "2.txt"));
		// Every row from index 2 on must share the cluster of row 0 or row 1 of the same parity,
		// so k = 2 splits exactly along the two groups.
		for (int i = 2; i < 24; i++)
			assertEquals(two.get(i % 2).split(",")[1], two.get(i).split(",")[1]);
		assertTrue(Files.readAllLines(Paths.get("data_out", DataUtil.OUTPUT_KMEANS_SUMMARY)).get(0).startsWith("Sum of Squared Errors = "));

		PCA.main(new String[0]);
		List<String> projected = Files.readAllLines(Paths.get("data_out", DataUtil.OUTPUT_PCA_DATA));
		assertEquals(24, projected.size());
		for (int i = 0; i < 24; i++) {
			String[] values = projected.get(i).split(",");
			assertEquals(String.format("mac%02d", i), values[0]);
			// Each projected line is the MAC followed by three numbers.
			assertEquals(4, values.length);
		}
	}

	static void deleteTree(File file) throws IOException {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there; deleteIfExists then tolerates a missing path.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		Files.deleteIfExists(file.toPath());
	}

	static Path dir(String name) throws IOException {
		Path dir = Paths.get(name);
		// Leaves the named directory existing and empty.
		deleteTree(dir.toFile());
		return Files.createDirectories(dir);
	}
}
