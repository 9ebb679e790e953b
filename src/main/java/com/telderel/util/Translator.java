/*
 * Sends text and a source|target language pair to a translation web API and returns the translated
 * string, or null on any failure. translate resets the params list, fills it through addParam, and
 * hands it to request, which posts it as a UTF-8 form and reads the response body as text;
 * translate then parses that body as JSON. MatchMode decides whether the service's own top
 * translation is taken or the entry in the matches array with the highest quality, with ties
 * broken by match score. params is an instance field rebuilt on each call, so one instance should
 * not run translate on two threads at once.
 */
package com.telderel.util;

import android.util.Log;

import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translator {

    public enum MatchMode {
    	match(0),			// 최대한 일치 하는 내용 선별.
    	quality(1);			// 일치율이 높은것 선별.
    	
    	int value;
    	MatchMode(int value) {
    		this.value = value;
    	}
    }
    
    private final String apiUrl = "http://api.mymemory.translated.net/get?";
    /**
     * Each entry is a map holding "key" and "value", which request turns into one form field.
     */
    private ArrayList<Map<String, String>> params = null;
    private MatchMode mode;
    
    public Translator() {
    	// The default mode takes the service's own top translation.
    	mode = MatchMode.match;
    }
    
    public Translator(MatchMode match) {
    	mode = match;
    }
    
    public String translate(String text, String source, String target) {
        String translation = null;
        // quality, match and bestIndex start at 0, so when every entry has quality 0 the pick goes
        // to the highest match, and to index 0 if all matches are 0 too.
        int quality = 0;
        double match = 0;
        int bestIndex = 0;
        JSONArray matches = null;
        JSONObject matchObj = null;
        
        this.params = new ArrayList<Map<String, String>>();
        try {
            addParam("q", text);
            // Joined with "|", so source "en" and target "ko" send langpair en|ko.
            addParam("langpair", source + "|" + target);

            String result = request(apiUrl, this.params);
            
            // A plain text check before parsing; a null body or one without this key leaves the
            // result null.
            if(result != null && result.indexOf("responseStatus") != -1) {
                JSONObject resultJson = new JSONObject(result);
                if(resultJson.has("responseStatus")) {
                	int responseStatus = resultJson.getInt("responseStatus");
                	
	                // Both modes need a matches key, even match mode, which reads only
	                // responseData.translatedText.
	                if ( responseStatus == 200 && resultJson.has("matches")) {
	                    JSONObject responseData = resultJson.getJSONObject("responseData");
	                    if(mode == MatchMode.match) {
	                    	translation = responseData.getString("translatedText");
	                    } else {
		                    matches = resultJson.getJSONArray("matches");
		                    for(int i = 0, size = matches.length(); i < size; i++) {
		                    	matchObj = matches.getJSONObject(i);
		                    	int matchQuality = 0;
		                    	// quality can arrive as a JSON string or as a number, so its
		                    	// runtime class name is checked and a string such as "74" is
		                    	// parsed.
		                    	if(matchObj.get("quality").getClass().getName().indexOf("String") != -1) {
		                    		matchQuality = Integer.parseInt(matchObj.getString("quality"));
		                    	} else {
		                    		matchQuality = matchObj.getInt("quality");
		                    	}
		                    	
		                    	// Example: entries (quality 70, match 0.9) and (quality 74, match
		                    	// 0.5) pick the second; two entries with quality 74 keep the
		                    	// larger match, and the earlier one on an exact tie.
		                    	if(quality < matchQuality) {
		                    		match = matchObj.getDouble("match");
		                    		bestIndex = i;
		                    		quality = matchQuality;
		                    	} else if(quality == matchQuality) {
		                    		if(match < matchObj.getDouble("match")) {
		                    			match = matchObj.getDouble("match");
		                    			bestIndex = i;
		                    		}
		                    	}
		                    }
		                    translation = matches.getJSONObject(bestIndex).getString("translation");
	                    }
	                }
                }
            }
        }catch(Exception ignore){
        	
        }
        return translation;
    }
    
    private String request(String url, ArrayList<Map<String, String>> postValue) {
        // A new client is created for each request.
        HttpClient client = new DefaultHttpClient();
        String result = null;
        HttpPost method = new HttpPost(url);
        method.setHeader( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.1) Gecko/20100101 Firefox/6.0.1" );
        method.setHeader( "Referer", "http://mymemory.translated.net/" );
        method.setHeader( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            for( Map<String, String> param : postValue ) {
                nameValuePairs.add(
                        new BasicNameValuePair(
                                param.get("key"),
                                param.get("value")
                                )
                        );
            }
            // The form body carries q and langpair, URL-encoded as UTF-8.
            method.setEntity( new UrlEncodedFormEntity(nameValuePairs, "UTF-8") );
            HttpResponse response = client.execute(method);

            InputStream input = response.getEntity().getContent();
            if (input == null) {
                return null;
            }

            // The charset comes from the Content-Type header, with ISO-8859-1, the classic HTTP
            // default for text, when none is given.
            String charset = getCharset(response.getEntity());
            if (charset == null) {
                charset = "ISO-8859-1";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));
            StringBuilder text = new StringBuilder();

            try {
                // Reads in chunks of 1024 characters until end of stream; the finally block closes
                // the reader, and with it the stream, even if a read fails.
                char[] buff = new char[1024];
                while (true) {
                    int l = reader.read(buff);
                    if (l == -1) {
                        break;
                    }
                    text.append(buff, 0, l);
                }
            } finally {
                reader.close();
            }

            Log.d("buffer", text.toString());

            result = text.toString();

        } catch( Exception e ){
            // Network and read errors are logged and turned into a null result.
            Log.e("HTTPClient-Exception", e.toString() );
            result = null;
        }
        return result;
    }
    /**
     * Appends to params, so it must run after translate has created a fresh list.
     */
    private void addParam( String key, String value ) {
        Map<String, String> param = new HashMap<String, String>();
        param.put( "key", key );
        param.put( "value", value );
        this.params.add( param );
    }

    /**
     * Throws on a null entity and returns null when there is no Content-Type or no charset
     * parameter; only the first header element is read, e.g. "application/json; charset=utf-8"
     * gives utf-8.
     */
    private static String getCharset(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
}
