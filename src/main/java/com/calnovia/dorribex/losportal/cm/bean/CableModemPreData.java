/*
 * Holds one cable modem's pre-equalization input (raw coefficient string, vendor ID, upstream
 * frequency and width, addresses) together with every value derived from it. The static
 * processPreEQData fills the object in place. It looks up vendor amplitude and nibble settings,
 * decodes the string into two tap arrays, then passes those arrays through the NMTER, TDR, FFT and
 * MER library classes in that order, copying each result back into fields. Most stages catch their
 * own exceptions, so later stages run on whatever earlier ones left behind. checkHealthStatus is a
 * separate call that grades mrLevel and belongs after processing.
 */
package com.calnovia.dorribex.losportal.cm.bean;

import com.dorribex.pnmlib.meta.PNMVendorDataMemUtil;
import com.dorribex.pnmlib.meta.VendorData;
import com.dorribex.pnmlib.pnm.CableModemFFT;
import com.dorribex.pnmlib.pnm.CableModemMER;
import com.dorribex.pnmlib.pnm.CableModemNMTER;
import com.dorribex.pnmlib.pnm.CableModemPreEQData;
import com.dorribex.pnmlib.pnm.CableModemTDR;
import com.dorribex.spark.util.PNMVendorDataDBUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CableModemPreData implements Serializable {
    /**
     * One static logger shared by every instance and by the static processing methods.
     */
    static Logger logger=LoggerFactory.getLogger(CableModemPreData.class);
	public String getCmMac() {
		return cmMac;
	}

	public String getCmtsIp() {
		return cmtsIp;
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Codes that checkHealthStatus writes into healthStatus, ordered from best (0) to worst (2).
	 */
	public static final int HEALTH_STATUS_GREEN=0;
	public static final int HEALTH_STATUS_YELLOW=1;
	public static final int HEALTH_STATUS_RED=2;
	public CableModemPreData() {
	}
	/**
	 * Copies the input fields from a bean; every derived field stays at its default until
	 * processPreEQData runs.
	 */
	public CableModemPreData(CableModemPreDataBean model) {
		this.cmIp=model.getIP_ADDR();
		this.cmMac=model.getMAC_ADDR();
		this.cmtsIp=model.getCMTSIP();
		this.setPreEqData(model.getPRE_DATA());
		this.setUpstreamFrequency(model.getUP_FREQ());
		this.setUpstreamWidth(model.getUP_WIDTH());
		this.setVendorID(model.getVendorId());
	}
	/**
	 * Stores the arguments as given, so empty or null strings pass through unchanged;
	 * processPreEQData must still be called to derive anything.
	 */
	public CableModemPreData(String preeqdata,String vendorid,float up_freq,float up_width,String cm_mac,String cm_ip,String cmts_ip) {
		this.preEqData=preeqdata;
		this.vendorID=vendorid;
		this.upstreamFrequency=up_freq;
		this.upstreamWidth=up_width;
		this.cmMac=cm_mac;
		this.cmIp=cm_ip;
		this.cmtsIp=cmts_ip;
	}
	/**
	 * getFFT_Y and setFFT_Y read and write the same array as getFFT_Y_ICFR and setFFT_Y_ICFR; no
	 * separate field exists.
	 */
	public double[] getFFT_X() {
		return FFT_X;
	}
	public void setFFT_X(double[] fFT_X) {
		FFT_X = fFT_X;
	}
	public double[] getFFT_Y() {
		return FFT_Y_ICFR;
	}
	public void setFFT_Y(double[] fFT_Y) {
		FFT_Y_ICFR = fFT_Y;
	}
	
	/**
	 * Any value stored here is replaced whenever isPreEqEnable is called.
	 */
	private boolean PreEqEnable=false;
	private String preEqData="";
	private String vendorID="";
	private float upstreamFrequency=0;
	/**
	 * The width defaults to 6.4 and is used by the TDR and FFT stages and as the divisor in
	 * checkHealthStatus when no caller sets it.
	 */
	private float upstreamWidth=6.4f;	
	/**
	 * Until decoding succeeds, the tap count is 24 and all three arrays hold 24 zeros; a failed
	 * decode leaves these values for the later stages.
	 */
	private int tapNum=24;
	private int  healthStatus=HEALTH_STATUS_GREEN;	
	
	private int[] cmfr=new int[24];
	private int[] cmfi=new int[24];
	private double[] cmfrn=new double[24];
	//分析得出：
	private double nmter=0;
	/**
	 * Together with nmter above, these are written by the NMTER stage, except tdr, which the TDR
	 * stage writes.
	 */
	private double mtr=0;
	private int tdr=0;
	private double MTE=0.0;
	private double PreMTE=0.0;
	private double PostMTE=0.0;
	private double TTE=0.0;
	private double MTC=0.0;
	private double PreMTTER=0.0;
	private double PostMTTER=0.0;
	private double PPESR=0.0;

//#常规FFT计算	
	public int FFT_NN=128;
	/**
	 * The three FFT arrays stay null until the FFT stage succeeds, and that stage also overwrites
	 * FFT_NN with the library's point count.
	 */
	private double[] FFT_X;
	private double[] FFT_Y_ICFR;
	private double[] FFT_Y_GroupDelay;
	
//#MER/CONS计算
	public int QAM_NN=2000;
	/**
	 * QAM_MODE is an input to the MER stage and must be set before processing; QAM_NN is replaced
	 * by the MER sample count.
	 */
	public int QAM_MODE=0;
	private float vmer=0;
	private double[] QAM_X;
	private double[] QAM_Y;
	/**
	 * mrLevel and groupDelay come from the FFT stage; mrLevel is what checkHealthStatus grades.
	 */
	private double mrLevel=0;
	private double groupDelay=0;
	
	public void setUpstreamFrequency(float upstreamFrequency) {
		this.upstreamFrequency = upstreamFrequency;
	}
	public float getUpstreamFrequency() {
		return upstreamFrequency;
	}
	public void setUpstreamWidth(float upstreamWidth) {
		this.upstreamWidth = upstreamWidth;
	}
	public float getUpstreamWidth() {
		return upstreamWidth;
	}	
	public String getCmIp() {
		return cmIp;
	}
	public void setCmIp(String cmIp) {
		this.cmIp = cmIp;
	}
	public int getHealthStatus() {
		return healthStatus;
	}
	public void setHealthStatus(int healthStatus) {
		this.healthStatus = healthStatus;
	}
	public int[] getCmfr() {
		return cmfr;
	}
	public void setCmfr(int[] cmfr) {
		this.cmfr = cmfr;
	}
	public int[] getCmfi() {
		return cmfi;
	}
	public void setCmfi(int[] cmfi) {
		this.cmfi = cmfi;
	}
	public double[] getCmfrn() {
		return cmfrn;
	}
	public void setCmfrn(double[] cmfrn) {
		this.cmfrn = cmfrn;
	}
	public double getNmter() {
		return nmter;
	}
	public void setNmter(double nmter) {
		this.nmter = nmter;
	}
	public double getMtr() {
		return mtr;
	}
	public void setMtr(double mtr) {
		this.mtr = mtr;
	}
	public double getMTE() {
		return MTE;
	}
	public void setMTE(double mTE) {
		MTE = mTE;
	}
	public double getPreMTE() {
		return PreMTE;
	}
	public void setPreMTE(double preMTE) {
		PreMTE = preMTE;
	}
	public double getPostMTE() {
		return PostMTE;
	}
	public void setPostMTE(double postMTE) {
		PostMTE = postMTE;
	}
	public double getTTE() {
		return TTE;
	}
	public void setTTE(double tTE) {
		TTE = tTE;
	}
	public double getMTC() {
		return MTC;
	}
	public void setMTC(double mTC) {
		MTC = mTC;
	}
	public double getPreMTTER() {
		return PreMTTER;
	}
	public void setPreMTTER(double preMTTER) {
		PreMTTER = preMTTER;
	}
	public double getPostMTTER() {
		return PostMTTER;
	}
	public void setPostMTTER(double postMTTER) {
		PostMTTER = postMTTER;
	}
	public double getPPESR() {
		return PPESR;
	}
	public void setPPESR(double pPESR) {
		PPESR = pPESR;
	}
	public int getFFT_NN() {
		return FFT_NN;
	}
	public void setFFT_NN(int fFT_NN) {
		FFT_NN = fFT_NN;
	}
	public double[] getFFT_Y_ICFR() {
		return FFT_Y_ICFR;
	}
	public void setFFT_Y_ICFR(double[] fFT_Y_ICFR) {
		FFT_Y_ICFR = fFT_Y_ICFR;
	}
	public double[] getFFT_Y_GroupDelay() {
		return FFT_Y_GroupDelay;
	}
	public void setFFT_Y_GroupDelay(double[] fFT_Y_GroupDelay) {
		FFT_Y_GroupDelay = fFT_Y_GroupDelay;
	}
	public int getQAM_NN() {
		return QAM_NN;
	}
	public void setQAM_NN(int qAM_NN) {
		QAM_NN = qAM_NN;
	}
	public int getQAM_MODE() {
		return QAM_MODE;
	}
	public void setQAM_MODE(int qAM_MODE) {
		QAM_MODE = qAM_MODE;
	}
	public float getVmer() {
		return vmer;
	}
	public void setVmer(float vmer) {
		this.vmer = vmer;
	}
	public double[] getQAM_X() {
		return QAM_X;
	}
	public void setQAM_X(double[] qAM_X) {
		QAM_X = qAM_X;
	}
	public double[] getQAM_Y() {
		return QAM_Y;
	}
	public void setQAM_Y(double[] qAM_Y) {
		QAM_Y = qAM_Y;
	}
	public double getMrLevel() {
		return mrLevel;
	}
	public void setMrLevel(double mrLevel) {
		this.mrLevel = mrLevel;
	}
	public double getGroupDelay() {
		return groupDelay;
	}
	public void setGroupDelay(double groupDelay) {
		this.groupDelay = groupDelay;
	}
	public int getTdr() {
		return tdr;
	}
	public void setCmMac(String cmMac) {
		this.cmMac = cmMac;
	}
	public void setCmtsIp(String cmtsIp) {
		this.cmtsIp = cmtsIp;
	}
	private String cmMac;
	private String cmIp;
	private String cmtsIp;
	public void setTapNum(int tapNum) {
		this.tapNum = tapNum;
	}
	public int getTapNum() {
		return tapNum;
	}
	public void checkHealthStatus(){
		// The sign of mrLevel is ignored and the ratio is graded: for example mrLevel -2.0 with
		// width 3.2 gives 0.625, which is YELLOW. A zero width gives an infinite or NaN ratio, and
		// both fail the comparisons below, so the result is RED.
		double mer_level=Math .abs(mrLevel/upstreamWidth);
		if(mer_level<0.5)
			healthStatus=HEALTH_STATUS_GREEN;
		else if(mer_level<1)
			healthStatus=HEALTH_STATUS_YELLOW;
		else
			healthStatus=HEALTH_STATUS_RED;
	}
	public void setPreEqEnable(boolean preEqEnable) {
		PreEqEnable = preEqEnable;
	}
	/**
	 * The returned value is always recomputed from cmfr, so whatever setPreEqEnable stored is
	 * overwritten on read. Pre-equalization counts as off when taps 6 and 8 are both zero (more
	 * than 8 taps), or when tap 6 is zero (7 to 8 taps); arrays shorter than 7 count as on.
	 */
	public boolean isPreEqEnable() {
	    try {
	        if(cmfr==null) {
	            PreEqEnable=false;
	        } else {    
    		    // For example, a 24-tap array with cmfr[6]=0 and cmfr[8]=5 is reported as enabled,
    		    // because both taps must be zero.
    		    if(cmfr.length>8 && cmfr[6]==0 && cmfr[8]==0){
    		        PreEqEnable=false;
    		    } else if(cmfr.length<=8 && cmfr.length>6 && cmfr[6]==0){
                    PreEqEnable=false;
                } else {
                    PreEqEnable=true;
                }
	        }
	    } catch(NullPointerException e) {
	        // Any NullPointerException raised during the checks counts as enabled and is logged
	        // rather than propagated.
	        PreEqEnable = true;
	        logger.error("isPreEqEnable has exception",e);
	    }
		return PreEqEnable;
	}
	public void setPreEqData(String preEqData) {
		this.preEqData = preEqData;
	}
	public String getPreEqData() {
		return preEqData;
	}
	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}
	public String getVendorID() {
		return vendorID;
	}
	public void setTdr(int tdr) {
		this.tdr = tdr;
	}

    //将所有的计算工作放在一起
    public static void processPreEQData(CableModemPreData cm_pq_data) {
        try {
            //第一步，数据接口的准备
            PNMVendorDataMemUtil memUtil = new PNMVendorDataMemUtil();
            // The vendor table is loaded again on every call; nothing is cached between modems.
            ArrayList<VendorData> vd = memUtil.loadVendorData();
            int nibbleType = 0, ampMax = 0;
            // Start of the timing window for the whole run, printed at the end.
            long s_t=System.currentTimeMillis();
            // A null result selects the fallback below, so decoding can still proceed with the
            // 4-nibble, 2047-amplitude defaults.
            VendorData vd_cur=getVendorData(cm_pq_data.getVendorID(), vd);
            if (vd_cur==null) {
                logger.error("VendorData is null for "+cm_pq_data.cmMac+",vendorId="+cm_pq_data.getVendorID());
                nibbleType = PNMVendorDataDBUtil.CM_NIBBLE_TYPE_4;
                ampMax = PNMVendorDataDBUtil.CM_MAX_COE_AMPLITUDE_2047;
            } else {
                ampMax = vd_cur.AmpMax;
                nibbleType = vd_cur.NibbleType;
            }
    
            //第二步，PreEQData解码
            logger.info("cmMac="+cm_pq_data.cmMac+",preEqData="+cm_pq_data.preEqData);
            CableModemPreEQData cmModemPreEQdata=null;
            try{
                // Decodes the raw string using the vendor's amplitude limit and nibble type; on
                // failure, cmfr, cmfi and tapNum keep their previous values.
                cmModemPreEQdata= new CableModemPreEQData(cm_pq_data.cmMac,cm_pq_data.preEqData, ampMax, nibbleType);
                cm_pq_data.cmfr = cmModemPreEQdata.getCMFR();
                cm_pq_data.cmfi = cmModemPreEQdata.getCMFI();
                cm_pq_data.tapNum = cmModemPreEQdata.getTapNum();
            } catch(Exception e) {
            	logger.warn("preEQData failed,cmMac="+(cm_pq_data==null?(null):cm_pq_data.cmMac)+",preEqData="+(cm_pq_data==null?(null):cm_pq_data.preEqData));
            }
            //第三步，NMTERData计算
            CableModemNMTER  cmModemNMTERdata=null;
            try{
                // This stage must run before TDR, because it produces cmfrn, which TDR reads.
                cmModemNMTERdata=new CableModemNMTER(cm_pq_data.cmfr, cm_pq_data.cmfi, cm_pq_data.tapNum, ampMax);
                
                cm_pq_data.cmfrn = cmModemNMTERdata.getCMFRN();
                cm_pq_data.nmter = cmModemNMTERdata.getNMTER();
                cm_pq_data.mtr = cmModemNMTERdata.getMTR();
                //另一种算法
                cm_pq_data.MTE = cmModemNMTERdata.getMTE();
                cm_pq_data.PreMTE = cmModemNMTERdata.getPreMTE();
                cm_pq_data.PostMTE = cmModemNMTERdata.getPostMTE();
                cm_pq_data.TTE = cmModemNMTERdata.getTTE();
                cm_pq_data.MTC = cmModemNMTERdata.getMTC();
                cm_pq_data.PreMTTER = cmModemNMTERdata.getPreMTTER();
                cm_pq_data.PostMTTER = cmModemNMTERdata.getPostMTTER();
                cm_pq_data.PPESR = cmModemNMTERdata.getPPESR();
            } catch(Exception e) {
            	logger.warn("nmterData failed,cmfr="+(cm_pq_data==null?null:cm_pq_data.cmfr)+",cmfi="+(cm_pq_data==null?null:cm_pq_data.cmfi)+",topNum="+(cm_pq_data==null?null:cm_pq_data.tapNum));
            }
            //第四步，TDR
            try{
	            // The TDR stage uses the normalized cmfrn from the NMTER stage, not the raw cmfr,
	            // together with the upstream width.
	            CableModemTDR cmModemTDRdata = new CableModemTDR(cm_pq_data.cmfrn,cm_pq_data.tapNum, cm_pq_data.upstreamWidth);
	            cm_pq_data.tdr = cmModemTDRdata.getTDR();
            } catch(Exception e) {
            	logger.warn("tdrData failed,cmfr="+(cm_pq_data==null?(null):cm_pq_data.cmfr)+",topNum="+(cm_pq_data==null?null:cm_pq_data.tapNum)+",upstreamWidth="+(cm_pq_data==null?null:cm_pq_data.upstreamWidth));
           }
    
            //第五步，FFT
            try{
                // The FFT stage reads the raw tap arrays plus both upstream values, and fills
                // mrLevel, which checkHealthStatus grades later.
                CableModemFFT cmModemFFTdata = new CableModemFFT(cm_pq_data.cmfr, cm_pq_data.cmfi, cm_pq_data.tapNum, cm_pq_data.upstreamWidth, cm_pq_data.upstreamFrequency);
        
                cm_pq_data.mrLevel = cmModemFFTdata.getMRLevel();
                cm_pq_data.groupDelay = cmModemFFTdata.getGroupDelay();
                cm_pq_data.FFT_NN=cmModemFFTdata.getFFTPoints();
                cm_pq_data.FFT_X=cmModemFFTdata.getFFT_X();
                cm_pq_data.FFT_Y_ICFR=cmModemFFTdata.getFFT_Y_ICFR();
                cm_pq_data.FFT_Y_GroupDelay=cmModemFFTdata.getFFT_Y_GroupDelay();
            } catch(Exception e) {
            	logger.warn("fftData failed,cmfr="+(cm_pq_data==null?(null):cm_pq_data.cmfr)+",cmfi="+(cm_pq_data==null?(null):cm_pq_data.cmfi)+",topNum="+(cm_pq_data==null?null:cm_pq_data.tapNum)+",upstreamWidth="+(cm_pq_data==null?null:cm_pq_data.upstreamWidth)+",upstreamFrequency="+(cm_pq_data==null?(null):cm_pq_data.upstreamFrequency));
            }
            
            //第六步，MER&CONS 算法
            long s_t2=System.currentTimeMillis();
            // This constructor sits outside the inner try, so an exception here goes to the outer
            // catch, which skips the MER fields and the timing print.
            CableModemMER cmModemMERdata = new CableModemMER(cm_pq_data.cmfr, cm_pq_data.cmfi, cm_pq_data.tapNum, ampMax,cm_pq_data.QAM_MODE);
            try{
                // The MER value is narrowed to float to fit the vmer field.
                cm_pq_data.vmer = (float)cmModemMERdata.getMER();
                cm_pq_data.QAM_NN=cmModemMERdata.getSampleNumber();
                cm_pq_data.QAM_X=cmModemMERdata.getQAM_X_I();
                cm_pq_data.QAM_Y=cmModemMERdata.getQAM_Y_Q();
            } catch(Exception e) {
            	logger.warn("merData is null");
            }

            long e_t=System.currentTimeMillis();
            // The total time is measured from before the vendor lookup; the MER time covers only
            // step six.
            System.out.println("=== Use Toal Time: "+(e_t-s_t)+" ms, Time for MER :"+(e_t-s_t2)+" ms");
        } catch(Exception e) {
            // The outer catch only prints the trace; fields written by earlier stages are kept.
            e.printStackTrace();
        }
    }
    /**
     * Returns the first entry whose OID is a prefix of vendorID, or null when the list is null,
     * empty or has no match. A null vendorID throws at startsWith once the list is non-empty.
     */
    private static VendorData getVendorData(String vendorID, ArrayList<VendorData> vendor_datas ) {
        if ((vendor_datas==null)||(vendor_datas.size()==0))
            System.out.println(" ERROR getVendorData, loadVendorData firstly !");
        else {
            for (int i=0; i<vendor_datas.size(); i++) {
                VendorData vd=vendor_datas.get(i);
                // Prefix matching means list order decides the result when one OID is a prefix of
                // another.
                if(vendorID.startsWith(vd.OID)) {
                    return vd;
                }
            }
            System.out.println(" ERROR getVendorData Error, no vendorOID found for "+vendorID);
        }
        return null;
    }

    public static void main(String[] args) {
        // Hand-run sample: a fixed coefficient string processed as a Thomson modem at 55.0
        // frequency and 3.2 width.
        String preeqdata="08:01:18:00:0f:f9:0f:f8:00:0d:00:08:0f:f5:0f:f6:00:1d:00:06:0f:e0:0f:fb:00:3d:00:0b:0f:87:0f:ef:07:fa:00:00:00:0e:00:1c:0f:de:0f:f3:00:11:00:0c:0f:fa:0f:f7:00:07:00:02:0f:f3:0f:fd:0f:fd:00:00:00:01:0f:ff:00:05:0f:fd:0f:ff:00:03:00:07:0f:fd:0f:fc:00:05:0f:fc:00:05:00:00:0f:fe:0f:fa:00:00:0f:fc:0f:fc";
        // Dots are turned into colons first, so strings separated by either character split into
        // the same hex fields. The first field is then parsed in base 16.
        String[] fields=preeqdata.replaceAll("\\.", ":").split(":");
        int firstByte=Integer.valueOf(fields[0],16);
        System.out.println(firstByte);
        System.out.println(fields.length);
        CableModemPreData data=new CableModemPreData(preeqdata,PNMVendorDataDBUtil.CableModemVendorOID_Thomson,55.0f,3.2f,"001E.69B7.D7E4","","");
        // The object is filled in place.
        processPreEQData(data);

        // Repeats the vendor lookup so that a second NMTER object can be built from the arrays
        // already stored in the object.
        PNMVendorDataMemUtil memUtil = new PNMVendorDataMemUtil();
        ArrayList<VendorData> vd = memUtil.loadVendorData();
        int nibbleType = 0, ampMax = 0; 
        VendorData vd_cur=getVendorData(data.getVendorID(), vd);
        if (vd_cur==null) {
            ampMax = PNMVendorDataDBUtil.CM_MAX_COE_AMPLITUDE_2047; 
            nibbleType = PNMVendorDataDBUtil.CM_NIBBLE_TYPE_4;
        }else {
            ampMax = vd_cur.AmpMax; 
            nibbleType = vd_cur.NibbleType;
        }
        // Built from whatever processPreEQData left in place, so a failed decode means this runs
        // on the default 24-zero arrays.
        CableModemNMTER  cmModemNMTERdata=new CableModemNMTER(data.getCmfr(),data.getCmfi(),data.getTapNum(), ampMax);
        try{
            // getMTR sits inside a try, so an exception there is logged as a warning instead of
            // ending main.
            System.out.println("====mtr="+cmModemNMTERdata.getMTR());
        } catch(Exception e) {
        	logger.warn("nmterData is null");
        }
        
        // Prints the normalized, second and first tap arrays for manual inspection.
        System.out.println(Arrays.toString(data.getCmfrn()));
        System.out.println(Arrays.toString(data.getCmfi()));
        System.out.println(Arrays.toString(data.getCmfr()));
    }
}
