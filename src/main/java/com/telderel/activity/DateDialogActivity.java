/*
 * Shows a date picker on a transparent activity and returns the chosen date to the caller. The
 * caller may pass "year", "month" and "day" extras as the initial date, and today's value is used
 * for each one that is missing. Picking a date finishes with RESULT_OK and year, 1-based month and
 * day extras, while cancelling finishes with RESULT_CANCELED. A DialogWaiter on a background
 * thread polls the picker and then attaches the cancel listener to its dialog.
 */
package com.telderel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.common.helpers.UiHelper;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.telderel.global.ActionBarBaseActivity;

import java.util.Calendar;

// 투명 배경 Activity. 투명 배경에서 DatePicker 를 보여줌.
public class DateDialogActivity extends ActionBarBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.setTransparentDialog(this, 0, 0);
        showDatePicker();
    }

    private void showDatePicker() {
        // Default result, covering every exit other than picking a date.
        setResult(RESULT_CANCELED);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                Intent data = new Intent();
                data.putExtra("year", year);
                // Picker months run 0 to 11 and the result is shifted to 1 to 12, e.g. March comes
                // back as 3. The incoming "month" extra goes to the picker unshifted, so it is
                // read as 0-based.
                data.putExtra("month", monthOfYear + 1);
                data.putExtra("day", dayOfMonth);
                setResult(RESULT_OK, data);
                finish();
            }
        };
        final Calendar calendar = Calendar.getInstance();
        int year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
        // Years at or before 1902, which includes a 0 or negative extra, are replaced by the
        // current year minus 20.
        if (year <= 1902) {
            year = calendar.get(Calendar.YEAR) - 20;
        }
        final DatePickerDialog picker = DatePickerDialog.newInstance(listener, year,
                                                                     getIntent().getIntExtra("month",
                                                                                             calendar.get(Calendar.MONTH)),
                                                                     getIntent().getIntExtra("day",
                                                                                             calendar.get(Calendar.DAY_OF_MONTH)),
                                                                     false);
        // The range starts 100 years before the starting year, but never below the picker's own
        // minimum year. It ends at the current year, so no future year can be chosen.
        if (year - 100 < picker.getMinYear()) {
            year = picker.getMinYear();
        } else {
            year -= 100;
        }
        picker.setYearRange(year, calendar.get(Calendar.YEAR));
        picker.show(getSupportFragmentManager(), "datepicker");
        // getDialog() is checked for null because the fragment's dialog may not exist yet when
        // this runs.
        DialogVisibleListener visibleListener = new DialogVisibleListener() {
            @Override
            public void onDialogVisible() {
                if (picker.getDialog() != null) {
                    picker.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
        };
        // Polling runs on a plain thread, so onDialogVisible, and the setOnCancelListener call
        // inside it, run off the main thread.
        new Thread(new DialogWaiter(picker, visibleListener)).start();
    }

    class DialogWaiter implements Runnable {
        private DatePickerDialog dialog;
        private DialogVisibleListener listener;

        public DialogWaiter(DatePickerDialog dialog, DialogVisibleListener listener) {
            this.dialog = dialog;
            this.listener = listener;
        }

        @Override
        public void run() {
            boolean wait = true;
            while (wait) {
                // Checks every 200 ms. The loop also ends when the picker or its dialog is null,
                // so the listener can run with no dialog, which onDialogVisible guards against.
                SystemClock.sleep(200);
                // keep waiting only while the dialog exists but is not yet visible
                wait = dialog != null && dialog.getDialog() != null && !dialog.isVisible();
            }
            if (listener != null) {
                listener.onDialogVisible();
            }
        }
    }

    interface DialogVisibleListener {
        void onDialogVisible();
    }
}
