/*
 * Shows the settings menu from a string-array resource and routes taps by position. The first
 * three rows open other settings screens, and the fourth runs an app-permission audit through
 * Dexter. The audit checks a fixed list of permissions. It either toasts that all are granted or
 * lists the denied ones in a dialog whose OK button opens this app's system details page. The list
 * view also has a touch listener that counts rightward swipes and opens the developer settings
 * screen once enough have been made. The app version is shown beneath the menu.
 */
package com.telderel.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsListActivity extends ActionBarBaseActivity implements View.OnTouchListener {
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to detect a swipe.
     */
    private float touchStartX;
    /**
     * Counts qualifying right swipes up to 4 and is never reset, so from the fifth swipe on every
     * qualifying swipe opens the developer screen.
     */
    private int devSwipeCount;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.settings_list_activity);
        this.setupViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    private void setupViews() {
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, getResources().getStringArray(R.array.settings_menu));
        // Item taps are dispatched by name to onItemClicked, while the touch listener on the list
        // view itself watches for the developer swipe.
        query.id(R.id.lvItem).adapter(menuAdapter).itemClicked(this, "onItemClicked").getView().setOnTouchListener(this);
        query.id(R.id.tvVersion).text(app.getVersion());
    }

    public void onItemClicked(final AdapterView<?> parent, final View view, final int position, final long id) {
        this.logger.d("onItemClicked--(position=%d)", position);
        // Positions follow the order of the settings_menu array; any other position does nothing.
        if (position == 0) // 세팅 메뉴
            startActivity(new Intent(this.activityContext, GeneralSettingsActivity.class));
        else if (position == 1) // 알림 설정
            startActivity(new Intent(this.activityContext, NotificationSettingsActivity.class));
        else if (position == 2) // 계정관리
            startActivity(new Intent(this.activityContext, AccountActivity.class));
        else if (position == 3) // 엡물 권한
            checkAppPermissions();
    }

    private void checkAppPermissions() {
        // Dexter calls this once with the outcome of the whole permission batch.
        MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.isAnyPermissionPermanentlyDenied() || !report.areAllPermissionsGranted()) {
                    // The dialog message is built as markup, with <br> tags separating the header
                    // and one line per denied permission.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(R.string.permission_some_denied));
                    stringBuilder.append("<br>");
                    for (PermissionDeniedResponse deniedResponse : report.getDeniedPermissionResponses()) {
                        // A denied permission whose system label cannot be resolved is skipped
                        // entirely. Read and write storage share one explanation string, as do
                        // fine and coarse location.
                        String permissionLabel = getPermissionLabel(deniedResponse.getPermissionName());
                        if (!StringUtil.isEmpty(permissionLabel)) {
                            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(deniedResponse.getPermissionName()) ||
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(deniedResponse.getPermissionName())) {
                                stringBuilder.append(String.format("<br>%s - %s", permissionLabel, getString(R.string.permission_read_external_storage)));
                            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(deniedResponse.getPermissionName()) ||
                                    Manifest.permission.ACCESS_COARSE_LOCATION.equals(deniedResponse.getPermissionName())) {
                                stringBuilder.append(String.format("<br>%s - %s", permissionLabel, getString(R.string.permission_write_access_fine_location)));
                            } else if (Manifest.permission.GET_ACCOUNTS.equals(deniedResponse.getPermissionName())) {
                                stringBuilder.append(String.format("<br>%s - %s", permissionLabel, getString(R.string.permission_account)));
                            } else if (Manifest.permission.READ_PHONE_STATE.equals(deniedResponse.getPermissionName())) {
                                stringBuilder.append(String.format("<br>%s - %s", permissionLabel, getString(R.string.permission_read_phone_state)));
                            }
                        }
                    }

                    // OK opens the system App info page for this package in a new task that stays
                    // out of history and recents, where the user can grant permissions by hand.
                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activityContext.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    };
                    // Passes android.R.string.ok as the positive label, -1 for the negative one,
                    // and EMPTY_LISTENER as the negative handler.
                    UiHelper.showAlertDialog(activityContext, getString(R.string.permission_settings),
                            stringBuilder.toString(),
                            positiveListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, -1);
                } else {
                    toast(R.string.permission_all_granted, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Goes straight on to the system prompt without showing any explanation first.
                token.continuePermissionRequest();
            }
        };


        List<String> permissionList = new ArrayList<>();
        // READ_EXTERNAL_STORAGE is requested only from API 16 (Jelly Bean), where that constant
        // was introduced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.GET_ACCOUNTS);
        // build-specific check, constant for a given build
        if ("nsc.cuckoo".equals("com.telderel")) {
            // Added to the batch only when the comparison above holds.
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        Dexter.checkPermissions(permissionListener, permissionList);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A qualifying swipe ends more than 60 px to the right of where it started; leftward or
        // shorter moves are ignored. Example: down at x=100 and up at x=200 is a 100 px rightward
        // move, which counts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (Math.abs(touchStartX - event.getX()) > 60 && touchStartX < event.getX()) {
                if (devSwipeCount < 4) {
                    devSwipeCount++;
                    // The first four swipes are consumed, so the list does not also treat them as
                    // taps. The fifth opens DevSettingsActivity and falls through to return false.
                    return true;
                } else {
                    startActivity(new Intent(this.activityContext, DevSettingsActivity.class));
                }
            }
        }
        return false;
    }

    /**
     * Looks up the system's human-readable label for a permission name. Returns null, after
     * printing the stack trace, when the package manager does not know the name.
     */
    private String getPermissionLabel(String permissionName) {
        String permissionLabel = null;
        PackageManager packageManager = getPackageManager();
        PermissionInfo permInfo;
        try {
            permInfo = packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
            permissionLabel = permInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return permissionLabel;
    }
}
