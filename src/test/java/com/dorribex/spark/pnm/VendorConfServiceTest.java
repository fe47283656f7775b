/*
 * Checks that VendorConfService loads conf/vendor.json, merges a modified file into its list when
 * update receives a modify event, and saves the list when add appends a vendor. The test writes
 * the file through write, which wraps objects built by vendor in the vendorData array. Lists are
 * compared as text produced by summary.
 */
package com.dorribex.spark.pnm;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.List;

import org.junit.Test;

import com.dorribex.pnmlib.meta.VendorData;

public class VendorConfServiceTest {

	private static final Path FILE = Paths.get("conf", "vendor.json");

	private static void write(String vendors) throws Exception {
		Files.createDirectories(FILE.getParent());
		Files.write(FILE, ("{\"vendorData\":[" + vendors + "]}").getBytes(StandardCharsets.UTF_8));
	}

	private static String vendor(String name, String oid, int ampMax, int nibbleType) {
		return "{\"name\":\"" + name + "\",\"oid\":\"" + oid + "\",\"ampMax\":" + ampMax + ",\"nibbleType\":" + nibbleType + "}";
	}

	private static String summary(List<VendorData> vendors) {
		StringBuilder text = new StringBuilder();
		for (VendorData v : vendors)
			text.append(v.Name).append(' ').append(v.OID).append(' ').append(v.AmpMax).append(' ').append(v.NibbleType).append(';');
		return text.toString();
	}

	@Test
	public void modifiedFileIsMergedByOidAndAddSavesIt() throws Exception {
		write(vendor("Moto", "1.1", 2047, 3) + "," + vendor("PBN", "2.2", 32767, 4));
		VendorConfService service = new VendorConfService();
		assertEquals("Moto 1.1 2047 3;PBN 2.2 32767 4;", summary(VendorConfService.getVendors()));

		// a known oid takes the file's amplitude and nibble type but keeps its name; a missing
		// one goes; a new one is appended
		write(vendor("Renamed", "1.1", 512, 4) + "," + vendor("Milgo", "3.3", 512, 3));
		// A hand-built modify event for vendor.json, the kind a file watcher would deliver; the
		// first argument is passed as null.
		service.update(null, new WatchEvent<Path>() {
			public Kind<Path> kind() {
				return StandardWatchEventKinds.ENTRY_MODIFY;
			}

			public int count() {
				return 1;
			}

			public Path context() {
				return Paths.get("vendor.json");
			}
		});
		assertEquals("Moto 1.1 512 4;Milgo 3.3 512 3;", summary(VendorConfService.getVendors()));

		VendorData added = new VendorData();
		added.Name = "Thomson";
		added.OID = "4.4";
		added.AmpMax = 2047;
		added.NibbleType = 3;
		VendorConfService.add(added);
		assertEquals("Moto 1.1 512 4;Milgo 3.3 512 3;Thomson 4.4 2047 3;", summary(VendorConfService.getVendors()));
		String saved = new String(Files.readAllBytes(FILE), StandardCharsets.UTF_8);
		// There is one '"oid"' key per vendor, and three of them show that add wrote the whole
		// list back, not only the new entry.
		assertEquals(saved, 3, saved.split("\"oid\"").length - 1);
	}
}
