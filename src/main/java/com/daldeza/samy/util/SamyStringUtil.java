package com.daldeza.samy.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SamyStringUtil {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String ConvertStreamToString(InputStream is) throws IOException
	{
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * Turns "callback({...});" into "{...}"; text that is plain JSON, or has no "(...)" wrapper,
	 * is returned as it is.
	 */
	public static String StripJSONPCallback(String s)
	{
		if (s == null) {
			return null;
		}
		String t = s.trim();
		if (t.startsWith("{") || t.startsWith("[")) {
			return t;
		}
		int open = t.indexOf('(');
		int close = t.lastIndexOf(')');
		if (open >= 0 && close > open) {
			return t.substring(open + 1, close);
		}
		// Here the untrimmed input comes back, unlike the other branches.
		return s;
	}

	/**
	 * Consecutive pieces of n characters, the last one shorter; null gives an empty list.
	 */
	public static List<String> SplitEvery(String s, int n)
	{
		List<String> parts = new ArrayList<String>();
		if (s == null) {
			return parts;
		}
		// n must be above 0: 0 never ends the loop and a negative n throws. "abcdefg" with 3 gives
		// "abc", "def", "g".
		for (int i = 0; i < s.length(); i += n) {
			parts.add(s.substring(i, Math.min(s.length(), i + n)));
		}
		return parts;
	}

	/**
	 * "Café" becomes "Cafe".
	 */
	public static String deAccent(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Keeps letters, digits and white space of any script.
	 */
	public static String removeSpecialCharsUnicode(String s)
	{
		// Combining marks are not letters, so accents in decomposed form are dropped while
		// precomposed ones stay.
		return s.replaceAll("[^\\p{L}\\p{N}\\s]", "");
	}
}
