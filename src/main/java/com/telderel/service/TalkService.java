/*
 * Service that reschedules itself through a repeating wake-up alarm to poll for talks. Each run
 * re-registers the alarm at the stored "talk.check_interval" (default 30 s), unless the dev
 * setting turns polling off. Before login it then forces a 10-minute interval; after login it
 * starts TalkCheckThread with itself as the NewTalkCallback. When that thread reports a new talk,
 * onEnd also switches the alarm to 10 minutes. Each registration stores its interval, so later
 * runs reuse it.
 */
package com.telderel.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.telderel.background.TalkCheckThread;
import com.telderel.domain.MemberInfo;
import com.telderel.callback.NewTalkCallback;
import com.telderel.global.Application;

public class TalkService extends IntentService implements NewTalkCallback {
    private Application application;

    public TalkService() {
        super("TalkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = Application.getInstance();
        application.logger.d("TalkService.onCreate()");
    }

    @Override
    public void onDestroy() {
        application.logger.d("TalkService.onDestroy()");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        application.logger.d("TalkService.onHandleIntent(intent)");
        // Any exception from scheduling is discarded, leaving whatever alarm state was reached
        // before it.
        try {
            scheduleTalkChecker();
            scheduleByLoginType();
        } catch (Exception e) {}
    }

    private void scheduleTalkChecker() {
        SharedPreferences preferences = getSharedPreferences(getPackageName() + ".dev_settings", Context.MODE_PRIVATE);
        // The dev setting defaults to "1" (polling on); any other value only cancels the alarm.
        if (!"1".equals(preferences.getString("dev_talk_service", "1"))) {
            registerTalkCheckerAlarm(false, 0);
        } else {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            int interval = preferences.getInt("talk.check_interval", 30 * 1000);
            // Cancelling first and then registering restarts the schedule, so the next trigger is
            // one interval from now.
            registerTalkCheckerAlarm(false, 0);
            registerTalkCheckerAlarm(true, interval);

            application.logger.d("setAlarm() -> interval: %d", interval);
        }
    }

    private void scheduleByLoginType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A login type still at UNKNOWN takes the pre-login branch. If the stored interval is, for
        // example, the 30000 ms default, it differs from 600000 ms and the alarm is re-registered
        // at 10 minutes.
        if (preferences.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue()) == MemberInfo.AuthType.UNKNOWN.getValue()) {
            // 로그인 이전: 10분 간격으로 조회
            if (preferences.getInt("talk.check_interval", 30 * 1000) != 10 * 60 * 1000) {
                registerTalkCheckerAlarm(false, 0);
                registerTalkCheckerAlarm(true, 10 * 60 * 1000);
            }
        } else {
            // 로그인 이후
            new TalkCheckThread(this).start();
        }
    }

    /**
     * The cancel and register paths build the same intent with request code 0, so cancel matches
     * the alarm set earlier. Only registering saves the interval; cancelling leaves the stored
     * value unchanged.
     */
    public void registerTalkCheckerAlarm(boolean register, int interval) {
        Application application = (Application) getApplication();
        Context context = getApplicationContext();

        application.logger.d("registerTalkCheckerAlarm(register=%s, interval=%d)",
                new Object[]{Boolean.toString(register), interval});

        Intent intent = new Intent(this, TalkService.class);
        PendingIntent sender = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (register) {
            // Elapsed-realtime wake-up alarm, first firing one interval from now and then every
            // interval.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, sender);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("talk.check_interval", interval).apply();
        } else {
            alarmManager.cancel(sender);
        }
    }

    @Override
    public void onEnd(boolean newTalk) {
        if (newTalk) {
            Application application = (Application) getApplication();
            int interval = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("talk.check_interval", 30 * 1000);
            if (interval != 10 * 60 * 1000) {
                application.logger.d("reregister TalkCheckerAlarm");
                registerTalkCheckerAlarm(false, 0);
                registerTalkCheckerAlarm(true, 10 * 60 * 1000);
            }
        }
    }
}
