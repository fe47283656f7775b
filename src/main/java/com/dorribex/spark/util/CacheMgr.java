package com.dorribex.spark.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.calnovia.dorribex.losportal.cm.bean.BadCMHandleLogs;
import com.fasterxml.jackson.databind.ObjectMapper;

import redis.clients.jedis.Jedis;

/**
 * The modem cache in Redis: the set ALLMAC holds every MAC, and the hash BADCMHANDLELOGS maps a
 * MAC to its BadCMHandleLogs as JSON.
 */
public final class CacheMgr {

	private static final String ALL_MAC = "ALLMAC";
	private static final String BAD_CM_HANDLE_LOGS = "BADCMHANDLELOGS";

	private static final ObjectMapper mapper = new ObjectMapper();

	private static Jedis connect() {
		return new Jedis(ConfigUtil.getString("redis.host", "127.0.0.1").get(), ConfigUtil.getInt("redis.port", 6379).get());
	}

	public static List<String> getAllMac() {
		try (Jedis jedis = connect()) {
			return new ArrayList<String>(jedis.smembers(ALL_MAC));
		}
	}

	/** Null when the modem has no handle log. */
	public static BadCMHandleLogs getBADCMHANDLELOGS(String mac) {
		try (Jedis jedis = connect()) {
			String json = jedis.hget(BAD_CM_HANDLE_LOGS, mac);
			return json == null ? null : mapper.readValue(json, BadCMHandleLogs.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
