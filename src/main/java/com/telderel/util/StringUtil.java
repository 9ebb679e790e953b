/*
 * Static string helpers with no shared state: index lookup in comma-separated strings, empty
 * checks, currency formatting, decoding of XML character references, and an HTML parser that
 * adapts to the Android version. getCsvAsInt builds on getCsv and isEmpty, unescapeXML loads the
 * table from getXmlEntities only when a named reference appears, and getCurrencyFormat scans the
 * map built by getCurrencyCodes.
 */
package com.telderel.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.telderel.global.Application;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * CSV형식의 문자열을 특정 인덱스 값 반환하기
	 */
	public static String getCsv(String str, int index) {
		String result = null;
		if(str != null && index >= 0) {
			// split drops trailing empty fields, so for "a,b," index 2 gives null, while empty
			// middle fields stay as ""; for example getCsv("A,B,C", 1) returns "B".
			String[] csv = str.split(",");
			if(index < csv.length) {
				result = csv[index];
			}
		}
		return result;
	}
	
	/**
	 * CSV형식의 문자열을 특정 인덱스 Number형식으로 반환하기
	 */
	public static int getCsvAsInt(String str, int index) {
		// -1 comes back for a missing index, an empty field or text that is not an integer, e.g.
		// "X,12" at index 1 gives 12 but "X, 12" gives -1 because of the space.
		int result = -1;
		String number = getCsv(str, index);
		if(!isEmpty(number)) {
			try {
				result = Integer.parseInt(number);
			} catch(Exception e) {}
		}
		return result;
	}
	
	/**
	 * 문자열 Null 검증 및 "" 값 검증
	 */
	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}
	
	public static boolean isEmpty(CharSequence str) {
		// The length check covers any CharSequence, such as a Spanned, before it is turned into a
		// String.
		return str == null || str.length() == 0 || isEmpty(str.toString());
	}
	
	public static String getCurrencyFormat(final String currencyCode, final double value) {
		Application.getInstance().logger.d("%s %f", currencyCode, value);
		
		String currency = null;
		NumberFormat currencyFormat = null;
		
		// Starts from the default locale's currency format and replaces only its symbol, so
		// grouping, decimals and symbol position follow the device locale.
		currencyFormat = NumberFormat.getCurrencyInstance();
		try {
			currency = currencyCode;
			Map<String, String >currencyCodes = getCurrencyCodes();
			// The symbol is used only when some locale's currency has this code; otherwise the raw
			// code is printed, e.g. "USD" becomes "$" in a US locale while an unknown "ABC" stays
			// as written.
			for(String s : currencyCodes.keySet()) {
				if(currencyCode.equals(currencyCodes.get(s))) {
					currency = Currency.getInstance(currencyCode).getSymbol();
				}
			}
		} catch(Exception ex) {
			Application.getInstance().logger.e(ex.getMessage());
		}
		
		DecimalFormatSymbols dfs = ((DecimalFormat)currencyFormat).getDecimalFormatSymbols();
		// The added space separates symbol and digits, so 1234.5 in USD prints as "$ 1,234.50" in
		// a US locale.
		currency = currency + " ";
		dfs.setCurrencySymbol(currency);
		((DecimalFormat)currencyFormat).setDecimalFormatSymbols(dfs);
		return currencyFormat.format(value);
	}
	
	private static Map<String, String> getCurrencyCodes() {
		Locale[] locales = Locale.getAvailableLocales();
		String country, currencyCode;
		// Keyed by display country, so locales with the same country name overwrite each other;
		// locales without a country make Currency.getInstance throw and are skipped.
		Map<String, String> currencyCodes = new TreeMap<String, String>();
		for(Locale locale : locales) {
			try {
				country = locale.getDisplayCountry();
				currencyCode = Currency.getInstance(locale).getCurrencyCode();
				currencyCodes.put(country, currencyCode);
			} catch(Exception ex) {}
		}
		return currencyCodes;
	}
	
	public static String unescapeXML(final String xml){
	    // Decimal numeric and the five XML named references are decoded. Unknown names are kept as
	    // written. A reference that fails to parse, e.g. hex, is left unchanged. Example:
	    // "&lt;b&gt;&#65;" becomes "<b>A".
	    Pattern xmlEntityRegex = Pattern.compile("&(#?)([^;]+);");
	    
	    StringBuffer unescapedOutput = new StringBuffer(xml.length());

	    Matcher m = xmlEntityRegex.matcher(xml);
	    Map<String, String> builtinEntities = null;
	    String entity;
	    String hashmark;
	    String ent;
	    while (m.find()) {
	    try {
	    	ent = m.group(2);
	    	hashmark = m.group(1);
	        if ( (hashmark != null) && (hashmark.length() > 0) ) {
	            entity = Character.toString((char) Integer.parseInt(ent));
	        }
	        else {
	            if (builtinEntities == null){
	                builtinEntities = getXmlEntities();
	            }
	            entity = builtinEntities.get(ent);
	            if (entity == null){
	                // not a known entity - ignore it
	                entity = "&" + ent + ';';
	            }
	        }
	        // quoteReplacement stops a "$" or "\" in the decoded text from being read as a group
	        // reference.
	        m.appendReplacement(unescapedOutput, Matcher.quoteReplacement(entity));
	    } catch(Exception ex) {
			ex.printStackTrace();
		}
	    }
	    // Copies the text after the last match, or the whole input when nothing matched.
	    m.appendTail(unescapedOutput);

	    return unescapedOutput.toString();
	}
	
	/**
	 * 간편화한 Html.fromHtml()
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String text) {
		// From Android N the flag form is used; FROM_HTML_MODE_LEGACY keeps the older parsing
		// behaviour of the one-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}
	
	/**
	 * XML 기본 entity(< > & 등)의 이름과 해석된 값을 담고 있는 Map객체를 반환함.
	 */
	private static Map<String, String> getXmlEntities() {
	    Map<String, String> entities = new HashMap<String, String>(10);
	    entities.put("lt", "<");
	    entities.put("gt", ">");
	    entities.put("amp", "&");
	    entities.put("apos", "'");
	    entities.put("quot", "\"");
	    // as per XML spec, no other entity references are defined
	    return entities;
	}
}
