/*
 * Fetches a page over HttpURLConnection in the constructor, then decodes the body with the charset
 * from Content-Type. It scans the decoded body with regexes for meta tags and the first title. The
 * og: values and the plain meta values go into two maps; getContent reads the og: map first, then
 * the plain one, then the title. Because all state is filled before the constructor returns, the
 * getters do no I/O.
 */
package com.telderel.util.meta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a web page and its meta data (the og: tags, or the plain meta tags and the title), for a
 * link preview. The page is read in the constructor, so build it off the main thread.
 */
public class PageMetaReader {
	/**
	 * Matches each "<meta" tag up to its first ">", in any letter case.
	 */
	private static final Pattern META_PATTERN = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Only quoted values are captured, in double (group 3) or single (group 4) quotes; an unquoted
	 * attribute value is not matched and is ignored.
	 */
	private static final Pattern ATTRIBUTE_PATTERN =
			Pattern.compile("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
	private static final Pattern TITLE_PATTERN =
			Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

	private final String originalUrl;
	private final Map<String, String> ogContents = new HashMap<>();
	private final Map<String, String> metaContents = new HashMap<>();
	private String title;

	/**
	 * @param url the page
	 * @param followRedirects whether a redirect is followed to the page it names
	 */
	public PageMetaReader(String url, boolean followRedirects) throws IOException {
		originalUrl = url;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		// Both connect and read are limited to 10 seconds, so a stalled server ends in an
		// IOException rather than a hang.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			String charset = "UTF-8";
			String contentType = connection.getContentType();
			if (contentType != null) {
				Matcher matcher = CHARSET_PATTERN.matcher(contentType);
				if (matcher.find()) {
					charset = matcher.group(1);
				}
			}
			// getInputStream throws an IOException for HTTP error statuses, so no reader is built
			// for such pages. The finally block disconnects on both success and failure.
			parse(read(connection.getInputStream(), charset));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @param key title, description, image, site_name, ...
	 * @return the og:key content, else the meta tag's (or for title the page title), else null
	 */
	public String getContent(String key) {
		// For example, with both og:title and a title tag present, the og value wins; a meta tag
		// named "title" also beats the title tag.
		String content = ogContents.get(key);
		if (content == null) {
			content = metaContents.get(key);
		}
		if (content == null && "title".equals(key)) {
			content = title;
		}
		return content;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The bytes are decoded only after the whole body is read, so a multi-byte character
			// split across two buffers stays intact.
			return out.toString(charset);
		} finally {
			in.close();
		}
	}

	private void parse(String html) {
		Matcher meta = META_PATTERN.matcher(html);
		while (meta.find()) {
			Map<String, String> attributes = new HashMap<>();
			Matcher attribute = ATTRIBUTE_PATTERN.matcher(meta.group());
			while (attribute.find()) {
				// Attribute names are lower-cased. If an attribute repeats inside one tag, its
				// last value wins.
				attributes.put(attribute.group(1).toLowerCase(),
						attribute.group(3) != null ? attribute.group(3) : attribute.group(4));
			}

			String content = attributes.get("content");
			if (content == null) {
				continue;
			}
			String property = attributes.get("property");
			String name = attributes.get("name");
			// The key is stored without its prefix ("og:image" becomes "image"), and a later tag
			// with the same key replaces an earlier one.
			if (property != null && property.startsWith("og:")) {
				ogContents.put(property.substring(3), content);
			} else if (name != null && name.startsWith("og:")) {
				ogContents.put(name.substring(3), content);
			} else if (name != null) {
				// Plain names are lower-cased, so getContent finds them only under lower-case
				// keys.
				metaContents.put(name.toLowerCase(), content);
			}
		}

		Matcher titleMatcher = TITLE_PATTERN.matcher(html);
		if (titleMatcher.find()) {
			// Only the first title counts. DOTALL lets it span lines, and entities stay as
			// written.
			title = titleMatcher.group(1).trim();
		}
	}
}
