package com.daldeza.samy.util;

import java.util.regex.Pattern;

public class UnicodePatterns {

	/**
	 * Letters of any script (with their accents), digits, spaces and the punctuation found in names
	 * and card numbers.
	 */
	public static final Pattern UNICODE_ALPHA_NUMERIC = Pattern.compile("[\\p{L}\\p{M}\\p{N}\\s.,'\\-/#&()]+");
}
