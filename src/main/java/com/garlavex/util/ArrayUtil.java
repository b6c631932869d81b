/*
 * Copies a list of strings or of JSON objects into a new array sized to the list, keeping list
 * order.
 */
package com.garlavex.util;

import java.util.List;

import org.x3.json.JsonObject;

public class ArrayUtil {

	public static String[] toStrings(List<String> strings) {
		String[] array = new String[strings.size()];
		strings.toArray(array);
		return array;
	}
	public static JsonObject[] toObjects(List<JsonObject> objs) {
		JsonObject[] array = new JsonObject[objs.size()];
		objs.toArray(array);
		return array;
	}
}
