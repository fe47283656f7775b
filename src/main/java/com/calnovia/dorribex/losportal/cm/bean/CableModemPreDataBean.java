/*
 * Holds one cable modem record as a serializable bean: address, index, status, downstream and
 * upstream channel readings, error and FEC rates, power levels, customer and group labels,
 * coordinates and a pre-data string. Values arrive either field by field through the setters or in
 * bulk from a CM object, whose getters setProperties reads and hands to the matching setters. The
 * no-argument constructor leaves boxed fields null and primitive fields zero until something sets
 * them. setProperties never fills the GPS coordinate pair, so only their own setters change them.
 */
package com.calnovia.dorribex.losportal.cm.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Every field is a String, a boxed number or a primitive, so default Java serialization covers the
 * whole state with no custom read or write methods.
 */
public class CableModemPreDataBean implements Serializable{

	/**
	 * Java serialization compares this value when reading a stored instance, so changing it makes
	 * previously serialized beans unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 地址
	 */
	private String MAC_ADDR;

	/**
	 * 索引号
	 */
	private Integer CM_INDEX;

	/**
	 * 状态
	 */
	private Integer CM_STATUS;

	/**
	 * 版本
	 */
	private Integer DOCSIS_VER;

	/**
	 * 下行误码率
	 */
	private Float DOWN_CER;
	
	/**
	 * 下行纠正误码率
	 */
	private Float DOWN_CCER;

	/**
	 * 下行通道ID
	 */
	private Integer DOWN_CHANNELID;

	/**
	 * 下行频率
	 */
	private Float DOWN_FREQ;

	/**
	 * 下行信噪比
	 */
	private Float DOWN_SNR;

	/**
	 * 下行频宽
	 */
	private Float DOWN_WIDTH;
	
	/**
	 * 下载调制
	 */
	private int DOWN_MODULATION;

	/**
	 * 下行流量
	 */
	private Float DOWN_TRAFFIC;

	/**
	 * 前向校正率
	 */
	private Float FEC_COR_ERR;

	/**
	 * 高于校正率
	 */
	private Float FEC_UNCOR_ERR;

	/**
	 * 总误码率
	 */
	private Float FEC_UN_ERR;

	/**
	 * IP地址
	 */
	private String IP_ADDR;

	/**
	 * 接收功率
	 */
	private Float RX_POWER;

	/**
	 * 传输功率
	 */
	private Float TX_POWER;

	/**
	 * 上行频道ID
	 */
	private Integer UP_CHANNELID;

	/**
	 * 上行频率
	 */
	private Float UP_FREQ;

	/**
	 * 上行信噪比
	 */
	private Float UP_SNR;

	/**
	 * 上行流量
	 */
	private Float UP_TRAFFIC;

	/**
	 * 上行频宽
	 */
	private Float UP_WIDTH;
	
	/**
	 * 上行调制
	 */
	private int UP_MODULATION;

	/**
	 * CPE 用户数
	 */
	private Integer CPE_NUMBER;

	/**
	 * 设备前置参数
	 */
	private String PRE_DATA;

	/**
	 * 经度
	 */
	private Double longitude;

	/**
	 * 纬度
	 */
	private Double latitude;
	
	/**
	 * GPS经度
	 */
	private Double longitudeGps;

	/**
	 * GPS纬度
	 */
	private Double latitudeGps;

	/**
	 * CM容器类型
	 */
	private Integer CM_TYPE;

	/**
	 * OUI
	 */
	private String vendorId;
	
	/**
	 * 系统描述
	 */
	private String SYSTEMDESCR;
	
	/**
	 * 城市名称
	 */
	//城市名称
	private String CITY;
	
	/**
	 * 客户地址
	 */
	private String CUSTOMER_ADDRESS;
	
	/**
	 * 客户名称
	 */
	private String CUSTOMER_NAME;
	
	/**
	 * 分组名称
	 */
	private String GROUPNAME;
	
	/**
	 * 分组颜色
	 */
	private String GROUPCOLOR;
	
	/**
	 * 局端ID
	 */
	private long headendId;
	
	/**
	 * CMTS信息
	 */
	private String CMTSIP;
	
	/**
	 * 厂商CODE
	 */
	private String cmCode;
	
	/**
	 * 修改时间
	 */
	// 更新时间
	private String updateTime;
	
	/**
	 * This field and the six primitive fields after it default to zero rather than null, so a bean
	 * that was never filled reports zero and a reader cannot tell an unset value from a real zero.
	 */
	private float cmqi;
	/**
	 * Kept apart from the boxed DOWN_CER; setProperties fills the two from different getters,
	 * getCer and getDOWN_CER, so they can differ.
	 */
	private float cer;
	private float ccer;
	private long sysUpTime;
	private int fbcEnable;
	private int downIfIndex;
	private int upIfIndex;
	
	/**
	 * Creates an empty bean with every field at its Java default; callers must fill it through the
	 * setters or setProperties.
	 */
	@JsonIgnore
	public CableModemPreDataBean(){
		
	}
	
	/**
	 * MAC_ADDR is set only here and not inside setProperties, so later setProperties calls on the
	 * same bean refresh every other copied field while the address from construction stays. A null
	 * cmObj throws NullPointerException on the first getter call.
	 */
	public CableModemPreDataBean(CM cmObj){
		this.setMAC_ADDR(cmObj.getMAC_ADDR());
		this.setProperties(cmObj);
	}

	
	
	
	/**
	 * Overwrites each copied field unconditionally, so a boxed getter returning null clears the
	 * stored value, and repeated calls leave only the latest source values. Some targets are read
	 * from getters with other names: PRE_DATA from getPreEqData, SYSTEMDESCR from getSystemDescr,
	 * vendorId from getVendorID, latitude from getLat and longitude from getLng. MAC_ADDR,
	 * longitudeGps and latitudeGps are not touched.
	 */
	public void setProperties(CM cmObj){
		this.setIP_ADDR(cmObj.getIP_ADDR());
		this.setCcer(cmObj.getCcer());
		this.setCer(cmObj.getCer());
		// CITY is not read from the source; it is reset to an empty string on every call, which
		// discards any value set earlier through setCITY.
		this.setCITY("");
		this.setCM_INDEX(cmObj.getCM_INDEX());
		this.setCM_STATUS(cmObj.getCM_STATUS());
		this.setCM_TYPE(cmObj.getCM_TYPE());
		this.setCmCode(cmObj.getCmCode());
		// The null check prevents a NullPointerException from calling floatValue on a missing
		// value. For example, a null source stores 0F, while a Number such as 87.25 narrows to
		// 87.25f.
		this.setCmqi(cmObj.getCMQI() == null?0F:cmObj.getCMQI().floatValue());
		this.setCMTSIP(cmObj.getCMTSIP());
		this.setCPE_NUMBER(cmObj.getCPE_NUMBER());
		this.setCUSTOMER_ADDRESS(cmObj.getCUSTOMER_ADDRESS());
		this.setCUSTOMER_NAME(cmObj.getCUSTOMER_NAME());
		this.setDOCSIS_VER(cmObj.getDOCSIS_VER());
		this.setDOWN_CCER(cmObj.getDOWN_CCER());
		this.setDOWN_CER(cmObj.getDOWN_CER());
		this.setDOWN_CHANNELID(cmObj.getDOWN_CHANNELID());
		this.setDOWN_FREQ(cmObj.getDOWN_FREQ());
		this.setDOWN_MODULATION(cmObj.getDOWN_MODULATION());
		this.setDOWN_SNR(cmObj.getDOWN_SNR());
		this.setDOWN_TRAFFIC(cmObj.getDOWN_TRAFFIC());
		this.setDOWN_WIDTH(cmObj.getDOWN_WIDTH());
		this.setDownIfIndex(cmObj.getDownIfIndex());
		this.setFbcEnable(cmObj.getFbcEnable());
		this.setFEC_COR_ERR(cmObj.getFEC_COR_ERR());
		this.setFEC_UN_ERR(cmObj.getFEC_UN_ERR());
		this.setFEC_UNCOR_ERR(cmObj.getFEC_UNCOR_ERR());
		this.setGROUPCOLOR(cmObj.getGROUPCOLOR());
		this.setGROUPNAME(cmObj.getGROUPNAME());
		this.setHeadendId(cmObj.getHeadendId());
		// Source coordinates go into the plain latitude and longitude fields; the GPS pair below
		// keeps whatever value it already held.
		this.setLatitude(cmObj.getLat());
		this.setLongitude(cmObj.getLng());
		this.setPRE_DATA(cmObj.getPreEqData());
		this.setRX_POWER(cmObj.getRX_POWER());
		this.setSYSTEMDESCR(cmObj.getSystemDescr());
		this.setSysUpTime(cmObj.getSysUpTime());
		this.setTX_POWER(cmObj.getTX_POWER());
		this.setUP_CHANNELID(cmObj.getUP_CHANNELID());
		this.setUP_FREQ(cmObj.getUP_FREQ());
		this.setUP_MODULATION(cmObj.getUP_MODULATION());
		this.setUP_SNR(cmObj.getUP_SNR());
		this.setUP_TRAFFIC(cmObj.getUP_TRAFFIC());
		this.setUP_WIDTH(cmObj.getUP_WIDTH());
		this.setUpdateTime(cmObj.getUpdateTime());
		this.setUpIfIndex(cmObj.getUpIfIndex());
		this.setVendorId(cmObj.getVendorID());
	}
	
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * Set only through this setter and its partner; setProperties leaves both GPS fields
	 * unchanged, so they stay null on a bean filled only from a CM object.
	 */
	public Double getLongitudeGps() {
		return longitudeGps;
	}

	public void setLongitudeGps(Double longitudeGps) {
		this.longitudeGps = longitudeGps;
	}

	public Double getLatitudeGps() {
		return latitudeGps;
	}

	public void setLatitudeGps(Double latitudeGps) {
		this.latitudeGps = latitudeGps;
	}

	public String getMAC_ADDR() {
		return MAC_ADDR;
	}

	public void setMAC_ADDR(String MAC_ADDR) {
		this.MAC_ADDR = MAC_ADDR;
	}

	public Integer getCM_INDEX() {
		return CM_INDEX;
	}

	public void setCM_INDEX(Integer CM_INDEX) {
		this.CM_INDEX = CM_INDEX;
	}

	public Integer getCM_STATUS() {
		return CM_STATUS;
	}

	public void setCM_STATUS(Integer CM_STATUS) {
		this.CM_STATUS = CM_STATUS;
	}

	public Integer getDOCSIS_VER() {
		return DOCSIS_VER;
	}

	public void setDOCSIS_VER(Integer DOCSIS_VER) {
		this.DOCSIS_VER = DOCSIS_VER;
	}

	public Float getDOWN_CER() {
		return DOWN_CER;
	}

	public void setDOWN_CER(Float DOWN_CER) {
		this.DOWN_CER = DOWN_CER;
	}

	public Float getDOWN_CCER() {
		return DOWN_CCER;
	}

	public void setDOWN_CCER(Float DOWN_CCER) {
		this.DOWN_CCER = DOWN_CCER;
	}

	public Integer getDOWN_CHANNELID() {
		return DOWN_CHANNELID;
	}

	public void setDOWN_CHANNELID(Integer DOWN_CHANNELID) {
		this.DOWN_CHANNELID = DOWN_CHANNELID;
	}

	public Float getDOWN_FREQ() {
		return DOWN_FREQ;
	}

	public void setDOWN_FREQ(Float DOWN_FREQ) {
		this.DOWN_FREQ = DOWN_FREQ;
	}

	public Float getDOWN_SNR() {
		return DOWN_SNR;
	}

	public void setDOWN_SNR(Float DOWN_SNR) {
		this.DOWN_SNR = DOWN_SNR;
	}

	public Float getDOWN_WIDTH() {
		return DOWN_WIDTH;
	}

	public void setDOWN_WIDTH(Float DOWN_WIDTH) {
		this.DOWN_WIDTH = DOWN_WIDTH;
	}

	/**
	 * Primitive int, so an unfilled bean returns 0 here, unlike the boxed channel fields that
	 * return null.
	 */
	public int getDOWN_MODULATION() {
		return DOWN_MODULATION;
	}

	public void setDOWN_MODULATION(int DOWN_MODULATION) {
		this.DOWN_MODULATION = DOWN_MODULATION;
	}

	public int getUP_MODULATION() {
		return UP_MODULATION;
	}

	/**
	 * The parameter name differs from the field only in case, so the bare assignment still targets
	 * the field without needing this.
	 */
	public void setUP_MODULATION(int uP_MODULATION) {
		UP_MODULATION = uP_MODULATION;
	}

	public Float getDOWN_TRAFFIC() {
		return DOWN_TRAFFIC;
	}

	public void setDOWN_TRAFFIC(Float DOWN_TRAFFIC) {
		this.DOWN_TRAFFIC = DOWN_TRAFFIC;
	}

	public Float getFEC_COR_ERR() {
		return FEC_COR_ERR;
	}

	public void setFEC_COR_ERR(Float FEC_COR_ERR) {
		this.FEC_COR_ERR = FEC_COR_ERR;
	}

	public Float getFEC_UNCOR_ERR() {
		return FEC_UNCOR_ERR;
	}

	public void setFEC_UNCOR_ERR(Float FEC_UNCOR_ERR) {
		this.FEC_UNCOR_ERR = FEC_UNCOR_ERR;
	}

	public Float getFEC_UN_ERR() {
		return FEC_UN_ERR;
	}

	public void setFEC_UN_ERR(Float FEC_UN_ERR) {
		this.FEC_UN_ERR = FEC_UN_ERR;
	}

	public String getIP_ADDR() {
		return IP_ADDR;
	}

	public void setIP_ADDR(String IP_ADDR) {
		this.IP_ADDR = IP_ADDR;
	}

	public Float getRX_POWER() {
		return RX_POWER;
	}

	public void setRX_POWER(Float RX_POWER) {
		this.RX_POWER = RX_POWER;
	}

	public Float getTX_POWER() {
		return TX_POWER;
	}

	public void setTX_POWER(Float TX_POWER) {
		this.TX_POWER = TX_POWER;
	}

	public Integer getUP_CHANNELID() {
		return UP_CHANNELID;
	}

	public void setUP_CHANNELID(Integer UP_CHANNELID) {
		this.UP_CHANNELID = UP_CHANNELID;
	}

	public Float getUP_FREQ() {
		return UP_FREQ;
	}

	public void setUP_FREQ(Float UP_FREQ) {
		this.UP_FREQ = UP_FREQ;
	}

	public Float getUP_SNR() {
		return UP_SNR;
	}

	public void setUP_SNR(Float UP_SNR) {
		this.UP_SNR = UP_SNR;
	}

	public Float getUP_TRAFFIC() {
		return UP_TRAFFIC;
	}

	public void setUP_TRAFFIC(Float UP_TRAFFIC) {
		this.UP_TRAFFIC = UP_TRAFFIC;
	}

	public Float getUP_WIDTH() {
		return UP_WIDTH;
	}

	public void setUP_WIDTH(Float UP_WIDTH) {
		this.UP_WIDTH = UP_WIDTH;
	}

	public Integer getCPE_NUMBER() {
		return CPE_NUMBER;
	}

	public void setCPE_NUMBER(Integer CPE_NUMBER) {
		this.CPE_NUMBER = CPE_NUMBER;
	}

	/**
	 * Holds the string copied from getPreEqData in setProperties; the bean stores it as given and
	 * does not parse it.
	 */
	public String getPRE_DATA() {
		return PRE_DATA;
	}

	public void setPRE_DATA(String PRE_DATA) {
		this.PRE_DATA = PRE_DATA;
	}

	public Integer getCM_TYPE() {
		return CM_TYPE;
	}

	public void setCM_TYPE(Integer CM_TYPE) {
		this.CM_TYPE = CM_TYPE;
	}

	public String getSYSTEMDESCR() {
		return SYSTEMDESCR;
	}

	public void setSYSTEMDESCR(String SYSTEMDESCR) {
		this.SYSTEMDESCR = SYSTEMDESCR;
	}

	public String getCUSTOMER_ADDRESS() {
		return CUSTOMER_ADDRESS;
	}

	public void setCUSTOMER_ADDRESS(String CUSTOMER_ADDRESS) {
		this.CUSTOMER_ADDRESS = CUSTOMER_ADDRESS;
	}

	public String getCUSTOMER_NAME() {
		return CUSTOMER_NAME;
	}

	public void setCUSTOMER_NAME(String CUSTOMER_NAME) {
		this.CUSTOMER_NAME = CUSTOMER_NAME;
	}

	public String getGROUPNAME() {
		return GROUPNAME;
	}

	public void setGROUPNAME(String GROUPNAME) {
		this.GROUPNAME = GROUPNAME;
	}

	public String getGROUPCOLOR() {
		return GROUPCOLOR;
	}

	public void setGROUPCOLOR(String GROUPCOLOR) {
		this.GROUPCOLOR = GROUPCOLOR;
	}

	public String getCMTSIP() {
		return CMTSIP;
	}

	public void setCMTSIP(String CMTSIP) {
		this.CMTSIP = CMTSIP;
	}

	public String getCmCode() {
		return cmCode;
	}

	public void setCmCode(String cmCode) {
		this.cmCode = cmCode;
	}

	/**
	 * Primitive long, so a bean never filled from a CM object reports 0 here.
	 */
	public long getHeadendId() {
		return headendId;
	}

	public void setHeadendId(long headendId) {
		this.headendId = headendId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCITY() {
		return CITY;
	}

	/**
	 * Any value stored here is replaced by an empty string the next time setProperties runs on
	 * this bean.
	 */
	public void setCITY(String CITY) {
		this.CITY = CITY;
	}

	/**
	 * Returns 0 both when the source held no value and when it held a real zero, because of the
	 * null-to-0F step in setProperties.
	 */
	public float getCmqi() {
		return cmqi;
	}

	public void setCmqi(float cmqi) {
		this.cmqi = cmqi;
	}

	public float getCer() {
		return cer;
	}

	public void setCer(float cer) {
		this.cer = cer;
	}

	public float getCcer() {
		return ccer;
	}

	public void setCcer(float ccer) {
		this.ccer = ccer;
	}

	/**
	 * Copied unchanged from getSysUpTime; no unit conversion happens in this bean.
	 */
	public long getSysUpTime() {
		return sysUpTime;
	}

	public void setSysUpTime(long sysUpTime) {
		this.sysUpTime = sysUpTime;
	}

	public int getFbcEnable() {
		return fbcEnable;
	}

	public void setFbcEnable(int fbcEnable) {
		this.fbcEnable = fbcEnable;
	}

	public int getDownIfIndex() {
		return downIfIndex;
	}

	public void setDownIfIndex(int downIfIndex) {
		this.downIfIndex = downIfIndex;
	}

	public int getUpIfIndex() {
		return upIfIndex;
	}

	public void setUpIfIndex(int upIfIndex) {
		this.upIfIndex = upIfIndex;
	}

	public String getVendorId() {
		return vendorId;
	}

	/**
	 * setProperties fills this from getVendorID, so a value set here is overwritten by the next
	 * bulk copy.
	 */
	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}
	
}
