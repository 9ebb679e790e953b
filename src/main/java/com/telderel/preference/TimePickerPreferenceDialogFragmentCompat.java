/*
 * Shows the same start/end time dialog as a support-library preference dialog fragment.
 * newInstance stores the preference key in the arguments; onCreateDialogView builds the checkbox
 * and two 24-hour pickers from the default shared preferences; onClick writes them back on the
 * positive button. Every picker read and write branches on API level: getHour and setHour from
 * Android M, and getCurrentHour and setCurrentHour below it. onCreateDialogView must run before
 * onClick, validateTimes or onTimeChanged, because it sets the prefs, picker and checkbox fields
 * they use. All saving happens in onClick.
 */
package com.telderel.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.telderel.R;

public class TimePickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat implements TimePicker.OnTimeChangedListener {
	private SharedPreferences prefs;
	private TimePicker startPicker;
	private TimePicker endPicker;
	private CheckBox enabledCheckBox;
	/**
	 * Created by the first failed validation and kept, so later failures re-show the same toast.
	 */
	private Toast toast;

	/**
	 * The key goes under "key" in the arguments bundle, where the PreferenceDialogFragmentCompat
	 * base class looks up its preference. The time values themselves are saved under fixed keys,
	 * not under this one.
	 */
	public static TimePickerPreferenceDialogFragmentCompat newInstance(String key) {
		final TimePickerPreferenceDialogFragmentCompat fragment = new TimePickerPreferenceDialogFragmentCompat();
		final Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected View onCreateDialogView(Context context) {
		// Values missing from the default preferences load as 00:00, and the checkbox loads as
		// enabled.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		widgetParams.rightMargin = 10;
		// 开始
		TextView labelBegin = new TextView(getContext());
		labelBegin.setText(R.string.begin);
		labelBegin.setLayoutParams(widgetParams);
		startPicker = new TimePicker(getContext(), null, R.attr.spinnerStyle);
		startPicker.setIs24HourView(true);
		// setHour and setMinute exist only from API 23; older devices use the deprecated setters,
		// which take the same values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			startPicker.setHour(prefs.getInt("time_time_start_hour", 0));
			startPicker.setMinute(prefs.getInt("time_time_start_min", 0));
		} else {
			startPicker.setCurrentHour(prefs.getInt("time_time_start_hour", 0));
			startPicker.setCurrentMinute(prefs.getInt("time_time_start_min", 0));
		}
		// Attached after loading, so restoring the saved times raises no warning.
		startPicker.setOnTimeChangedListener(this);

		LinearLayout layoutBegin = new LinearLayout(getContext());
		layoutBegin.setOrientation(LinearLayout.HORIZONTAL);
		layoutBegin.setGravity(Gravity.CENTER);
		layoutBegin.addView(labelBegin);
		layoutBegin.addView(startPicker);

		// 结束
		TextView labelEnd = new TextView(getContext());
		labelEnd.setText(R.string.end);
		labelEnd.setLayoutParams(widgetParams);
		endPicker = new TimePicker(getContext(), null, R.attr.spinnerStyle);
		endPicker.setIs24HourView(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			endPicker.setHour(prefs.getInt("time_time_end_hour", 0));
			endPicker.setMinute(prefs.getInt("time_time_end_min", 0));
		} else {
			endPicker.setCurrentHour(prefs.getInt("time_time_end_hour", 0));
			endPicker.setCurrentMinute(prefs.getInt("time_time_end_min", 0));
		}
		endPicker.setOnTimeChangedListener(this);

		LinearLayout layoutEnd = new LinearLayout(getContext());
		layoutEnd.setOrientation(LinearLayout.HORIZONTAL);
		layoutEnd.setGravity(Gravity.CENTER);
		layoutEnd.addView(labelEnd);
		layoutEnd.addView(endPicker);

		// 复选框
		enabledCheckBox = new CheckBox(getContext());
		enabledCheckBox.setText(R.string.use_time);
		LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Puts 20 pixels of space above the checkbox, the first child of the vertical layout.
		checkboxParams.topMargin = 20;
		enabledCheckBox.setLayoutParams(checkboxParams);
		enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				startPicker.setEnabled(enabledCheckBox.isChecked());
				endPicker.setEnabled(enabledCheckBox.isChecked());
			}
		});
		// A stored false equals the checkbox's unticked start, so no change event fires; the
		// explicit setEnabled calls below cover that case.
		enabledCheckBox.setChecked(prefs.getBoolean("time_time_enabled", true)); // 默认启用
		startPicker.setEnabled(enabledCheckBox.isChecked());
		endPicker.setEnabled(enabledCheckBox.isChecked());

		LinearLayout timeLayout = new LinearLayout(getContext());
		timeLayout.setOrientation(LinearLayout.VERTICAL);
		timeLayout.addView(enabledCheckBox);
		timeLayout.addView(layoutBegin);
		timeLayout.addView(layoutEnd);

		return timeLayout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Unticked, the values save regardless of order. Ticked with the start not before the
			// end, nothing is written, and the dialog still closes with the old values kept.
			if (!enabledCheckBox.isChecked() || validateTimes()) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("time_time_enabled", enabledCheckBox.isChecked());
				// Reads branch on API level the same way the setters do, so each device uses the
				// getters it has.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ed.putInt("time_time_start_hour", startPicker.getHour());
					ed.putInt("time_time_start_min", startPicker.getMinute());
					ed.putInt("time_time_end_hour", endPicker.getHour());
					ed.putInt("time_time_end_min", endPicker.getMinute());
				} else {
					ed.putInt("time_time_start_hour", startPicker.getCurrentHour());
					ed.putInt("time_time_start_min", startPicker.getCurrentMinute());
					ed.putInt("time_time_end_hour", endPicker.getCurrentHour());
					ed.putInt("time_time_end_min", endPicker.getCurrentMinute());
				}
				ed.apply();
			}
		}
	}

	/**
	 * Required by the base class; left empty because saving already happened in onClick on the
	 * positive button.
	 */
	@Override
	public void onDialogClosed(boolean positiveResult) {

	}

	private boolean validateTimes() {
		boolean result = false;
		int beginTime, endTime;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// HHMM packing makes a later time on the same day always the larger number: 0:00 gives
			// 0 and 23:59 gives 2359.
			beginTime = Integer.parseInt(String.format("%02d%02d", startPicker.getHour(), startPicker.getMinute()));
			endTime = Integer.parseInt(String.format("%02d%02d", endPicker.getHour(), endPicker.getMinute()));
		} else {
			beginTime = Integer.parseInt(String.format("%02d%02d", startPicker.getCurrentHour(), startPicker.getCurrentMinute()));
			endTime = Integer.parseInt(String.format("%02d%02d", endPicker.getCurrentHour(), endPicker.getCurrentMinute()));
		}
		// Equal times fail, and so do ranges past midnight: 22:00 to 06:00 compares 2200 against
		// 600.
		if (beginTime >= endTime) {
			// The first failure goes through UiHelper.showToast and keeps the Toast it returns;
			// later failures show that one again.
			if (toast == null) {
				toast = UiHelper.showToast(getContext(), R.string.begin_must_be_less_than_end, Toast.LENGTH_LONG);
			} else {
				toast.show();
			}
		} else {
			// A valid range cancels any warning still on screen.
			if (toast != null) {
				toast.cancel();
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
		validateTimes();
	}
}
