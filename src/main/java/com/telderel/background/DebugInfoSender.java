/*
 * Uploads a snapshot of one SharedPreferences file as a single Parse object, off the main thread.
 * prefType picks the source: "preference" sends the default preferences as class "Preference",
 * "gcm" sends the "com.google.android.gcm" file as class "GCM", and any other value returns
 * without sending. Each entry is stored as its string form.
 */
package com.telderel.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.parse.ParseObject;
import com.telderel.global.Application;
import com.telderel.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

public class DebugInfoSender extends Thread {
    private Context context;
    private AppLogger logger = Application.getInstance().logger;
    private String prefType;



    public DebugInfoSender(Context context, String prefType) {
        this.context = context;
        this.prefType = prefType;
    }

    @Override
    public void run() {
        ParseObject parseObject = null;
        SharedPreferences prefs = null;

        if ("preference".equals(prefType)) {
            parseObject = new ParseObject("Preference");
            prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getBaseContext());
        } else if ("gcm".equals(prefType)) {
            parseObject = new ParseObject("GCM");
            prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        }

        if (parseObject == null || prefs == null)
            return;

        try {
            Map<String, ?> map = prefs.getAll();
            if (map == null)
                return;

            Iterator<?> it = map.entrySet().iterator();
            while(it.hasNext()) {
                @SuppressWarnings("unchecked")
                java.util.Map.Entry<String, Object> me = (java.util.Map.Entry<String, Object>) it.next();
                // Dots in keys become underscores before use as field names, e.g. "a.b" becomes
                // "a_b"; keys left empty are skipped.
                String key = me.getKey().replace(".", "_");
                if (StringUtil.isEmpty(key))
                    continue;

                parseObject.put(key, me.getValue().toString());
            }

            // save() blocks until the upload finishes; any exception from reading, converting or
            // saving ends the run with only a log line.
            parseObject.save();
            logger.d("디버깅 정보 전송 완료");
        } catch (Exception e) {
            logger.e(e.getMessage());
        }

    }
}
