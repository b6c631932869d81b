/*
 * Wraps an insertion-ordered map with a chainable append and lenient typed reads. The getters
 * return defaults rather than fail on a missing key or an unexpected type, and isSuccess and
 * message read the reply fields named in Fields.
 */
package org.x3.json;

import com.garlavex.common.Fields;

import java.util.LinkedHashMap;

/**
 * A JSON object: keys in the order they were added, values are String, Number, Boolean, null,
 * JsonObject, JsonObjects or List. Equal when the contents are equal.
 */
public class JsonObject extends LinkedHashMap<String, Object> {
	public static JsonObject VOID() {
		return new JsonObject();
	}
	public static JsonObject Create(String key, Object value) {
		return VOID().append(key, value);
	}
	/**
	 * A reply that is no success and carries its message, as the REST host answers a failure.
	 */
	public static JsonObject Fail(String message) {
		return Create(Fields.IsSuccess, false).append(Fields.Message, message);
	}
	public JsonObject append(String key, Object value) {
		put(key, value);
		return this;
	}
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : (T) value;
	}
	/**
	 * Any value is given as its text, so a number read here gives its digits; null when missing.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
	public String getString(String key, String defaultValue) {
		// Only a missing key or a null value gives defaultValue.
		return get(key) == null ? defaultValue : getString(key);
	}
	public int getInt(String key) {
		// This narrows from long, so a value outside the int range wraps.
		return (int) getLong(key);
	}
	public long getLong(String key) {
		Object value = get(key);
		// Only Numbers count: the text "9" reads as 0, and 9.7 reads as 9.
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}
	/**
	 * true only for true or "true"; a missing key is false.
	 */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
	public JsonObjects getObjects(String key) {
		Object value = get(key);
		// A plain List under the key also gives an empty JsonObjects.
		return value instanceof JsonObjects ? (JsonObjects) value : JsonObjects.VOID();
	}
	public boolean isSuccess() {
		return getBoolean(Fields.IsSuccess);
	}
	public String message() {
		return getString(Fields.Message);
	}
	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
