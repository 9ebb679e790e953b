/*
 * Requests the guide file list for the device locale and starts a download for each entry. run
 * sends the request with this object as callback, so the reply arrives in onResult, where extra is
 * parsed as a JSON array of strings and each non-empty name gets its own ImageDownloader thread.
 */
package com.telderel.background;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.api.CommonApi;
import com.telderel.api.ImageDownloader;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.util.StringUtil;

import java.lang.reflect.Type;
import java.util.List;

public class GuideListLoader implements ResultCallback2, Runnable {

    private Context context;


    public GuideListLoader(Context context) {
        this.context = context;
    }


    @Override
    public void run() {
        requestGuideList();
    }


    private void requestGuideList() {
        // Locale.toString yields forms such as "ko_KR" or "en", and that string is sent as the
        // language.
        String language = context.getResources().getConfiguration().locale.toString();

        CommonApi api = new CommonApi();
        api.getGuideList(language, this);

        return;
    }


    @Override
    public void onResult(Result result) {
        if (result == null || !result.success)
            return;

        Gson gson = new GsonBuilder().serializeNulls().create();
        Type foundListType = new TypeToken<List<String>>(){}.getType();
        List<String> guideFiles = gson.fromJson(result.extra, foundListType);
        for (String guideFile : guideFiles) {
            if (StringUtil.isEmpty(guideFile))
                continue;

            new Thread(new ImageDownloader(context, guideFile, null)).start();
        }
    }
}
