/*
 * Developer settings screen built from R.xml.pref_dev and stored in a private preferences file
 * named after the package plus ".dev_settings". The activity only hosts SettingsFragment. The
 * fragment's initialize binds that file, loads the XML and attaches click handlers that fetch or
 * clear development server URLs, clear app data, log the signing key hash and request admin mode.
 * While the fragment is resumed it listens for changes: a log level choice runs setprop through su
 * and then resets the stored value to "-1", and any change of dev_talk_service starts TalkService.
 */
package com.telderel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Toast;

import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.api.AdminApi;
import com.telderel.api.CommonApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Data;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.global.Application;
import com.telderel.service.TalkService;

import java.security.MessageDigest;

public class DevSettingsActivity extends ActionBarBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content root is replaced with the fragment, and the activity sets no layout of its
        // own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        if (getSupportActionBar() != null) {
            // Shows the up arrow without the app icon. The arrow arrives in onOptionsItemSelected
            // as android.R.id.home.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Paired with the start animations in onCreate, so that the closing transition replaces
        // the default one.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as consumed, not only home.
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * These four fields are set only in initialize, which runs from onCreatePreferences before
         * onResume registers the change listener that reads them.
         */
        private Application app;
        private Context    context;
        private AppLogger  logger;
        /**
         * Opened on the same file name that initialize gives the preference manager, so direct
         * edits and the XML preferences share one storage.
         */
        private SharedPreferences prefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            initialize();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Refreshes the talk service summary on each resume, since changes made while paused
            // are not heard.
            initSummary(getPreferenceScreen().findPreference("dev_talk_service"));
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            logger.d("onSharedPreferenceChanged(pref, key=%s)", key);
            // Keys other than the two handled here only produce the log line.
            if (key.equals("dev_log_level")) {
                try {
                    String[] log_levels = getResources().getStringArray(R.array.pref_log_level);
                    // An empty or missing value runs no command, but still falls through to the
                    // reset below.
                    if (!TextUtils.isEmpty(prefs.getString(key, null))) {
                        // The stored value is an index into pref_log_level. "-1" is the marker
                        // written at the end of this branch, so the change event caused by that
                        // reset returns here without running anything.
                        int index = Integer.parseInt(prefs.getString(key, "-1"));
                        if (index == -1) {
                            return;
                        }
                        // Execute command by "setprop"
                        String level = log_levels[index];
                        // The tag is fixed. For example, index 2 runs setprop for that tag with
                        // the third entry of pref_log_level.
                        String cmd = String.format("su -c setprop log.tag.%s %s", "TeldeRel", level);
                        logger.d("exec -> %s", cmd);
                        // A failing exec, a non-numeric value or an index outside the array goes
                        // to the catch below, which skips the reset to "-1".
                        final Process proc = Runtime.getRuntime().exec(cmd);
                        // Waits for the command on a thread of its own, so a root prompt does not
                        // block the main thread; the result is shown back on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    proc.waitFor();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // view result
                                        logger.d("result -> %d", proc.exitValue());
                                        // Exit code 0 means setprop succeeded. Any other code
                                        // shows the failure toast saying that root permission is
                                        // needed.
                                        if (proc.exitValue() == 0) {
                                            UiHelper.showToast(context, "로그 레벨 변경 완료", Toast.LENGTH_SHORT);
                                        } else {
                                            UiHelper.showToast(context, "로그 레벨 변경 실패 -> 루트 권한이 필요합니다.",
                                                               Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    // Resetting to "-1" lets the same level be picked again later, since storing
                    // an unchanged value fires no change event.
                    prefs.edit().putString(key, "-1").apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (key.equals("dev_talk_service")) {
                // startService is called on every change of this key, whatever the new value is.
                Context context = app.getApplicationContext();
                context.startService(new Intent(context, TalkService.class));
            }
            // Only this key has its summary refreshed, after the branches above have run.
            if ("dev_talk_service".equals(key)) {
                initSummary(getPreferenceScreen().findPreference(key));
            }
        }

        public void initialize() {
            app = Application.getInstance();
            context = app.getBaseContext();
            logger = app.logger;
            logger.d("DevSettingsActivity.SettingsFragment.initialize()");
            // Both the direct handle and the preference manager use this name.
            // setSharedPreferencesName comes before addPreferencesFromResource so that the XML
            // preferences read and write this file.
            prefs = context.getSharedPreferences(context.getPackageName() + ".dev_settings", Context.MODE_PRIVATE);
            String pref_file_name = context.getPackageName() + ".dev_settings";
            getPreferenceManager().setSharedPreferencesName(pref_file_name);
            addPreferencesFromResource(R.xml.pref_dev);

            getPreferenceScreen().findPreference("dev_server_get").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Asks the server for development server URLs. A null result.extra means none
                    // are set and only produces a toast.
                    new CommonApi().getDevServer(new ResultCallback2() {
                        @Override
                        public void onResult(Result result) {
                            String message;
                            if (result.success) {
                                if (result.extra == null) {
                                    message = context.getString(R.string.pref_dev_server_no_information);
                                } else {
                                    // Values 1, 2 and 3 are stored under the base, photo and
                                    // purchase URL keys in that order, and each key's summary is
                                    // updated to match.
                                    Data data = Data.getInstance(result.extra);
                                    prefs.edit().putString("dev_server_url", data.getStringValue1())
                                            .putString("dev_server_url_photo", data.getStringValue2())
                                            .putString("dev_server_url_purchase", data.getStringValue3())
                                            .apply();
                                    setPreferenceSummary("dev_server_url", data.getStringValue1());
                                    setPreferenceSummary("dev_server_url_photo", data.getStringValue2());
                                    setPreferenceSummary("dev_server_url_purchase", data.getStringValue3());
                                    // Only the base URL is pushed to Application here, while the
                                    // photo and purchase URLs go to preferences only.
                                    app.setBaseUrl(data.getStringValue1());
                                    // If the fragment is detached or has no activity, the callback
                                    // returns without a toast, after the URLs are already saved.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) {
                                        return;
                                    }
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    // {1}, {2} and {3} are filled with the base, photo and
                                    // purchase URLs in that order.
                                    message = getResources().getString(R.string.pref_dev_server_changed);
                                    message = message.replace("{1}", data.getStringValue1())
                                            .replace("{2}", data.getStringValue2())
                                            .replace("{3}", data.getStringValue3());
                                }
                            } else {
                                message = context.getString(R.string.pref_dev_server_failed_getting);
                                // {1} receives the server's failure reason.
                                message = message.replace("{1}", result.reason);
                            }
                            UiHelper.showToast(context, message, Toast.LENGTH_SHORT);
                        }
                    });
                    return true;
                }
            });

            getPreferenceScreen().findPreference("dev_server_delete").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    prefs.edit()
                            .remove("dev_server_url")
                            .remove("dev_server_url_photo")
                            .remove("dev_server_url_purchase")
                            .apply();
                    // These summaries become a single space, since setPreferenceSummary appends
                    // one.
                    setPreferenceSummary("dev_server_url", "");
                    setPreferenceSummary("dev_server_url_photo", "");
                    setPreferenceSummary("dev_server_url_purchase", "");
                    // Clears all three URLs in Application, unlike the fetch handler, which sets
                    // only the base URL.
                    app.setBaseUrl(null);
                    app.setUrlPhotoUploading(null);
                    app.setUrlPurchase(null);
                    UiHelper.showToast(context, R.string.pref_dev_server_deleted, Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getPreferenceScreen().findPreference("dev_etc_clear_app_data")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            app.clearApplicationUserData();
                            UiHelper.showToast(context, R.string.done, Toast.LENGTH_SHORT);
                            return true;
                        }
                    });

            getPreferenceScreen().findPreference("dev_etc_keygen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Each signing certificate of this package is hashed with the "SHA" digest
                        // and logged in Base64, with one toast per certificate.
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                                      PackageManager.GET_SIGNATURES);
                        for (Signature signature : info.signatures) {
                            MessageDigest md = MessageDigest.getInstance("SHA");
                            md.update(signature.toByteArray());
                            logger.d("KeyHash: %s", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                            UiHelper.showToast(context, R.string.dev_etc_keygen_generated, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // Any failure is only logged, and the click is still reported as handled.
                        logger.e(e.getMessage());
                    }
                    return true;
                }
            });

            getPreferenceScreen().findPreference("dev_etc_admin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ResultCallback2 callback = new ResultCallback2() {
                        @Override
                        public void onResult(Result result) {
                            if (result.success) {
                                // Admin mode is only switched on here, never off. The toast
                                // reports either outcome.
                                app.setAdminMode(true);
                            }
                            UiHelper.showToast(context, result.success ? R.string.dev_etc_admin_enabled : R.string.no_permission, Toast.LENGTH_SHORT);
                        }
                    };
                    new AdminApi().requestAdmin(callback);
                    return true;
                }
            });
        }

        private void setPreferenceSummary(String key, String text) {
            // A trailing space is always appended, so even an empty text gives a non-empty
            // summary.
            getPreferenceScreen().findPreference(key).setSummary(text + " ");
        }

        /**
         * Walks categories recursively, so every preference nested under one gets its summary. Any
         * other preference is updated directly.
         */
        private void initSummary(Preference preference) {
            logger.d("initSummary(key=%s)", preference.getKey());
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory) preference;
                for (int i = 0; i < cat.getPreferenceCount(); i++) {
                    initSummary(cat.getPreference(i));
                }
            } else {
                updateSummary(preference);
            }
        }

        private void updateSummary(Preference preference) {
            if (preference instanceof ListPreference) {
                // List preferences show the label of the selected entry and edit-text preferences
                // show their text. Any other type keeps its current summary.
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if (preference instanceof EditTextPreference) {
                preference.setSummary(((EditTextPreference) preference).getText());
            }
        }
    }
}
