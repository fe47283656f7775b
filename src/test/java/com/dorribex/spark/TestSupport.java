package com.dorribex.spark;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.spark.SparkContext;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.dorribex.spark.util.ConfigUtil;

import redis.clients.jedis.Jedis;

/**
 * What the job tests share: the servers of the settings file, and the output of a job's main.
 */
public final class TestSupport {

	public interface Job {
		void run() throws Exception;
	}

	/** Runs the job and returns what it printed, which still reaches the console too. */
	public static String printed(Job job) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8") {
			@Override
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				console.write(b, off, len);
			}
		});
		try {
			job.run();
		} finally {
			System.setOut(console);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** For the jobs whose main leaves its context running. */
	public static void stopSpark() {
		SparkContext.getOrCreate().stop();
	}

	/** Runs the job and fails when a Cassandra Cluster that it built is still open 20 s after it returned. */
	public static void closesItsClusters(Job job) throws Exception {
		Set<String> before = openClusters();
		job.run();
		Set<String> left = openClusters();
		for (long deadline = System.currentTimeMillis() + 20000; !before.containsAll(left) && System.currentTimeMillis() < deadline; left = openClusters())
			Thread.sleep(200);
		left.removeAll(before);
		if (!left.isEmpty())
			throw new AssertionError("Cassandra clusters left open: " + left);
	}

	/** The driver names each thread of a Cluster after it: cluster3-nio-worker-0, … */
	private static Set<String> openClusters() {
		Set<String> clusters = new TreeSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().matches("cluster\\d+-.*"))
				clusters.add(thread.getName().substring(0, thread.getName().indexOf('-')));
		return clusters;
	}

	public static Session cassandra(String keyspace) {
		Cluster cluster = Cluster.builder().addContactPoint(ConfigUtil.getString("cassandra.db.contact_points", "127.0.0.1").get()).build();
		return cluster.connect(keyspace);
	}

	public static void close(Session session) {
		session.getCluster().close();
	}

	public static Jedis redis() {
		return new Jedis(ConfigUtil.getString("redis.host", "127.0.0.1").get(), ConfigUtil.getInt("redis.port", 6379).get());
	}

	public static Connection mariadb() throws SQLException {
		return DriverManager.getConnection(ConfigUtil.getString("db.cmts.url", "").get(),
				ConfigUtil.getString("db.cmts.user", "").get(), ConfigUtil.getString("db.cmts.password", "").get());
	}
}
