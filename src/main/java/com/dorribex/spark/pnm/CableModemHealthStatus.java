/*
 * Holds an Integer health status, starting at 0, that is set and read through its two accessors;
 * the Tips text starts empty.
 */
package com.dorribex.spark.pnm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CableModemHealthStatus
{
	static Logger logger = LoggerFactory.getLogger(CableModemHealthStatus.class);
	
	private  Integer HealthStatus=0;
	private  String  Tips="";

	public void setHealthStatus(Integer healthStatus)
	{
        HealthStatus = healthStatus;
        
    }
	public Integer getHealthStatus()
	{
		return  HealthStatus;
    }
}
