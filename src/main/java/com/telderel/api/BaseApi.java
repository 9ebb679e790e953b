/*
 * Shared HTTP layer for the endpoint classes. A subclass supplies its endpoint through getBaseUrl
 * and calls post with an action name, which becomes the query string. post builds a fresh client
 * for every call and attaches the app's cookie store, auth token and device headers. It turns
 * every outcome into a Result handed to the callback: a parsed server reply, a transport failure
 * or a thrown exception. get performs a blocking request and returns its Result directly, while
 * EncodedParams URL-encodes each string value passed to add.
 */
package com.telderel.api;

import android.os.Build;

import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.DesCipher;
import com.telderel.util.StringUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class BaseApi {
    protected String baseUrl = "https://app.example/service/";
    protected Application app = Application.getInstance();
    protected AppLogger logger = app.logger;

    /**
     * Each subclass returns the app's current base URL plus its own endpoint name. The base URL is
     * read again on every call, so when the failure handler below changes it, the next request
     * uses the new value.
     */
    protected abstract String getBaseUrl();

    /**
     * Builds url?action and delegates. For example, a base ending in Buddy.action with action
     * getBuddies gives Buddy.action?getBuddies.
     */
    protected void post(String baseUrl, String action, final EncodedParams params, final ResultCallback2 callback) {
        post(baseUrl+"?"+action, params, callback);

    }

    protected void syncPost(String baseUrl, String action, final EncodedParams params, final ResultCallback2 callback) {
        syncPost(baseUrl+"?"+action, params, callback);
    }
    /**
     * Passes 0 as callTimes where post passes 2. Whether the request actually blocks is decided in
     * the four-argument post by the calling thread.
     */
    protected void syncPost(String url, final EncodedParams params, final ResultCallback2 callback) {
        post(url, params, callback, 0);
    }
    protected void post(String url, final EncodedParams params, final ResultCallback2 callback) {
        post(url, params, callback, 2);
    }
    /**
     * The callback receives a Result on every path: the parsed reply on success, a reason code on
     * failure, or reason exception if building or sending the request throws. A null callback is
     * allowed and is simply skipped.
     */
    protected void post(final String url, final EncodedParams params, final ResultCallback2 callback, final int callTimes) {
        logger.d("post(url=%s, params->%s", url, (params == null ? "" : params.toString()));
        try {
            // Created before the request so the failure handler can fill it in; the success path
            // builds its own Result instead.
            final Result result = new Result();

            // A synchronous client is needed off the main thread
            AsyncHttpClient client;
            // The asynchronous client returns at once and delivers the handler later. A
            // SyncHttpClient runs both the request and the handler before post returns, so callers
            // on worker threads get their callback before the call completes.
            if (UiHelper.isMainThread()) {
                client = new AsyncHttpClient();
            } else {
                client = new SyncHttpClient();
            }
            client.setUserAgent("TeldeRel");
            // The timeout is 10000 ms. A timeout reaches onFailure as SocketTimeoutException and
            // is reported as error_server.
            client.setTimeout(10000);
            // The app-wide cookie store is shared, so session cookies persist across every API
            // instance and request.
            client.setCookieStore(app.getCookieStore());
            final String authToken = app.getAuthToken();
            // Logs only whether a token exists, masking its value.
            logger.d("set authToken: %s", authToken == null ? "null" : "****");
            client.addHeader("authToken", authToken);
            client.addHeader("sdkVersion", Integer.toString(Build.VERSION.SDK_INT));
            client.addHeader("appVersion", Integer.toString(app.getVersionCode()));
            client.addHeader("package", app.getPackageName());

            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (callback != null) {
                        Result r = null;
                        try {
                            // Decoded with the platform default charset.
                            String response = new String(responseBody);
                            logger.d("onSuccess(%s&%s) ==> %s", url, (params == null ? "" : params.toString()), response);
                            // Result.getInstance parses the body; any parse error falls into the
                            // catch below and becomes reason exception, with the message in extra.
                            r = Result.getInstance(response);
                            // A not_login reply marks LoginManager as logged out. The Result is
                            // still delivered afterwards, so the caller also sees reason
                            // not_login.
                            if(r.success == false && "not_login".equals(r.reason)) {
                                logger.d("login failed: %s", authToken == null ? "null" : "****");
                                LoginManager.getInstance().setLoggedIn(false);
                            }
                        } catch (Exception e) {
                            r = new Result(false, "exception");
                            r.extra = e.getMessage();
                        }
                        callback.onResult(r);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // responseBody is null when no HTTP body arrived, so errorContents may be
                    // null.
                    String errorContents = responseBody == null ? null : new String(responseBody);
                    logger.e("onFailure(%s) -> %s, ErrorContents: %s", url, error.toString(), errorContents);
                    // Classifies the failure by the exception's string form. No response resets
                    // the app's base URL, an unknown host maps to error_network, a socket timeout
                    // to error_server, and anything else to error_unknown.
                    if(error.toString().contains("NoHttpResponseException")) {
                        app.setBaseUrl("https://app.example/service/");
                    } else if (error.toString().contains("UnknownHostException")) {
                        result.reason = "error_network";
                    } else if (error.toString().contains("SocketTimeoutException")) {
                        result.reason = "error_server";
                    } else {
                        result.reason = "error_unknown";
                    }
                    result.success = false;
                    // intExtra carries the HTTP status code. extra carries the error body, or the
                    // exception text when the body is null or empty.
                    result.intExtra = statusCode;
                    result.extra = StringUtil.isEmpty(errorContents) ? error.toString() : errorContents;
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });

        } catch (Exception e) {
            // Reached when creating, configuring or sending the request throws; the callback then
            // gets reason exception.
            logger.e("post(%s) - exception: %s", url, e.toString());
            if (callback != null) {
                Result r = new Result(false);
                r.reason = "exception";
                callback.onResult(r);
            }
        }
    }

    /**
     * Always uses SyncHttpClient, so the handler has filled result before it is returned and the
     * calling thread blocks until then. On success, extra holds the body and success is true. On
     * failure, extra holds the error body (possibly null) and intExtra the status, and success is
     * not set on this path.
     */
    protected Result get(final String url) {
        logger.d("get(url=%s", url);
        final Result result = new Result();
        try {
            SyncHttpClient client = new SyncHttpClient();
            // Only the Accept header and the timeout are set here; unlike post, no auth token,
            // cookies, user agent or device headers are sent.
            client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            client.setTimeout(10000);

            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    logger.d("onSuccess(%s ==> %s", url, response);
                    result.setExtra(response);
                    result.success = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String errorContents = responseBody == null ? null : new String(responseBody);
                    logger.e("onFailure() -> %s, ErrorContents: %s", error.toString(), errorContents);
                    result.setExtra(errorContents);
                    result.setIntExtra(statusCode);
                }
            });

        } catch (Exception e) {
            logger.e("get(%s) - exception: %s", url, e.toString());
            result.reason = "exception";
            result.setExtra(e.getMessage());
        }
        return result;
    }

    /**
     * Null or empty contents give null instead of ciphertext.
     */
    protected String encrypt(String contents) {
        return StringUtil.isEmpty(contents) ? null : new DesCipher().encrypt(contents);
    }

    /**
     * Only null short-circuits; an empty string still goes to DesCipher. FunApi calls this when a
     * detail result is marked with session encryption.
     */
    protected String decryptSessionBaseDes(String contents) {
        return contents == null ? null : new DesCipher().decryptSessionBaseDes(contents);
    }
    class EncodedParams extends RequestParams {
        private final String encoding = "UTF-8";
        public EncodedParams(){
            super();
        }
        public EncodedParams(String key, String value) {
            super(key, value);
        }
        public EncodedParams(String key, int value) {
            super(key, Integer.toString(value));
        }
        /**
         * Each value given to add is URL-encoded as UTF-8 before it is stored; for example, "a
         * b&c" is stored as "a+b%26c". A null value stays null.
         */
        @Override
        public void add(String key, String value){
            try {
                super.add(key, value == null ? null : URLEncoder.encode(value, encoding));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this path is not expected; if it is
                // reached, the pair is not added.
                e.printStackTrace();
            }
        }
        /**
         * The int and long overloads convert the number to a decimal string and pass it through
         * the encoding add above.
         */
        public void add(String key, int value) {
            add(key, Integer.toString(value));
        }
        public void add(String key, long value) {
            add(key, Long.toString(value));
        }
    }
}
