/*
 * Scans a text with one regex and returns each http or https match as a string, in the order
 * found; a null text gives an empty list.
 */
package com.telderel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web addresses in a text.
 */
public class LinkExtractor {
	/**
	 * The last character must come from a narrower set, so trailing ".", ",", ";", "!" or ":" is
	 * left off. The scheme match is case-sensitive, so an upper-case scheme is not found.
	 */
	private static final Pattern URL_PATTERN =
			Pattern.compile("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

	/**
	 * @return the http and https addresses in the order they appear
	 */
	public List<String> extractHTMLLinks(String text) {
		List<String> links = new ArrayList<>();
		if (text != null) {
			Matcher matcher = URL_PATTERN.matcher(text);
			while (matcher.find()) {
				links.add(matcher.group());
			}
		}
		return links;
	}
}
