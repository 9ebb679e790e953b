/*
 * Shows a web page in a WebView titled from the intent. Content comes from the first source
 * present: inline HTML in "text", an absolute "url", or "uri" resolved against the app's base URL
 * with optional token and memberId query parameters. Progress callbacks drive the modal loading
 * dialog, and load errors show a toast. market: links are handed to an external app and this
 * screen closes.
 */
package com.telderel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class WebviewActivity extends ActionBarBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadPage();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * uri always gets a trailing ? and each parameter a leading &. For example, uri "terms" with
     * memberId 7 and no token becomes "terms?&memberId=7" and loads from baseUrl +
     * "/terms?&memberId=7".
     */
    private void loadPage() {
        showModalProgress(true, R.string.loading);
        final String title = getIntent().getStringExtra("title");
        final String url = getIntent().getStringExtra("url");
        String uri = getIntent().getStringExtra("uri") + "?";
        String text = getIntent().getStringExtra("text");
        String token = getIntent().getStringExtra("token");
        if (token != null) uri += "&token=" + token;
        int memberId = getIntent().getIntExtra("memberId", -1);
        if (memberId != -1) uri += "&memberId=" + Integer.toString(memberId);
        final boolean cache = getIntent().getBooleanExtra("cache", false);

        getSupportActionBar().setTitle(title);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Unless cache is requested, the cache, history and form data are wiped and a blank page
        // is loaded before the real one.
        if (!cache) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.loadUrl("about:blank");
        }
        logger.d("url: %s", url);
        // keep the token out of the log
        logger.d("uri: %s", token != null && !token.isEmpty() ? uri.replace(token, "****") : uri);
        // These headers go only with the url and uri loads; inline text is loaded with localhost
        // as its base and no headers.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("sdkVersion", Integer.toString(Build.VERSION.SDK_INT));
        extraHeaders.put("appVersion", Integer.toString(app.getVersionCode()));
        extraHeaders.put("package", app.getPackageName());
        if (text != null) webView.loadDataWithBaseURL("http://localhost/", text, "text/html", "utf-8", null);
        else if (url != null) webView.loadUrl(url, extraHeaders);
        else webView.loadUrl(String.format("%s/%s", app.getBaseUrl(), uri), extraHeaders);
        // Each progress update reasserts the dialog, and it is dismissed only at 100, so a page
        // that never reports 100 keeps the dialog showing.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                showModalProgress(true, R.string.loading);
                if (progress == 100) showModalProgress(false);
            }
         });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                UiHelper.showToast(activityContext, activityContext.getString(R.string.webview_loading_error) + " -> " + description, Toast.LENGTH_SHORT).show();
            }
            // market: links open outside the WebView and close this screen. Any other URL falls
            // back to the default handling, which returns false, so the WebView loads it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;
                if (url.startsWith("market:")) {
                    openExternalUrl(url);
                    finish();
                } else result = super.shouldOverrideUrlLoading(view, url);
                return result;
            }
        });

    }

    /**
     * Launches whatever app handles ACTION_VIEW for the URI; if no app can handle it,
     * startActivity throws.
     */
    private void openExternalUrl(String externalUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(externalUrl));
        startActivity(intent);
    }
}
