/*
 * Serializable record of how one cable-modem entry, identified by MAC, statistics start time and
 * task id, was handled: its grid, status, time, method and note. It holds plain accessors only,
 * and equals and hashCode both cover all eight fields, so two logs match only when every field
 * matches.
 */
package com.calnovia.dorribex.losportal.cm.bean;

import java.io.Serializable;
import java.util.Date;

public class BadCMHandleLogs implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**CM Mac地址*/
    private String cmMac;

    /**CM统计开始时间*/
    private long dts;
    
    /**Handler 任务最后一次 TaskId*/
    private long taskId;

    /**CM所在网格ID，关联grid表*/
    private Long gridId;

    /**处理状态*/
    private BadCMHandleStatus handleStatus = BadCMHandleStatus.UNTREATED;
   
    /**处理时间*/
    private Date handleTime;
    
    /**处理方案*/
    private String handleMethod;
    
    /**处理备注*/
    private String handleProblem;
    
    public String getCmMac() {
        return cmMac;
    }

    public void setCmMac(String cmMac) {
        this.cmMac = cmMac;
    }

    public long getDts() {
        return dts;
    }

    public void setDts(long dts) {
        this.dts = dts;
    }

    /**
     * Boxed Long, so this may return null; unboxing it straight into a long then throws
     * NullPointerException.
     */
    public Long getGridId() {
        return gridId;
    }

    public void setGridId(Long gridId) {
        this.gridId = gridId;
    }

    public BadCMHandleStatus getHandleStatus() {
        return handleStatus;
    }

    /**
     * Accepts null, which replaces the UNTREATED default; equals and hashCode both tolerate a null
     * status.
     */
    public void setHandleStatus(BadCMHandleStatus handleStatus) {
        this.handleStatus = handleStatus;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public String getHandleMethod() {
        return handleMethod;
    }

    public void setHandleMethod(String handleMethod) {
        this.handleMethod = handleMethod;
    }

    public String getHandleProblem() {
        return handleProblem;
    }

    public void setHandleProblem(String handleProblem) {
        this.handleProblem = handleProblem;
    }

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Standard 31-multiplier fold over the same eight fields equals compares, in a fixed order,
	 * with null counting as 0, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cmMac == null) ? 0 : cmMac.hashCode());
		// Each long is folded to an int by XORing its high half into its low half, e.g. dts =
		// 4294967297 gives 4294967297 ^ 1 = 4294967296, which casts to 0.
		result = prime * result + (int) (dts ^ (dts >>> 32));
		result = prime * result + ((gridId == null) ? 0 : gridId.hashCode());
		result = prime * result
				+ ((handleMethod == null) ? 0 : handleMethod.hashCode());
		result = prime * result
				+ ((handleProblem == null) ? 0 : handleProblem.hashCode());
		result = prime * result
				+ ((handleStatus == null) ? 0 : handleStatus.hashCode());
		result = prime * result
				+ ((handleTime == null) ? 0 : handleTime.hashCode());
		result = prime * result + (int) (taskId ^ (taskId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a BadCMHandleLogs even with
		// identical fields.
		if (getClass() != obj.getClass())
			return false;
		BadCMHandleLogs other = (BadCMHandleLogs) obj;
		if (cmMac == null) {
			if (other.cmMac != null)
				return false;
		} else if (!cmMac.equals(other.cmMac))
			return false;
		if (dts != other.dts)
			return false;
		if (gridId == null) {
			if (other.gridId != null)
				return false;
		} else if (!gridId.equals(other.gridId))
			return false;
		if (handleMethod == null) {
			if (other.handleMethod != null)
				return false;
		} else if (!handleMethod.equals(other.handleMethod))
			return false;
		if (handleProblem == null) {
			if (other.handleProblem != null)
				return false;
		} else if (!handleProblem.equals(other.handleProblem))
			return false;
		// Identity comparison is valid here because enum constants are singletons, and it also
		// treats two null statuses as equal.
		if (handleStatus != other.handleStatus)
			return false;
		// Date.equals compares the millisecond values, so two Date objects holding the same
		// instant match.
		if (handleTime == null) {
			if (other.handleTime != null)
				return false;
		} else if (!handleTime.equals(other.handleTime))
			return false;
		if (taskId != other.taskId)
			return false;
		return true;
	}
    
	
}
