package com.dorribex.spark;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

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
