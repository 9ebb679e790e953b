/*
 * Checks whether Google Play services are available on the device and, when they are not but the
 * user can fix the problem, shows the library's resolution dialog.
 */
package com.telderel.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {

    /**
     * PlayService 사용 여부 확인
     *
     * @param context 컨텍스트
     * @return 사용 가능 여부
     */
    public static boolean isAvailablePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * PlayService 에서 에러가 발생한 경우 처리
     *
     * @param activity 액티비티
     */
    public static void showErrorWithPlayServices(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        // Nothing is shown when services are available or when the user cannot resolve the error.
        if ((resultCode != ConnectionResult.SUCCESS)
                && googleApiAvailability.isUserResolvableError(resultCode)) {
            // 9000 is passed as the dialog's request code for the resolution result.
            Dialog dialog = googleApiAvailability.getErrorDialog(activity, resultCode, 9000);

            dialog.show();
        }
    }
}
