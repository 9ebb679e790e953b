/*
 * Shows a dialog with a checkbox and two 24-hour time pickers for a start and end time. It loads
 * their values from the default shared preferences when the view is built and writes them back
 * when the positive button is pressed. onCreateDialogView must run before onClick or
 * validateTimes, because it creates the prefs handle, the pickers and the checkbox they read.
 * Every picker change calls validateTimes, which shows a reused toast while the start is not
 * before the end. The same check blocks saving while the checkbox is ticked.
 */
package com.telderel.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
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

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {
	/**
	 * Set in onCreateDialogView, so it stays null until the dialog view has been built once.
	 */
	private SharedPreferences prefs;
	private TimePicker startPicker;
	private TimePicker endPicker;
	private CheckBox enabledCheckBox;
	private Context context;
	/**
	 * Created by the first failed validation and then reused, so repeated failures re-show one
	 * toast instead of making new ones.
	 */
	private Toast toast;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPersistent();
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPersistent();
	}

	private void initPersistent() {
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		// Read again each time the dialog opens, so the pickers show the last saved values;
		// missing keys fall back to 00:00.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// One params object is shared by both labels, giving each a 10-pixel gap before its
		// picker.
		widgetParams.rightMargin = 10;
		// 开始
		TextView labelBegin = new TextView(getContext());
		labelBegin.setText(R.string.begin);
		labelBegin.setLayoutParams(widgetParams);
		startPicker = new TimePicker(getContext());
		startPicker.setIs24HourView(true);
		startPicker.setCurrentHour(prefs.getInt("time_time_start_hour", 0));
		startPicker.setCurrentMinute(prefs.getInt("time_time_start_min", 0));
		// The listener is attached after the saved values are set, so loading them does not
		// trigger a validation toast.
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
		endPicker = new TimePicker(getContext());
		endPicker.setIs24HourView(true);
		endPicker.setCurrentHour(prefs.getInt("time_time_end_hour", 0));
		endPicker.setCurrentMinute(prefs.getInt("time_time_end_min", 0));
		endPicker.setOnTimeChangedListener(this);

		LinearLayout layoutEnd = new LinearLayout(getContext());
		layoutEnd.setOrientation(LinearLayout.HORIZONTAL);
		layoutEnd.setGravity(Gravity.CENTER);
		layoutEnd.addView(labelEnd);
		layoutEnd.addView(endPicker);

		// 复选框
		enabledCheckBox = new CheckBox(getContext());
		enabledCheckBox.setText(R.string.use_time);
		enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				startPicker.setEnabled(enabledCheckBox.isChecked());
				endPicker.setEnabled(enabledCheckBox.isChecked());
			}
		});
		// A missing key defaults to enabled. A stored false matches the checkbox's unticked
		// starting state, so no change event fires; the next two lines therefore set the pickers'
		// enabled state directly.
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
		// Negative or dismiss buttons leave the preferences untouched.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// While unticked, the times are saved without any order check, so even an inverted
			// pair is kept. While ticked, an invalid range writes nothing at all, not even the
			// checkbox state.
			if (!enabledCheckBox.isChecked() || validateTimes()) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("time_time_enabled", enabledCheckBox.isChecked());
				ed.putInt("time_time_start_hour", startPicker.getCurrentHour());
				ed.putInt("time_time_start_min", startPicker.getCurrentMinute());
				ed.putInt("time_time_end_hour", endPicker.getCurrentHour());
				ed.putInt("time_time_end_min", endPicker.getCurrentMinute());
				ed.apply();
			}
		}
	}

	private boolean validateTimes() {
		boolean result = false;
		// Packs hour and minute into HHMM digits, so integer order matches clock order within one
		// day: 9:05 becomes "0905", which parses to 905, and 17:30 becomes 1730.
		int beginTime = Integer.parseInt(String.format("%02d%02d", startPicker.getCurrentHour(), startPicker.getCurrentMinute()));
		int endTime = Integer.parseInt(String.format("%02d%02d", endPicker.getCurrentHour(), endPicker.getCurrentMinute()));
		// Equal times count as invalid, and so does a range crossing midnight: 22:00 to 06:00
		// gives 2200 >= 600.
		if (beginTime >= endTime) {
			if (toast == null) {
				toast = UiHelper.showToast(getContext(), R.string.begin_must_be_less_than_end, Toast.LENGTH_LONG);
			} else {
				toast.show();
			}
		} else {
			// Hides a warning that is still visible once the range becomes valid.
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
