/*
 * Chooses a Cassandra keyspace name and a host address taken from configuration.
 */
package com.dorribex.spark.util;

public final class ServiceUtil {

	/**
	 * Both branches return db_anshan, so every input, null included, gives that keyspace.
	 */
	public static String getKeySpace(String name) {
		if ("anshan".equals(name)) {
			return "db_anshan";
	    } else {
	    	return "db_anshan";
	    }
	}

	/**
	 * The keyspace argument is unused; isservice alone picks which config key and default address
	 * are used.
	 */
	public static String getCassandraIP(String keyspace, boolean isservice) {		
		if (isservice)
			return ConfigUtil.getString("cassandra.db.service_ip", "203.0.113.82").get(); // 线上CCAP DB服务器
		else
			return ConfigUtil.getString("cassandra.db.test_ip", "10.51.67.254").get(); // 线下CCAP DB服务器
	}

}
