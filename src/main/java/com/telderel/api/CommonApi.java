/*
 * Talks to Common.action. It fetches notice lists parsed into NoticeInfo objects, a guide list
 * tagged with the installed app version, and a developer-server query, and it builds the URL for
 * viewing a single notice. Failed notice-list requests record a LastError and pass null to the
 * listener. get is widened to public so callers can run a blocking fetch of any URL.
 */
package com.telderel.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.listener.NoticeListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.NoticeInfo;
import com.telderel.domain.Result;

import java.lang.reflect.Type;
import java.util.List;

public class CommonApi extends BaseApi {

    private LastError lastError = null;

    @Override
    protected String getBaseUrl() {
        return app.getBaseUrl() + "Common.action";
    }

    public void getDevServer(final ResultCallback2 callback) {
        super.post(getBaseUrl(), "getDevServer", null, callback);
    }

    public String getNoticeUrl(int noticeId) {
        // Only builds a string; no request is sent. For example, noticeId 7 gives the endpoint
        // followed by ?getNotice=&noticeId=7.
        return getBaseUrl() + "?getNotice=&noticeId=" + Integer.toString(noticeId);
    }

    public void getNoticeList(String lang, int page, final NoticeListCallback listener) {
        EncodedParams params = new EncodedParams();
        params.add("lang", lang);
        params.add("page", page);
        super.post(getBaseUrl(), "getNoticeList", params, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                // A null Result reaches neither branch, so the listener is not called.
                if(result != null && result.success) {
                    Gson gson = new GsonBuilder()
                            .serializeNulls()
                            .create();
                    // TypeToken keeps the List<NoticeInfo> element type so Gson creates NoticeInfo
                    // objects.
                    Type listType = new TypeToken<List<NoticeInfo>>() {}.getType();
                    List<NoticeInfo> notices = gson.fromJson(result.extra, listType);
                    if(listener != null) {
                        listener.onGetNoticeList(notices);
                    }
                }
                else if(result != null) {
                    app.logger.d("reason: ", result.reason);
                    // server_error gives kind 1 and invalid_parameter gives 2; every other reason
                    // gives 0.
                    if ("server_error".equals(result.reason)) {
                        setLastError(1, result.extra);
                    } else if ("invalid_parameter".equals(result.reason)) {
                        setLastError(2, result.extra);
                    } else {
                        setLastError(0, result.extra);
                    }
                    if (listener != null) {
                        listener.onGetNoticeList(null);
                    }
                }
            }
        });
    }

    public void getGuideList(String lang, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        params.add("lang", lang);
        try {
            // Reads this app's own package info to send its versionCode with the request.
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_META_DATA);
            params.add("version", pInfo.versionCode);
        } catch (Exception e) { }
        super.post(getBaseUrl(), "getGuideList", params, callback);
    }

    @Override
    public Result get(String url) {
        return super.get(url);
    }

    public void setLastError(int kind, String message) {
        lastError = new LastError(kind, message);
    }
}
