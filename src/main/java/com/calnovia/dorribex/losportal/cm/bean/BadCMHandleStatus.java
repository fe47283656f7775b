/*
 * Two handling states for a logged CM, processed or untreated, with UNTREATED as the starting
 * value in BadCMHandleLogs.
 */
package com.calnovia.dorribex.losportal.cm.bean;

public enum BadCMHandleStatus {
	/**已处理*/
	PROCESSED,
	
	/**未处理*/
	UNTREATED
}
