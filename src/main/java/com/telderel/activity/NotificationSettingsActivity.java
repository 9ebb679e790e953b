/*
 * Reuses the general settings screen, its fragment and its transitions, changing only which
 * preference resource is shown.
 */
package com.telderel.activity;

import com.telderel.R;

/**
 * Notification settings (R.xml.pref_notification, default preferences): on/off, sound mode,
 * ringtone and the quiet time that NotificationHelper and TimePickerPreference use.
 */
public class NotificationSettingsActivity extends GeneralSettingsActivity {
    @Override
    protected int preferencesResource() {
        return R.xml.pref_notification;
    }
}
