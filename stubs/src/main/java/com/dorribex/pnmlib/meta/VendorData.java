// Stand-in that replaces the maker's PNM library (com.dorribex.pnmlib), which can't be had here.
package com.dorribex.pnmlib.meta;

import java.io.Serializable;

/**
 * One cable modem vendor: its sysObjectID prefix, the largest coefficient amplitude and how the
 * pre-equalization coefficients are packed (nibble type 3: 12 bits, 4: 16 bits).
 */
public class VendorData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String Name;
	public String OID;
	public int AmpMax;
	public int NibbleType;
}
