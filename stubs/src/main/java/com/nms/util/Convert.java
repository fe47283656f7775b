// Stand-in for the com.nms.util JSON helper library, which can't be had here: only the calls
// VendorConfService makes, on Jackson.
package com.nms.util;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class Convert {

	private static final ObjectMapper mapper = new ObjectMapper();

	/** A null factory gives the default one. */
	public static ObjectMapper newObjectMapper(JsonFactory factory) {
		return new ObjectMapper(factory);
	}

	public static ObjectNode newObject() {
		return mapper.createObjectNode();
	}

	/** Reads and closes the stream; null when its text isn't valid JSON. */
	public static JsonNode parse(InputStream in) {
		try (InputStream stream = in) {
			return mapper.readTree(stream);
		} catch (IOException e) {
			return null;
		}
	}

	public static String toJson(JsonNode node) {
		return node.toString();
	}
}
