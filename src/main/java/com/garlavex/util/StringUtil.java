package com.garlavex.util;

import com.google.gson.GsonBuilder;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	/**
	 * equals null or "undefined" is empty
	 */
	public static boolean isEmpty(String str) {
		// This also catches null, so the equalsIgnoreCase calls below never see null.
		if (StringUtils.isEmpty(str)) return true;
		return str.equalsIgnoreCase("null") || str.equalsIgnoreCase("undefined");
	}

	/**
	 * null objects are serialized too, HTML characters are not escaped
	 */
	public static String toJson(Object object) {
		// A new Gson is built on every call, and the output is pretty-printed across several
		// lines.
		return new GsonBuilder()
			.disableHtmlEscaping()
			.serializeNulls()
			.setPrettyPrinting()
			.create()
			.toJson(object);
	}
}
