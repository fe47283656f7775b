/*
 * Holds one cable modem's identity, location and RF and traffic readings as a plain serializable
 * bean. Each private field has a getter and setter that store and return it unchanged, with no
 * checks. Boxed fields (Integer, Float, Double, String) read as null until set, while the
 * primitive int, long and float fields read as 0, so for those a caller cannot tell an unset value
 * from a real zero. The tests build a CableModemPreDataBean from an instance and read its MAC, IPs
 * and upstream width back out of the CableModemPreData made from that bean.
 */
package com.calnovia.dorribex.losportal.cm.bean;

import java.io.Serializable;

/**
 * One cable modem as the portal keeps it; CableModemPreDataBean copies its readings from here.
 */
public class CM implements Serializable {

	/**
	 * Fixed explicitly, so the serial form's version does not follow the compiler's computed
	 * default, which changes as fields are added or removed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The tests set a 12-digit lower-case hex MAC without separators, and CableModemPreData
	 * returns it unchanged from getCmMac.
	 */
	private String MAC_ADDR;
	private String IP_ADDR;
	/**
	 * Primitive float, so 0 until set, whereas DOWN_CCER and DOWN_CER below are boxed and null
	 * until set; the two pairs are separate fields, and setting one pair leaves the other
	 * untouched.
	 */
	private float ccer;
	private float cer;
	private Integer CM_INDEX;
	private Integer CM_STATUS;
	private Integer CM_TYPE;
	private String cmCode;
	private String CMTSIP;
	/**
	 * Boxed and left null when never set; the tests build a CableModemPreDataBean from a CM
	 * without it and read a cmqi of 0 from the bean.
	 */
	private Float CMQI;
	private Integer CPE_NUMBER;
	private String CUSTOMER_ADDRESS;
	private String CUSTOMER_NAME;
	private Integer DOCSIS_VER;
	private Float DOWN_CCER;
	private Float DOWN_CER;
	private Integer DOWN_CHANNELID;
	private Float DOWN_FREQ;
	/**
	 * Primitive like UP_MODULATION, so it reads 0 before any set call, while the channel IDs,
	 * frequencies and SNRs next to it are boxed and read null.
	 */
	private int DOWN_MODULATION;
	private Float DOWN_SNR;
	private Float DOWN_TRAFFIC;
	private Float DOWN_WIDTH;
	private int downIfIndex;
	private int fbcEnable;
	private Float FEC_COR_ERR;
	private Float FEC_UN_ERR;
	private Float FEC_UNCOR_ERR;
	private String GROUPCOLOR;
	private String GROUPNAME;
	/**
	 * A long primitive, 0 until set; sysUpTime below behaves the same.
	 */
	private long headendId;
	/**
	 * Null until set; lat and lng are independent, so one may be set without the other.
	 */
	private Double lat;
	private Double lng;
	/**
	 * Tap text such as CableModemPreDataTest.SAMPLE, hex bytes separated by colons; the tests show
	 * that dots in place of the colons decode to the same taps, and that vendorID decides how each
	 * word is read.
	 */
	private String preEqData;
	private Float RX_POWER;
	private String systemDescr;
	private long sysUpTime;
	private Float TX_POWER;
	private Integer UP_CHANNELID;
	/**
	 * The tests set 55 here and 3.2 in UP_WIDTH, and the width comes out of CableModemPreData
	 * unchanged from getUpstreamWidth.
	 */
	private Float UP_FREQ;
	private int UP_MODULATION;
	private Float UP_SNR;
	private Float UP_TRAFFIC;
	private Float UP_WIDTH;
	private String updateTime;
	private int upIfIndex;
	/**
	 * An enterprise OID string such as 1.3.6.1.4.1.2863; the tests show that this value decides
	 * whether "0f:f9" decodes as -7 or as 4089, and that an unknown OID decodes like the
	 * Broadcom3349 one.
	 */
	private String vendorID;

	public String getMAC_ADDR() {
		return MAC_ADDR;
	}

	public void setMAC_ADDR(String MAC_ADDR) {
		this.MAC_ADDR = MAC_ADDR;
	}

	public String getIP_ADDR() {
		return IP_ADDR;
	}

	public void setIP_ADDR(String IP_ADDR) {
		this.IP_ADDR = IP_ADDR;
	}

	public float getCcer() {
		return ccer;
	}

	public void setCcer(float ccer) {
		this.ccer = ccer;
	}

	public float getCer() {
		return cer;
	}

	public void setCer(float cer) {
		this.cer = cer;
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

	public Integer getCM_TYPE() {
		return CM_TYPE;
	}

	public void setCM_TYPE(Integer CM_TYPE) {
		this.CM_TYPE = CM_TYPE;
	}

	public String getCmCode() {
		return cmCode;
	}

	public void setCmCode(String cmCode) {
		this.cmCode = cmCode;
	}

	public String getCMTSIP() {
		return CMTSIP;
	}

	public void setCMTSIP(String CMTSIP) {
		this.CMTSIP = CMTSIP;
	}

	public Float getCMQI() {
		return CMQI;
	}

	public void setCMQI(Float CMQI) {
		this.CMQI = CMQI;
	}

	public Integer getCPE_NUMBER() {
		return CPE_NUMBER;
	}

	public void setCPE_NUMBER(Integer CPE_NUMBER) {
		this.CPE_NUMBER = CPE_NUMBER;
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

	public Integer getDOCSIS_VER() {
		return DOCSIS_VER;
	}

	public void setDOCSIS_VER(Integer DOCSIS_VER) {
		this.DOCSIS_VER = DOCSIS_VER;
	}

	public Float getDOWN_CCER() {
		return DOWN_CCER;
	}

	public void setDOWN_CCER(Float DOWN_CCER) {
		this.DOWN_CCER = DOWN_CCER;
	}

	public Float getDOWN_CER() {
		return DOWN_CER;
	}

	public void setDOWN_CER(Float DOWN_CER) {
		this.DOWN_CER = DOWN_CER;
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

	public int getDOWN_MODULATION() {
		return DOWN_MODULATION;
	}

	public void setDOWN_MODULATION(int DOWN_MODULATION) {
		this.DOWN_MODULATION = DOWN_MODULATION;
	}

	public Float getDOWN_SNR() {
		return DOWN_SNR;
	}

	public void setDOWN_SNR(Float DOWN_SNR) {
		this.DOWN_SNR = DOWN_SNR;
	}

	public Float getDOWN_TRAFFIC() {
		return DOWN_TRAFFIC;
	}

	public void setDOWN_TRAFFIC(Float DOWN_TRAFFIC) {
		this.DOWN_TRAFFIC = DOWN_TRAFFIC;
	}

	public Float getDOWN_WIDTH() {
		return DOWN_WIDTH;
	}

	public void setDOWN_WIDTH(Float DOWN_WIDTH) {
		this.DOWN_WIDTH = DOWN_WIDTH;
	}

	public int getDownIfIndex() {
		return downIfIndex;
	}

	public void setDownIfIndex(int downIfIndex) {
		this.downIfIndex = downIfIndex;
	}

	public int getFbcEnable() {
		return fbcEnable;
	}

	public void setFbcEnable(int fbcEnable) {
		this.fbcEnable = fbcEnable;
	}

	public Float getFEC_COR_ERR() {
		return FEC_COR_ERR;
	}

	public void setFEC_COR_ERR(Float FEC_COR_ERR) {
		this.FEC_COR_ERR = FEC_COR_ERR;
	}

	public Float getFEC_UN_ERR() {
		return FEC_UN_ERR;
	}

	public void setFEC_UN_ERR(Float FEC_UN_ERR) {
		this.FEC_UN_ERR = FEC_UN_ERR;
	}

	public Float getFEC_UNCOR_ERR() {
		return FEC_UNCOR_ERR;
	}

	public void setFEC_UNCOR_ERR(Float FEC_UNCOR_ERR) {
		this.FEC_UNCOR_ERR = FEC_UNCOR_ERR;
	}

	public String getGROUPCOLOR() {
		return GROUPCOLOR;
	}

	public void setGROUPCOLOR(String GROUPCOLOR) {
		this.GROUPCOLOR = GROUPCOLOR;
	}

	public String getGROUPNAME() {
		return GROUPNAME;
	}

	public void setGROUPNAME(String GROUPNAME) {
		this.GROUPNAME = GROUPNAME;
	}

	public long getHeadendId() {
		return headendId;
	}

	public void setHeadendId(long headendId) {
		this.headendId = headendId;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public String getPreEqData() {
		return preEqData;
	}

	public void setPreEqData(String preEqData) {
		this.preEqData = preEqData;
	}

	public Float getRX_POWER() {
		return RX_POWER;
	}

	public void setRX_POWER(Float RX_POWER) {
		this.RX_POWER = RX_POWER;
	}

	public String getSystemDescr() {
		return systemDescr;
	}

	public void setSystemDescr(String systemDescr) {
		this.systemDescr = systemDescr;
	}

	public long getSysUpTime() {
		return sysUpTime;
	}

	public void setSysUpTime(long sysUpTime) {
		this.sysUpTime = sysUpTime;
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

	public int getUP_MODULATION() {
		return UP_MODULATION;
	}

	public void setUP_MODULATION(int UP_MODULATION) {
		this.UP_MODULATION = UP_MODULATION;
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

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getUpIfIndex() {
		return upIfIndex;
	}

	public void setUpIfIndex(int upIfIndex) {
		this.upIfIndex = upIfIndex;
	}

	public String getVendorID() {
		return vendorID;
	}

	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}

}
