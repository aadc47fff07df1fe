/*
 * Serializes objects to JSON for log lines with one shared ObjectMapper, falling back to
 * String.valueOf instead of throwing.
 */
package com.tool.payment.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String objToJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			return String.valueOf(obj);
		}
	}
}
