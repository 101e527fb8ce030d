/*
 * Wraps one shared Jackson ObjectMapper that ignores unknown properties when binding. Field
 * getters tolerate a null node or a missing field by returning "" or 0. Parse methods return null
 * for null or empty text. The conversion methods log errors and return null, an empty node, "" or
 * an empty map instead of throwing, while parseTree and parseJson let IOException through to the
 * caller.
 */
package com.peltetia.qtest.migrate.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class JsonUtils {
	private static final Logger LOG = LogUtil.getLogger();
	/**
	 * The static block configures this mapper once, before any method uses it, and every call then
	 * shares it.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	private JsonUtils() {
	}

	public static ObjectNode newNode() {
		return mapper.createObjectNode();
	}

	/**
	 * A JSON null value counts as present, so asText yields "null" rather than ""; non-text values
	 * are rendered as text.
	 */
	public static String getText(JsonNode node, String field) {
		if (null != node && node.get(field) != null) {
			return node.get(field).asText();
		}
		return "";
	}

	/**
	 * A non-numeric value becomes 0 through asInt, the same result as a missing field.
	 */
	public static int getInt(JsonNode node, String field) {
		if (null != node && node.get(field) != null) {
			return node.get(field).asInt();
		}
		return 0;
	}

	/**
	 * Behaves like parseTree, but a parse error is logged and turned into null, so null means
	 * either empty input or invalid JSON.
	 */
	public static JsonNode readTree(String body) {
		JsonNode node = null;
		try {
			node = parseTree(body);
		} catch (IOException e) {
			LOG.error("readTree: Cannot readTree from body string.", e);
		}
		return node;
	}

	public static JsonNode parseTree(String body) throws IOException {
		if(StringUtils.isEmpty(body)) {
			return null;
		}
		return mapper.readTree(body);
	}

	public static Long getLong(JsonNode node, String field) {
		if (null != node && node.get(field) != null) {
			return node.get(field).asLong(0);
		}
		return 0L;
	}
	
	/**
	 * Logs the failure at warn level; the TypeReference overload logs the same failure at error
	 * level.
	 */
	public static <T> T fromJson(String body, Class<T> valueType ) {
		try {
			return parseJson(body, valueType);
		} catch (IOException e) {
			LOG.warn(String.format("Cannot mapping from JSON to %s", valueType), e);
		}
		return null;
	}

	public static <T> T parseJson(String body, Class<T> valueType) throws IOException {
		if(StringUtils.isEmpty(body)) {
			return null;
		}
		return mapper.readValue(body, valueType);
	}

	public static <T> T fromJson(String body, TypeReference<T> type) {
		try {
			if(StringUtils.isEmpty(body)) {
				return null;
			}
			return mapper.readValue(body, type);
		} catch (IOException e) {
			LOG.error(String.format("Cannot mapping from JSON to %s", type), e);
		}
		return null;
	}

	/**
	 * Null, or a value Jackson cannot convert, gives an empty object node, never null.
	 */
	public static JsonNode toJsonNode(Object data) {
		if (null == data) {
			return newNode();
		}
		ObjectNode node = null;
		try {
			node = mapper.valueToTree(data);
		} catch (IllegalArgumentException e) {
			return newNode();
		}
		return node;
	}

	/**
	 * Returns "" both for null and for a serialization failure, so callers cannot tell the two
	 * apart.
	 */
	public static String toJson(Object data) {
		if (null == data) {
			return "";
		}
		try {
			return mapper.writeValueAsString(data);
		} catch (Exception e) {
			LOG.warn("Cannot serial object to JSON.", e);
		}
		return "";
	}
	
	public static String toPrettyJson(Object data) {
		if (null == data) {
			return "";
		}
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
		} catch (Exception e) {
			LOG.warn("Cannot serial object to JSON.", e);
		}
		return "";
	}
	
	/**
	 * Converts through Jackson, so a bean becomes its property map; null or a failure gives an
	 * empty immutable map.
	 */
	public static Map<String, Object> toMap(Object data) {
		if (null == data) {
			return Collections.emptyMap();
		}
		try {
			return mapper.convertValue(data, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			LOG.warn("Cannot serial object to Map.", e);
		}
		return Collections.emptyMap();
	}
}
