package com.dorribex.spark.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * JSON reading and writing of the streaming jobs, on one shared ObjectMapper.
 */
public final class JsonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static JsonNode parse(String json) throws IOException {
		return mapper.readTree(json);
	}

	public static ObjectNode newObject() {
		return mapper.createObjectNode();
	}

	/** Also writes the POJO values put into nodes, such as a List of double[]. */
	public static String toJsonStr(Object value) throws JsonProcessingException {
		return mapper.writeValueAsString(value);
	}
}
