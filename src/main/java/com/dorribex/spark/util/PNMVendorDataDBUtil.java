/*
 * Writes cable-modem vendor rows into a db_vendor table and reads them back as VendorData objects,
 * through a DataStax driver Session that the caller supplies. insertSQL builds each insert
 * statement. initVendorData seeds eight fixed vendors with ids 1 to 8, addDefaultVendorData
 * inserts a single vendor with amplitude 2047 and nibble type 3, and loadVendorData returns every
 * row. Each method that executes statements catches any exception and prints its stack trace
 * instead of throwing, leaving callers with null, a partial list, or nothing to check.
 */
package com.dorribex.spark.util;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.dorribex.pnmlib.meta.VendorData;

import java.util.ArrayList;

public class PNMVendorDataDBUtil {
	/**
	 * Vendor identifiers stored as text in the vendor_oid column.
	 */
	public static final String CableModemVendorOID_Moto = "1.3.6.1.4.1.1166.1.450.12.2";
	public static final  String CableModemVendorOID_Broadcom3349 = "1.3.6.1.4.1.4413.2.1.2.1.3349";
	public static final  String CableModemVendorOID_Broadcom3383 = "1.3.6.1.4.1.4413.2.1.2.1.3383";
	public static final  String CableModemVendorOID_PBN= "1.3.6.1.4.1.11606.32";
	public static final  String CableModemVendorOID_Milgo = "1.3.6.1.4.1.4233";
	public static final  String CableModemVendorOID_Thomson= "1.3.6.1.4.1.2863";
	public static final  String CableModemVendorOID_ScientificAtlanta = "1.3.6.1.4.1.1429";
	public static final  String CableModemVendorOID_DalianDaxian = "1.3.6.1.4.1.4223";
	
	/**
	 * Candidate amp_max values; initVendorData picks one for each vendor.
	 */
	public static final  int CM_MAX_COE_AMPLITUDE_512 = 512;
	public static final  int CM_MAX_COE_AMPLITUDE_1023 = 1023;  
	public static final  int CM_MAX_COE_AMPLITUDE_2047 = 2047;  
	public static final  int CM_MAX_COE_AMPLITUDE_4095 = 4095;
	public static final  int CM_MAX_COE_AMPLITUDE_32767 = 32767;
	
	/**
	 * Candidate nibble_type values; in the seed data, type 3 goes with amplitudes 512 and 2047,
	 * and type 4 goes with 32767.
	 */
	public static final  int CM_NIBBLE_TYPE_3 =  3;
	public static final  int CM_NIBBLE_TYPE_4 = 4;

	/**
	 * Builds a literal statement by concatenation: ints are appended in decimal and text goes
	 * through escapeLiteral inside single quotes. For example, (1,"O'Neil",oid,2047,3) yields
	 * values(1,'O''Neil','<oid>',2047,3). A null name or oid is appended as the text null inside
	 * the quotes.
	 */
	public  String insertSQL(int id,String name,String oid,int max_amp,int nibble)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("insert into db_vendor(id,vendor_name,vendor_oid,amp_max,nibble_type) values(");
		sql.append(id);
		sql.append(",");
		sql.append("'");
		sql.append(escapeLiteral(name));
		sql.append("',");
		sql.append("'");
		sql.append(escapeLiteral(oid));
		sql.append("'");
		sql.append(",");
		sql.append(max_amp);
		sql.append(",");
		sql.append(nibble);
		sql.append(")");
		return sql.toString();
	}
	// doubles single quotes so the value stays inside its CQL string literal
	private static String escapeLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Builds the returned record and passes its own values to insertSQL, so the stored row and the
	 * returned object agree. It returns null if the execute fails, so callers must check for null.
	 */
	public  VendorData addDefaultVendorData(int id, String name, String oid, Session vendorDao){
		try{
			VendorData vendorRecord = new VendorData();
			vendorRecord.id = id;
			vendorRecord.Name = name;
			vendorRecord.OID = oid;
			vendorRecord.AmpMax = CM_MAX_COE_AMPLITUDE_2047;
			vendorRecord.NibbleType = CM_NIBBLE_TYPE_3;
			String sql = insertSQL(id,name,oid,vendorRecord.AmpMax,vendorRecord.NibbleType);
			vendorDao.execute(sql);
			return vendorRecord;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
	    }		
	}
	/**
	 * Runs eight inserts in sequence with no transaction. An exception stops the remaining
	 * inserts, and rows already written stay.
	 */
	public void initVendorData(Session vendorDao){
		
		try{
			String sql = insertSQL(1,"Moto",CableModemVendorOID_Moto,CM_MAX_COE_AMPLITUDE_2047,CM_NIBBLE_TYPE_3);
			vendorDao.execute(sql);
			sql = insertSQL(2,"Broadcom3349",CableModemVendorOID_Broadcom3349,CM_MAX_COE_AMPLITUDE_32767,CM_NIBBLE_TYPE_4);
			vendorDao.execute(sql);
			sql = insertSQL(3,"PBN",CableModemVendorOID_PBN,CM_MAX_COE_AMPLITUDE_32767,CM_NIBBLE_TYPE_4);
			vendorDao.execute(sql);
			sql = insertSQL(4,"Milgo",CableModemVendorOID_Milgo,CM_MAX_COE_AMPLITUDE_512,CM_NIBBLE_TYPE_3);
			vendorDao.execute(sql);
			sql = insertSQL(5,"Thomson",CableModemVendorOID_Thomson,CM_MAX_COE_AMPLITUDE_2047,CM_NIBBLE_TYPE_3);
			vendorDao.execute(sql);
			sql = insertSQL(6,"ScientificAtlanta",CableModemVendorOID_ScientificAtlanta,CM_MAX_COE_AMPLITUDE_32767,CM_NIBBLE_TYPE_4);
			vendorDao.execute(sql);
			sql = insertSQL(7,"Broadcom3383",CableModemVendorOID_Broadcom3383,CM_MAX_COE_AMPLITUDE_32767,CM_NIBBLE_TYPE_4);
			vendorDao.execute(sql);
			sql = insertSQL(8,"Dalian Daxian",CableModemVendorOID_DalianDaxian,CM_MAX_COE_AMPLITUDE_512,CM_NIBBLE_TYPE_3);
			vendorDao.execute(sql);
		}
		catch(Exception ex){
			ex.printStackTrace();
	    }		
	}
	/**
	 * Returns a raw ArrayList of VendorData. If the query fails it is empty, and if a row fails
	 * partway through it holds the rows read before the failure. Each row is also echoed to
	 * standard output.
	 */
	public   ArrayList  loadVendorData(Session vendorDao)
	{
		ArrayList vendorDataEntries = new ArrayList();	
		try{
			ResultSet rs = vendorDao.execute("select * from db_vendor");
			for(Row row:rs){
				VendorData vendorRecord = new VendorData();
				vendorRecord.id = row.getInt("id");
				vendorRecord.Name = row.getString("vendor_name");
				vendorRecord.OID = row.getString("vendor_oid");
				vendorRecord.AmpMax = row.getInt("amp_max");
				vendorRecord.NibbleType = row.getInt("nibble_type");	
				String msg = "id="+vendorRecord.id+",name="+vendorRecord.Name+"oid="+vendorRecord.OID+" max_amp="+vendorRecord.AmpMax;
				System.out.println(msg);
				vendorDataEntries.add(vendorRecord);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return  vendorDataEntries;
	}
}
