/*
 * Wraps the Build fields and the telephony and input-method system services. The two telephony
 * reads catch SecurityException and return null when the permission is missing. The two
 * hideKeyboard overloads chain together: the Activity form finds a view in the window and hands it
 * to the View form, which asks the input method manager to hide the keyboard for that view's
 * window.
 */
package com.telderel.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Device facts (model, OS, phone number and id) and hiding the soft keyboard.
 */
public class DeviceInfo {

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Needs READ_PHONE_STATE; without it (or without a SIM) the answer is null.
     */
    @SuppressWarnings("MissingPermission")
    public String getPhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null, and a null manager gives a null answer instead of
            // a NullPointerException.
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Needs READ_PHONE_STATE; without it the answer is null.
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public String getDeviceId(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A deprecated call, hence the suppression. A missing permission surfaces as the
            // SecurityException caught below.
            return manager == null ? null : manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still belongs to the window and supplies a usable
        // window token.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 asks for no special hiding behaviour; the window token picks the window
            // whose keyboard is closed.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
