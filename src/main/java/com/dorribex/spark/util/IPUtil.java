package com.dorribex.spark.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands a CMTS address list such as "10.0.0.1,10.0.1.5-10.0.1.7".
 */
public final class IPUtil {

	/**
	 * Items are comma separated and trimmed; "A-B" gives every IPv4 address from A to B inclusive.
	 */
	public static List<String> parseIp(String ips) {
		List<String> result = new ArrayList<String>();
		for (String item : ips.split(",")) {
			String[] range = item.trim().split("-");
			if (range.length == 1) {
				result.add(range[0]);
				continue;
			}
			long last = toNumber(range[1].trim());
			for (long ip = toNumber(range[0].trim()); ip <= last; ip++)
				result.add((ip >> 24) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255));
		}
		return result;
	}

	private static long toNumber(String ip) {
		long number = 0;
		for (String octet : ip.split("\\."))
			number = number * 256 + Integer.parseInt(octet);
		return number;
	}
}
