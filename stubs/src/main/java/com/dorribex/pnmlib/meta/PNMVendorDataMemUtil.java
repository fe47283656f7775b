// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.meta;

import static com.dorribex.spark.util.PNMVendorDataDBUtil.*;

import java.util.ArrayList;

/**
 * The in-memory vendor table: the same eight vendors, in the same order, that
 * PNMVendorDataDBUtil.initVendorData writes to db_vendor.
 */
public class PNMVendorDataMemUtil {
	public ArrayList<VendorData> loadVendorData() {
		ArrayList<VendorData> list = new ArrayList<VendorData>();
		add(list, 1, "Moto", CableModemVendorOID_Moto, CM_MAX_COE_AMPLITUDE_2047, CM_NIBBLE_TYPE_3);
		add(list, 2, "Broadcom3349", CableModemVendorOID_Broadcom3349, CM_MAX_COE_AMPLITUDE_32767, CM_NIBBLE_TYPE_4);
		add(list, 3, "PBN", CableModemVendorOID_PBN, CM_MAX_COE_AMPLITUDE_32767, CM_NIBBLE_TYPE_4);
		add(list, 4, "Milgo", CableModemVendorOID_Milgo, CM_MAX_COE_AMPLITUDE_512, CM_NIBBLE_TYPE_3);
		add(list, 5, "Thomson", CableModemVendorOID_Thomson, CM_MAX_COE_AMPLITUDE_2047, CM_NIBBLE_TYPE_3);
		add(list, 6, "ScientificAtlanta", CableModemVendorOID_ScientificAtlanta, CM_MAX_COE_AMPLITUDE_32767, CM_NIBBLE_TYPE_4);
		add(list, 7, "Broadcom3383", CableModemVendorOID_Broadcom3383, CM_MAX_COE_AMPLITUDE_32767, CM_NIBBLE_TYPE_4);
		add(list, 8, "Dalian Daxian", CableModemVendorOID_DalianDaxian, CM_MAX_COE_AMPLITUDE_512, CM_NIBBLE_TYPE_3);
		return list;
	}

	private static void add(ArrayList<VendorData> list, int id, String name, String oid, int ampMax, int nibbleType) {
		VendorData vd = new VendorData();
		vd.id = id;
		vd.Name = name;
		vd.OID = oid;
		vd.AmpMax = ampMax;
		vd.NibbleType = nibbleType;
		list.add(vd);
	}
}
