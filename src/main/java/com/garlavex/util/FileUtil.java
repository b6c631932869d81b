package com.garlavex.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	public static String parseFileExt(String path) {
		int index = path.lastIndexOf(".");
		// No dot, a dot only at position 0 as in ".cfg", or a dot in a folder name gives an empty extension.
		if (index <= 0 || index < path.lastIndexOf("/")) return "";
		return path.substring(index + 1);
	}

	public static String parseFileName(String path) {
		int pos = path.lastIndexOf("/");
		if (pos < 0) pos = path.lastIndexOf("\\");
		// A separator at index 0 is kept, so "/name.txt" returns "/name".
		if (pos > 0) path = path.substring(pos + 1);
		pos = path.lastIndexOf(".");
		if (pos > 0) path = path.substring(0, pos);
		return path;
	}

	/**
	 * create the path if necessary
	 */
	public static String checkPath(Context ctx, String path) throws IOException {
		path = ctx.getCacheDir().getPath() + "/" + path;
		File file = new File(path);
		if (!file.exists()) FileUtils.forceMkdir(file);
		return path;
	}
	public static void checkDirectory(String path) throws IOException {
		int pos = path.lastIndexOf("/");
		// This drops the last segment. A path with no "/" gives pos -1 and substring throws.
		path = path.substring(0, pos);
		File file = new File(path);
		if (!file.exists()) FileUtils.forceMkdir(file);
	}
}
