package com.dorribex.spark.pnm;

import java.io.Serializable;

/**
 * Key columns of one modem in cm_upindex. Ordered by MAC, which JavaRDD.top uses.
 */
public class CMKeyData implements Serializable, Comparable<CMKeyData> {
	public String MAC;
	public String CMTSIP;
	public int UP_IFINDEX = 0;
	public String UP_CHANNELNAME;
	public float UP_FREQ;
	public String UPDATE_TIME;

	@Override
	public int compareTo(CMKeyData other) {
		return MAC.compareTo(other.MAC);
	}
}
