/*
 * Runs a form that creates a new ttime or edits one passed in the intent's "ttime" extra, then
 * saves it through TtimeApi. initViews checks login, wires every control and, when a ttime is
 * present, calls populateFields to pre-fill it. Choices such as category, attendee count and
 * privacy are kept only in the views' text colors and hints, and post() reads them back from
 * there. The pickers, the map screen and the image pick-and-crop flow store their results in the
 * shared fields date, time, location and croppedImageUri. post() checks the form in a fixed order
 * and then calls edit or post. Both onResult and onPost pass the answer to handlePostResult.
 */
package com.telderel.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.api.ItemApi;
import com.telderel.api.TtimeApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Item;
import com.telderel.domain.Result;
import com.telderel.domain.Ttime;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.DeviceInfo;
import com.telderel.util.GeoCoder;
import com.telderel.util.MediaPathResolver;
import com.telderel.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is itself the text watcher for title, description and password, the key listener
 * for the place field, the touch listener for the description, and the ResultCallback2 given to
 * TtimeApi, so those callbacks all land in the methods below.
 */
public class TtimeWriteActivity extends ActionBarBaseActivity implements TextWatcher,
        View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener, ResultCallback2 {

    /**
     * Request code for the ACTION_PICK gallery intent; the returned Uri becomes capturedImageUri
     * and starts the crop step.
     */
    private final int       requestPickImage = 9000;                // 갤러리에서 이미지 선택시
    /**
     * Also compared against the intent's "request" extra. When that extra equals this value, a
     * passed-in ttime is treated as a copy: its date, time and image are not reused, and saving
     * creates a new ttime instead of editing.
     */
    private final int       requestCropImage = 9001;                // 이미지 크롭 인텐트 요청 코드

    /**
     * capturedImageUri is the picked source image. croppedImageUri points, through the
     * FileProvider, at a temp file the crop screen writes into, and post() uploads that file when
     * it is non-null.
     */
    private Uri             capturedImageUri, croppedImageUri;      // 사진을 가져오는 파일명
    /**
     * Non-null when the caller passed a ttime; this means edit mode unless the "request" extra
     * marks a copy.
     */
    private Ttime           ttime;                                  // 편집시 사용하는 Ttime

    /** The local "yyyy/MM/dd" and "HH:mm:ss" picked; post() sends them joined, in UTC. */
    private String          date, time;                             // 데이트, 타임 붙이기
    /**
     * Filled from the ttime, the map screen or geocoding of the place text; post() sends 0, 0
     * while it is still null.
     */
    private LatLng          location        = null;                 // 장소의 위도, 경도 저장

    /**
     * Set by user edits and accepted picker choices; the back key and the home arrow check it to
     * ask whether to save before leaving.
     */
    private boolean         dirty           = false;
    /**
     * Guards against a second submit while a request is open; set just before the API call and
     * cleared when the answer arrives.
     */
    private boolean         posting         = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_ttime_write);

        // May send the user to the login screen and return early; the form is then built when that
        // screen returns RESULT_OK.
        initViews();
    }

    @Override
    public void finish() {
        // Every way of closing the screen goes through here, so the crop temp file is removed even
        // when nothing was saved.
        deleteTempFiles();
        super.finish();
        // Must follow super.finish() so that the closing animation replaces the default one.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The crop result's resultCode is not checked; a missing result Intent, or one with
            // neither extras nor data, counts as a cancel.
            case requestCropImage: {
                if (data == null || (data.getExtras() == null && data.getData() == null)) {
                    // Removes the empty temp file, and the null Uri that follows keeps post() from
                    // uploading it.
                    deleteTempFiles();
                    croppedImageUri = null;
                    break;
                }

                // The path comes from croppedImageUri, the output this activity chose, not from
                // the returned Intent.
                String path = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedImageUri);
                logger.d("uriCroppedImage: %s", path);
                final File file = new File(path);
                // An empty file means the crop wrote nothing, so the attach icon stays and no
                // preview is shown.
                if (file.length() > 0) {
                    Point screenSize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(screenSize);
                    // Screen width in pixels, used as the decode width so the preview is not
                    // decoded larger than the display.
                    int width = screenSize.x;

                    query.id(R.id.ivImage).image(file, width);
                    query.id(R.id.ivAttach).gone();
                    query.id(R.id.rlImage).visible();
                }
                break;
            }
            case requestPickImage: {
                // data is null when the user leaves the gallery without choosing.
                if (data == null) break;

                capturedImageUri = data.getData();
                // Null when storage is not mounted or the file cannot be created; the picked image
                // is then ignored.
                final File file = createTempImageFile();
                if (file == null) {
                    logger.d("임시 파일 생성 실패");
                    break;
                }

                // The authority must match the one deleteTempFiles checks, or temp files made here
                // would not be recognised as the app's own.
                croppedImageUri = FileProvider.getUriForFile(activityContext,
                        "com.telderel.file.provider", file);
                logger.d("이미지 크롭 액티비티 호출");

                // The crop screen reads the source and the target Uris from these two extras.
                Intent i = new Intent(activityContext, CropImageActivity.class);
                i.putExtra("INTENT_CAPTURED_IMAGE", capturedImageUri);
                i.putExtra("INTENT_CROPPED_IMAGE", croppedImageUri);
                startActivityForResult(i, requestCropImage);
                break;
            }

            // Result of LocationSettingsActivity, which onClickMap starts with this code.
            case 9002: {
                if (resultCode != RESULT_OK) break;
                // Both coordinates must be present; the 0 defaults below are never used because of
                // this check.
                if (data == null || !data.hasExtra("lat") || !data.hasExtra("lng")) break;

                location = new LatLng(data.getDoubleExtra("lat", 0),
                        data.getDoubleExtra("lng", 0));
                String address = data.getStringExtra("address");
                logger.d("address: %s", address);
                // The returned address fills the place field only when it is empty, so text the
                // user typed is kept.
                if (!StringUtil.isEmpty(address)) {
                    String place = query.id(R.id.etPlace).getText().toString();
                    if (StringUtil.isEmpty(place))
                        query.id(R.id.etPlace).text(address);
                }
                break;
            }

            // Result of the login screen started by initViews; on success the form is built now,
            // and on any other result it is left as it is.
            case 9009: {
                if (resultCode == RESULT_OK) {
                    initViews();
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // With unsaved changes, the back key opens the save prompt instead. The default back
        // handling in super is skipped, so the activity stays open until the user answers.
        if (keyCode == KeyEvent.KEYCODE_BACK && dirty) {
            showConfirmPostDialog();
            result = false;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow follows the same rule as the back key.
        if (item.getItemId() == android.R.id.home) {
            if (dirty)
                showConfirmPostDialog();
            else
                finish();
        }

        else if(item.getItemId() == Menu.FIRST) {
            // Menu.FIRST is the save item added in onCreateOptionsMenu.
            post();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // set titlebar menu
        MenuItem mi = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.save)
                .setIcon(com.shamanland.fonticon.FontIconDrawable.inflate(this, R.xml.ic_save));
        // Keeps the save icon in the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Builds the form; it can run twice, once from onCreate and again after login returns, so each
     * step sets its state afresh.
     */
    private void initViews() {
        // Nothing is wired until a member is logged in; the login screen's result arrives as
        // request 9009.
        if (LoginManager.getInstance().getMemberDetails() == null) {
            // 로그인 확인
            startActivityForResult(new Intent(TtimeWriteActivity.this, LoginActivity.class)
                    , 9009);
            return;
        }

        // Stays RESULT_CANCELED unless handlePostResult reports a successful save.
        setResult(RESULT_CANCELED);

        // 편집시 ttime 객체 있음
        ttime = (Ttime) getIntent().getSerializableExtra("ttime");

        // 갤러리에 이미지 선택
        query.id(R.id.ivAttach).image(getFontIcon(R.xml.ic_picture_attach)).clicked(this, "onClickAttach");
        query.id(R.id.rlImage).gone();
        query.id(R.id.ivDeleteImage).image(getFontIcon(R.xml.ic_trash)).clicked(this, "onClickDeleteImage");

        // 편집 또는 추가
        if (ttime != null && getIntent().getIntExtra("request", 0) != requestCropImage) {
            logger.d("TimeBegin: %s", ttime.getTimeBegin());
            // the stored start is UTC; the pickers' date and time are local
            String begin = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(DateUtil.getLocalDateTimeFromUtc(ttime.getTimeBegin()));
            // The first ten characters, "yyyy/MM/dd", match what onDateSet stores.
            date = String.format("%s", begin.substring(0, 10));
            // Keeps the leading space, e.g. " 14:30:00"; isDateTimeInFuture strips spaces before
            // comparing.
            time = String.format("%s", begin.substring(10, begin.length()));
        }
        String text = "";
        // The label stays blank for a copy or a new ttime because date is still null.
        if (ttime != null && date != null)
            text = String.format("%s", DateUtil.getLocalDateStringFromUtc(ttime.getTimeBegin()));
        // Opens the picker on finger-up and consumes every touch event, so the label itself does
        // nothing else with the touch.
        View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onClickDate(v);
                return true;
            }
        };
        query.id(R.id.tvDate).text(text).getView().setOnTouchListener(dateTouchListener);
        // The caret shares the listener, so tapping either view opens the date picker.
        query.id(R.id.tvDateCaret).getView().setOnTouchListener(dateTouchListener);

        text = "";
        // Same rule as the date label: a blank label until the user picks a time, except when
        // editing.
        if (ttime != null && time != null)
            text = String.format("%s", DateUtil.getLocalTimeStringFromUtc(ttime.getTimeBegin()));
        View.OnTouchListener timeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onClickTime(v);
                return true;
            }
        };
        query.id(R.id.tvTime).text(text).getView().setOnTouchListener(timeTouchListener);
        // Tapping the caret also opens the time picker.
        query.id(R.id.tvTimeCaret).getView().setOnTouchListener(timeTouchListener);

        // 제목
        query.id(R.id.etTitle).text(ttime == null ? "" : ttime.getTitle())
                .getEditText().addTextChangedListener(this);

        // 카테고리 선택
        String[] interests = getResources().getStringArray(R.array.pref_interest);
        // Category views are found by the tags "Interest0", "Interest1" and so on, one per entry
        // of pref_interest; a tag with no view is skipped. Each starts in the off style, since the
        // selection lives only in its text color.
        for (int i = 0, length = interests.length; i < length; i++) {
            View v = query.id(R.id.category).getView().findViewWithTag("Interest" + Integer.toString(i));
            if (v == null) continue;

            query.id(v).background(R.drawable.bt_category)
                    .textColor(getResources().getColor(R.color.bt_switch_off)).text(interests[i])
                    .clicked(this, "onClickCategory");
        }

        // 참석 인원
        query.id(R.id.tvAttendee1).clicked(this, "onClickAttendee");
        query.id(R.id.tvAttendee5).clicked(this, "onClickAttendee");
        query.id(R.id.tvAttendee10).clicked(this, "onClickAttendee");
        query.id(R.id.tvAttendeeUnlimited).clicked(this, "onClickAttendee");
        query.id(R.id.tvAttendeeManual).clicked(this, "onClickAttendee");

        // 아이콘
        query.id(R.id.btMap).clicked(this, "onClickMap")
                .image(getFontIcon(R.xml.ic_place_blue));

        // 설명
        EditText et = query.id(R.id.etDesc).text(ttime == null ? "" : ttime.getDescription()).getEditText();
        // The watcher marks the form dirty on edits.
        et.addTextChangedListener(this);
        // The touch listener lets the description scroll inside the outer ScrollView; see onTouch.
        et.setOnTouchListener(this);

        // 장소 입력
        et = query.id(R.id.etPlace).text(ttime == null ? "" : ttime.getPlace()).getEditText();
        // Enter or search in the place field geocodes the text; see onKey.
        et.setOnKeyListener(this);
        // Leaving the place field also geocodes any text in it, so location follows typed
        // addresses without pressing enter.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String place = query.id(R.id.etPlace).getText().toString();
                    if (!StringUtil.isEmpty(place)) geocodeAddress(place);
                }
            }
        });

        // 비번
        query.id(R.id.tvPublic).clicked(this, "onClickPublic");
        query.id(R.id.tvPrivate).clicked(this, "onClickPrivate");

        // The password row starts hidden; populateFields or onClickPrivate shows it.
        query.id(R.id.llPassword).gone();
        query.id(R.id.cvPassword).gone();
        query.id(R.id.etPassword).getEditText().addTextChangedListener(this);

        // A copy also takes the stored coordinates.
        if (ttime != null) location = new LatLng(ttime.getLat(), ttime.getLng());

        if (getIntent().getIntExtra("request", 0) == requestCropImage)
            toast(R.string.ttime_write_copied);

        // 2초후에 dirty이면 메시지창 띄우도록
        timerTask(new TimerTask() {@Override public void run() {dirty = false;}}, 2000);

        if (ttime != null) {
            // Runs after every listener is attached, so the text it sets can mark the form dirty,
            // which the timer above undoes.
            populateFields();
        }
    }

    /**
     * Only called when ttime is non-null; it sets each control to match the stored ttime, using
     * the same on and off styles that post() later reads back.
     */
    private void populateFields() {
        // 수정시, 각 필드에 기존값 넣기, ttime != null

        int fgColorOn, bgOn, fgColorOff, bgOff;
        fgColorOn = R.color.bt_switch_on;
        bgOn = R.drawable.bt_category_on;
        fgColorOff = R.color.bt_switch_off;
        bgOff = R.drawable.bt_category;

        // A copy drops the old image, so the copy starts without an attachment.
        if (getIntent().getIntExtra("request", 0) == requestCropImage) {
            ttime.setAttach(null);
        }
        else if (StringUtil.isEmpty(ttime.getAttach()) == false
                && ttime.getAttach().startsWith("http") == false) {
            // A bitmap already in the image cache is shown directly instead of being loaded again.
            Bitmap bitmap = query.getCachedImage(app.getBaseFileUrl() + ttime.getAttach());
            if (bitmap == null) {
                displayImagePath(app.getBaseFileUrl() + ttime.getAttach());
            }
            else {
                displayBitmap(bitmap);
            }

            query.id(R.id.ivAttach).gone();
        }
        else {
            // When attach is empty or already an http URL, the whole attach section is hidden.
            query.id(R.id.llAttach).gone();
            query.id(R.id.cvAttach).gone();
        }

        String[] interests = getResources().getStringArray(R.array.pref_interest);
        // Each category view's hint holds its numeric category id, and it is compared with the
        // stored category to pick the one to highlight.
        for (int i = 0, length = interests.length; i < length; i++) {
            View v = query.id(R.id.category).getView().findViewWithTag("Interest" + Integer.toString(i));
            if (v == null) continue;

            query.id(v).background(ttime.getCategory() == Integer.parseInt(query.id(v).getTextView().getHint().toString()) ? bgOn : bgOff)
                    .textColor(getResources().getColor(ttime.getCategory() == Integer.parseInt(query.id(v).getTextView().getHint().toString()) ? fgColorOn : fgColorOff));
        }

        // 0 means unlimited and -1 means manual; any other value is a plain count.
        int attendees = ttime.getMemberAllowed();
        TextView tv = query.id(R.id.tvAttendee).getTextView();
        // The hint keeps the raw number that post() parses, while the text shows a label such as
        // the unlimited string.
        tv.setHint(Integer.toString(attendees));
        tv.setText(attendees == 0 ? getString(R.string.ttime_write_allowed_unlimited) : Integer.toString(attendees));

        // Only 1, 5, 10, 0 and -1 match a button; a manual count such as 7 shows in tvAttendee
        // with no button highlighted.
        query.id(R.id.tvAttendee1).background(attendees == 1 ? bgOn : bgOff).textColor(getResources().getColor(attendees == 1 ? fgColorOn : fgColorOff));
        query.id(R.id.tvAttendee5).background(attendees == 5 ? bgOn : bgOff).textColor(getResources().getColor(attendees == 5 ? fgColorOn : fgColorOff));
        query.id(R.id.tvAttendee10).background(attendees == 10 ? bgOn : bgOff).textColor(getResources().getColor(attendees == 10 ? fgColorOn : fgColorOff));
        query.id(R.id.tvAttendeeUnlimited).background(attendees == 0 ? bgOn : bgOff).textColor(getResources().getColor(attendees == 0 ? fgColorOn : fgColorOff));
        query.id(R.id.tvAttendeeManual).background(attendees == -1 ? bgOn : bgOff).textColor(getResources().getColor(attendees == -1 ? fgColorOn : fgColorOff));

        // 비밀글 사용?
        String[] secrets = getResources().getStringArray(R.array.ttime_write_secret);
        // A non-empty secret marks the ttime as private.
        boolean secret = ttime == null ? false : !StringUtil.isEmpty(ttime.getSecret());
        // Exactly one of the two switch halves gets the on color; post() later treats tvPublic in
        // opaque white as public.
        query.id(R.id.tvPublic).background(secret ? R.drawable.bt_switch_left : R.drawable.bt_switch_left_on)
                .textColor(getResources().getColor(secret ? R.color.bt_switch_off : R.color.bt_switch_on))
                .text(secrets[0]);
        query.id(R.id.tvPrivate).background(secret ? R.drawable.bt_switch_right_on : R.drawable.bt_switch_right)
                .textColor(getResources().getColor(secret ? R.color.bt_switch_on : R.color.bt_switch_off))
                .text(secrets[1]);
        if (secret == false) {
            query.id(R.id.llPassword).gone();
            query.id(R.id.cvPassword).gone();
        }
        else {
            query.id(R.id.llPassword).visible();
            query.id(R.id.cvPassword).visible();
        }
        // Filled even when public, so switching to private shows the stored password.
        query.id(R.id.etPassword).text(ttime.getSecret());

        // 편집 시에는 이미지 삭제 버튼 숨김
        if (ttime != null) {
            query.id(R.id.ivDeleteImage).gone();
        }
    }

    /**
     * Builds yyyyMMddHHmmss numbers from the local date and time and from DateUtil.now(), and
     * compares them. Adding 59 to the picked time counts the whole picked minute as future: "
     * 14:30:00" gives ...143059, so at ...143045 it still passes.
     */
    private boolean isDateTimeInFuture() {
        boolean result = false;

        // Without both parts nothing can be compared, so the result is false.
        if (date == null || time == null) {
            result = false;
        }
        else {
            // Dropping "/", ":" and spaces leaves 14 digits in the same order, so comparing the
            // numbers compares the times.
            long now = Long.parseLong(DateUtil.now()
                    .replace("/", "").replace(":", "").replace(" ", ""));
            long when = Long.parseLong(date.replace("/", "").replace(" ", "")
                    + (time == null ? "" : time.replace(":", "").replace(" ", ""))) + (time == null ? 0 : 59);

            result = when > now;
        }
        return result;
    }

    /**
     * Hides the password row and turns tvPublic on; the password text is kept, but post() sends
     * null for a public ttime.
     */
    public void onClickPublic(View v) {
        query.id(R.id.llPassword).gone();
        query.id(R.id.cvPassword).gone();
        query.id(R.id.tvPublic).background(R.drawable.bt_switch_left_on)
                .textColor(getResources().getColor(R.color.bt_switch_on));
        query.id(R.id.tvPrivate).background(R.drawable.bt_switch_right)
                .textColor(getResources().getColor(R.color.bt_switch_off));
    }

    /**
     * Shows the password row and turns tvPrivate on; focus moves to the password so it can be
     * typed at once.
     */
    public void onClickPrivate(View v) {
        query.id(R.id.llPassword).visible();
        query.id(R.id.cvPassword).visible();
        query.id(R.id.tvPublic).background(R.drawable.bt_switch_left)
                .textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvPrivate).background(R.drawable.bt_switch_right_on)
                .textColor(getResources().getColor(R.color.bt_switch_on));
        query.id(R.id.etPassword).getView().requestFocus();
    }

    /**
     * Turns every category off and then the tapped one on, so exactly one stays selected; post()
     * finds it by its text color.
     */
    public void onClickCategory(View v) {
        String[] interests = getResources().getStringArray(R.array.pref_interest);
        for (int i = 0, length = interests.length; i < length; i++) {
            View vItem = query.id(R.id.category).getView().findViewWithTag("Interest" + Integer.toString(i));
            if (vItem == null) continue;

            query.id(vItem).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        }

        query.id(v).background(R.drawable.bt_category_on).textColor(getResources().getColor(R.color.bt_switch_on));
    }

    /**
     * Every attendee button is turned off, the tapped one on, and then the count is applied: -1
     * asks for a number, 0 means unlimited, and any other value is used as is.
     */
    public void onClickAttendee(View v) {
        // The tag must be a numeric string.
        final int allowed = Integer.parseInt((String) v.getTag());

        query.id(R.id.tvAttendee1).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvAttendee5).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvAttendee10).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvAttendeeUnlimited).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvAttendeeManual).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(v).background(R.drawable.bt_category_on).textColor(getResources().getColor(R.color.bt_switch_on));

        if (allowed == -1) {
            LinearLayout linearLayout = new LinearLayout(activityContext);               //Container Layout
            final EditText input = new EditText(activityContext);                        //For Input
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Margins are in raw pixels.
            params.setMargins(20, 0, 20, 20);
            input.setLayoutParams(params);
            input.setSingleLine(true);
            // The keyboard offers digits only.
            input.setInputType(InputType.TYPE_CLASS_NUMBER); // input only number

            linearLayout.addView(input);

            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Hidden after a delay instead of at once; see hideKeyboardDelayed.
                    hideKeyboardDelayed();

                    String number = input.getText().toString();
                    // An empty entry falls back to one attendee.
                    if (StringUtil.isEmpty(number)) {
                        resetAttendeeToOne();
                    }
                    else {
                        // Text and hint get the same number; post() parses the hint.
                        query.id(R.id.tvAttendee).text(number).getTextView().setHint(number);
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancelling also falls back to one attendee, so the manual button is not left
                    // on with no count.
                    resetAttendeeToOne();
                    hideKeyboardDelayed();
                }
            };
            UiHelper.showCustomDialog(activityContext, getString(R.string.ttime_write_allowed), "", linearLayout, confirmListener, cancelListener, android.R.string.ok, android.R.string.cancel);
        }
        else if (allowed == 0) {
            // The text shows the unlimited label while the hint keeps "0" for post().
            query.id(R.id.tvAttendee).text(getString(R.string.ttime_write_allowed_unlimited)).getTextView().setHint(Integer.toString(allowed));
        }
        else
            query.id(R.id.tvAttendee).text(Integer.toString(allowed)).getTextView().setHint(Integer.toString(allowed));
    }

    /**
     * Shows a date picker set to today and checks the chosen day before keeping it; a day in the
     * past reopens the picker.
     */
    public void onClickDate(View v) {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Midnight is attached only so DateUtil can format the display string d;
                // monthOfYear is zero-based, hence +1.
                String tmp = String.format(Locale.getDefault(), "%04d/%02d/%02d 00:00:00", year, monthOfYear + 1, dayOfMonth);
                logger.d("d: %s", tmp);
                String d = DateUtil.getLocalDateString(tmp);
                // date is stored before the check, so even a rejected day is kept in the field
                // until a new one is picked.
                date = String.format(Locale.getDefault(), "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
                String dateNow;
                // Without a time only the date can be checked, so it is compared with today's date
                // alone. Otherwise the full date-time is compared, both local.
                if (time == null)
                    dateNow = DateUtil.now().substring(0, 10);
                else
                    dateNow = DateUtil.now();
                logger.d("d: %s, date: %s, time: %s, now: %s",
                        d, date, time, dateNow);
                // With no time this is the 8-digit yyyyMMdd; with a time it is 14 digits plus 59,
                // as in isDateTimeInFuture.
                long when = Long.parseLong(date.replace("/", "").replace(" ", "") +
                        (time == null ? "" : time.replace(":", "").replace(" ", ""))) + (time == null ? 0 : 59);
                long now = Long.parseLong(dateNow.replace("/", "").replace(":", "").replace(" ", ""));
                // Today passes the date-only check because equal values are not less.
                if (when < now) {
                    toast(R.string.ttime_write_invalid_date);
                    // The view argument is not used, so null is accepted.
                    onClickDate(null);
                } else {
                    // Only an accepted date marks the form dirty and updates the label.
                    dirty = true;
                    query.id(R.id.tvDate).text(d);
                }
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this,
                listener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Shows a time picker and keeps the choice; once a date exists, a time in the past reopens the
     * picker.
     */
    public void onClickTime(View v) {
        final Calendar c = Calendar.getInstance();
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Today's date is attached only so DateUtil can parse and format the chosen hour
                // and minute. The chosen value is kept as local "HH:mm:ss" in time.
                String tmp = String.format("%04d/%02d/%02d %02d:%02d:%02d"
                        , c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
                        , hourOfDay, minute, 0);
                String t = DateUtil.getLocalTimeString(tmp);
                // Characters from index 11 give "HH:mm:00", with no leading space.
                time = tmp.substring(11);
                String dateTimeNow = DateUtil.now();
                logger.d("t: %s, date: %s, time: %s, now: %s",
                        t, date, time, dateTimeNow);
                // Without a date there is nothing to compare, so the time is shown as picked and
                // the form is not marked dirty.
                if (date == null) {
                    query.id(R.id.tvTime).text(t);
                    return;
                }

                // date digits and time digits make yyyyMMddHHmmss; adding 59 keeps the current
                // minute valid.
                long when = Long.parseLong(date.replace("/", "")
                        + time.replace(":", "")) + 59;
                long now = Long.parseLong(dateTimeNow.replace("/", "").replace(":", "").replace(" ", ""));
                if (when < now) {
                    toast(R.string.ttime_write_invalid_time);
                    // Reopens the picker so the user can choose a later time.
                    onClickTime(null);
                } else {
                    dirty = true;
                    query.id(R.id.tvTime).text(t);
                }
            }
        };
        // The picker opens six hours after the current hour, with a 12-hour display.
        TimePickerDialog dialog = new TimePickerDialog(this, listener, c.get(Calendar.HOUR_OF_DAY) + 6, c.get(Calendar.MINUTE), false);
        dialog.show();
    }

    /**
     * Asks for storage permission with Dexter and opens the gallery only when every requested
     * permission is granted.
     */
    public void onClickAttach(View v) {
        // A tap while a Dexter request is still open is ignored.
        if(Dexter.isRequestOngoing()) return;
        MultiplePermissionsListener dialogPermissionListener = new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                    // The gallery is opened only with storage mounted, since the crop step needs a
                    // temp file there.
                    if (isSDCardMounted()) {
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                        startActivityForResult(i, requestPickImage);
                    }
                    else
                        toast("Not enough Storage", Toast.LENGTH_SHORT);
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request continues without showing a rationale first.
                token.continuePermissionRequest();
            }
        };

        // When any permission is denied, a snackbar appears on the content view with a button that
        // opens the settings.
        SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermissionListener =
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) findViewById(android.R.id.content), R.string.permission_read_external_storage)
                        .withOpenSettingsButton(R.string.menu_settings)
                        .withCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snackbar) {
                                super.onShown(snackbar);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                            }
                        })
                        .build();

        // The composite listener notifies both listeners of the same result.
        CompositeMultiplePermissionsListener combinedListener = new CompositeMultiplePermissionsListener(dialogPermissionListener
        , snackbarPermissionListener);

        // READ_EXTERNAL_STORAGE exists from API 16; older devices are asked only for the write
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Dexter.checkPermissions(combinedListener,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            Dexter.checkPermissions(combinedListener,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The preview is hidden and the crop output dropped, so post() sends no image.
     */
    public void onClickDeleteImage(View v) {
        // Must run before croppedImageUri is cleared, because it finds the file through that Uri.
        deleteTempFiles();
        croppedImageUri = null;
        query.id(R.id.ivAttach).visible();
        query.id(R.id.rlImage).gone();
    }

    /**
     * Reads the form back from the views, checks it in a fixed order and reports only the first
     * problem. If all checks pass, it edits the ttime or posts a new one, with or without the
     * cropped image.
     */
    public void post() {
        logger.d("post()");

        // A save already in progress makes any further tap do nothing.
        if (posting) {
            logger.d("이미 처리 중임");
            return;
        }

        TtimeApi api = new TtimeApi();

        // 저장
        String title = query.id(R.id.etTitle).getText().toString();
        String desc = query.id(R.id.etDesc).getText().toString();
        // The local date and time picked are joined and sent in UTC, as the server keeps times.
        String timeBegin = date + " " + time;
        // Parsing uses the device's default time zone, and formatting uses UTC; e.g. 14:30:00
        // local at UTC+9 becomes 05:30:00.
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeBegin = utc.format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(timeBegin));
        } catch (ParseException ignored) { }

        // -1 means no category is highlighted, which the checks below reject.
        int category = -1;
        String[] interests = getResources().getStringArray(R.array.pref_interest);
        for (int i = 0, length = interests.length; i < length; i++) {
            View v = query.id(R.id.category).getView().findViewWithTag("Interest" + Integer.toString(i));
            if (v == null) continue;

            // The selected category is the one whose text is opaque white; its hint gives the id.
            if (query.id(v).getTextView().getCurrentTextColor() == Color.parseColor("#ffffffff"))
                category = Integer.parseInt(query.id(v).getTextView().getHint().toString());
        }
        // The count comes from the hint, not the label, so "unlimited" arrives as 0.
        int attendee = Integer.parseInt(query.id(R.id.tvAttendee).getTextView().getHint().toString());

        final int privacy[] = new int[1];
        // 0 is public, detected by tvPublic's white text; anything else is private.
        privacy[0] = query.id(R.id.tvPublic).getTextView().getCurrentTextColor() == Color.parseColor("#ffffffff") ? 0 : 1;

        // A public ttime sends no password.
        String password = privacy[0] == 0 ? null : query.id(R.id.etPassword).getText().toString();

        String place = query.id(R.id.etPlace).getText().toString();

        // -1 means every check passed; otherwise it holds the string to show.
        int msg = -1;
        // 제목 검증
        if (StringUtil.isEmpty(title)) {
            msg = R.string.ttime_write_enter_title;
            // After one second, focus moves to the field at fault; other checks reopen the picker
            // or dialog instead, each through runOnUiThread.
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {query.id(R.id.etTitle).getView().requestFocus();}
                });}
            }, 1000);
        }
        // 주제 검증
        else if (category == -1) {
            msg = R.string.ttime_write_enter_category;
        }
        // 날짜 검증
        else if (StringUtil.isEmpty(date)) {
            msg = R.string.ttime_write_enter_date;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {onClickDate(null);}
                });}
            }, 1000);
        }
        // 시간 검증
        else if (StringUtil.isEmpty(time)) {
            msg = R.string.ttime_write_enter_time;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {onClickTime(null);}
                });}
            }, 1000);
        }
        // 참석 인원 검증
        else if (attendee == -1) {
            msg = R.string.ttime_write_enter_allowed;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {onClickAttendee(query.id(R.id.tvAttendeeManual).getTextView());}
                });}
            }, 1000);
        }
        // 공개, 비공개 검증
        else if (privacy[0] == 1 && StringUtil.isEmpty(password)) {
            msg = R.string.ttime_write_enter_password;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {query.id(R.id.etPassword).getView().requestFocus();}
                });}
            }, 1000);
        }
        // 장소 검증
        else if (StringUtil.isEmpty(place)) {
            msg = R.string.ttime_write_enter_place;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {query.id(R.id.etPlace).getView().requestFocus();}
                });}
            }, 1000);
        }
        // 날짜 시간 검증
        else if (!isDateTimeInFuture()) {
            msg = R.string.ttime_write_invalid_date;
        }
        // 설명 검증
        else if (StringUtil.isEmpty(desc)) {
            msg = R.string.ttime_write_enter_desc;
            timerTask(new TimerTask() {
                @Override
                public void run() {runOnUiThread(new Runnable() {
                    @Override public void run() {query.id(R.id.etDesc).getView().requestFocus();}
                });}
            }, 1000);
        }

        if (msg != -1) {
            // The keyboard is hidden so the toast is not covered.
            new DeviceInfo().hideKeyboard(this);
            toast(msg);
        }
        else {
            showProgress(true);
            // Cleared again in onPost or handlePostResult.
            posting = true; // 서버 접속중이므로 다시 눌리면 안됨.
            // A real edit never sends an image and reports through this activity's onResult.
            if (ttime != null && getIntent().getIntExtra("request", 0) != requestCropImage)
                api.edit(ttime.getTtimeId(), title, desc, timeBegin, attendee, category, password, 0, place
                        , location == null ? 0 : location.latitude
                        , location == null ? 0 : location.longitude
                        , null, this);
            else
                if (croppedImageUri != null)
                    api.post(title, desc, timeBegin, attendee, category, password, 0, place
                            , location == null ? 0 : location.latitude
                            , location == null ? 0 : location.longitude
                            , null, MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedImageUri)
                            , this, "onPost");
                else
                    api.post(title, desc, timeBegin, attendee, category, password, 0, place
                            , location == null ? 0 : location.latitude
                            , location == null ? 0 : location.longitude
                            , null, this);
        }
    }

    @Override
    public void onResult(Result result) {
        handlePostResult(result);
    }

    public void onPost(String url, JSONObject json, AjaxStatus status) {
        // Clears the state here, and handlePostResult clears it too, so either route leaves it
        // reset.
        posting = false; // 서버 대답 들어옴.
        showProgress(false);

        logger.d("onPost(url=%s, json=%s, status=%s)"
                , url, json == null ? "" : json.toString(), status.getMessage());
        // A missing JSON body counts as a failure with reason "reason_unknown".
        handlePostResult(json == null ? new Result(false, "reason_unknown")
                : Result.getInstance(json.toString()));
    }

    /**
     * Shows the outcome and, on success, decides how to leave the screen. Known failure reasons
     * get their own message, and "no_ttime_item" offers to buy the missing item and then post
     * again.
     */
    private void handlePostResult(Result result) {
        posting = false; // 서버 대답 들어옴.
        showProgress(false);

        if (result.success) {
            // Edit and copy get different messages, using the same test as post().
            toast(ttime != null && getIntent().getIntExtra("request", 0) != requestCropImage
                    ? R.string.ttime_write_editing_ok : R.string.ttime_write_posting_ok);
            // Tells the caller a ttime was saved.
            setResult(RESULT_OK);
            // Privacy is read again from the view, as in post().
            int privacy = query.id(R.id.tvPublic).getTextView().getCurrentTextColor() == Color.parseColor("#ffffffff") ? 0 : 1;

            String password = privacy == 0 ? null : query.id(R.id.etPassword).getText().toString();
            // A public ttime, or one with an empty password, closes the screen at once.
            if (StringUtil.isEmpty(password)) {
                finish();
            }
            else if (prefs.getBoolean("do_not_show_again._private_ttime", false)) {
                // The profile screen is opened only if it is not already among the app's
                // activities.
                if (app.indexOfActivity(ProfileActivity.class) == -1)
                    openProfileTab();
                finish();
            }
            else {
                // The checkbox lets the user turn the notice off for later saves.
                final CheckBox checkBox = new CheckBox(activityContext);
                checkBox.setText(R.string.do_not_show_again);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked())
                            prefs.edit().putBoolean("do_not_show_again._private_ttime", true).apply();
                        if (app.indexOfActivity(ProfileActivity.class) == -1)
                            openProfileTab();
                        finish();
                    }
                };

                // The screen closes only through the OK button; the other listener does nothing.
                UiHelper.showCustomDialog(activityContext, R.string.ttime_write_label, R.string.ttime_write_private_notice, checkBox, clickListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, -1);
            }
        } else {
            logger.d("reason: %s", result.reason);
            logger.d("extra: %s", result.extra);

            // Each known reason maps to its own message; any other reason shows the generic error.
            if ("not_login".equals(result.reason)) {
                toast(R.string.error_not_login, Toast.LENGTH_LONG);
            }
            else if ("not_allowed_blocked_or_done".equals(result.reason)) {
                toast(R.string.ttime_write_editing_fail_blocked_or_done, Toast.LENGTH_LONG);
            }
            else if ("restriction".equals(result.reason)) {
                logger.d("제재 시간: %d", result.longExtra);

                // {1} takes the extra text and {2} the restriction hours turned into days with one
                // decimal, e.g. 36 hours gives "1.5".
                String msg = getString(R.string.blocked_restriction).replace("{1}", result.extra).replace("{2}",
                        String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra)));

                toast(msg, Toast.LENGTH_LONG);
            }
            else if ("blocked".equals(result.reason)) {
                toast(R.string.blocked_word, Toast.LENGTH_LONG);
            }
            else if ("no_ttime_item".equals(result.reason)) {
                // The extra holds the item needed to post, parsed into an Item.
                final Item item = Item.getInstance(result.extra);

                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ResultCallback2 callback = new ResultCallback2() {
                            @Override
                            public void onResult(Result result) {
                                // After a successful purchase, the cube balance is updated and
                                // post() runs again; posting is already false, so the guard lets
                                // it through.
                                if (result.success) {
                                    app.setCube(result.cube);

                                    String msg = getString(R.string.buying_item_ok).replace("{1}", item.getItemName());
                                    toast(msg);

                                    post();
                                }

                                else {
                                    String msg = getString(R.string.buying_item_fail).replace("{1}", item.getItemName());
                                    if ("item_not_found".equals(result.reason)) {
                                        msg += "\n\n" + getString(R.string.item_not_found);
                                    }
                                    else if ("cube_not_enough".equals(result.reason)) {
                                        msg += "\n\n" + getString(R.string.not_enough_cube);
                                        // Opens the cube screen 2 s after the failure toast.
                                        timerTask(new TimerTask() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(activityContext, CubeActivity.class));
                                            }
                                        }, 2000);
                                    }
                                    toast(msg, Toast.LENGTH_LONG);
                                }
                            }
                        };

                        // Buys one unit of the item.
                        new ItemApi().buyItem(item.getItemId(), 1, callback);
                    }
                };

                // The message shows the item's cube price.
                String msg = getString(R.string.ttime_write_posting_fail_no_item).replace("{1}", Integer.toString(item.getCube()));
                UiHelper.showAlertDialog(activityContext, ttime == null ? R.string.ttime_write_posting_fail : R.string.ttime_write_editing_fail, msg, positive, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
            }
            else {
                toast(R.string.error_unknown);
            }
        }
    }

    /**
     * Yes runs post(), which may keep the screen open if a check fails; No closes the screen and
     * discards the changes.
     */
    private void showConfirmPostDialog() {
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        post();
                    }
                };
        DialogInterface.OnClickListener cancelListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

        UiHelper.showAlertDialog(activityContext, R.string.ttime_write_label, R.string.ttime_write_confirm_post, okListener, cancelListener, android.R.string.yes, android.R.string.no);
    }

    /**
     * Opens ProfileActivity on tab 2 for the member id stored in prefs, passing this class as the
     * caller.
     */
    private void openProfileTab() {
        final Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("memberId", prefs.getInt("memberId", 0));
        intent.putExtra("caller", getClass());
        intent.putExtra("tab", 2);
        startActivity(intent);
    }

    /**
     * Passes the current coordinates, if any, and the place text to the map screen, which answers
     * as request 9002.
     */
    public void onClickMap(View v) {
        String place = query.id(R.id.etPlace).getText().toString();

        Intent intent = new Intent(activityContext, LocationSettingsActivity.class);

        if (location != null) {
            intent.putExtra("lat", location.latitude);
            intent.putExtra("lng", location.longitude);
        }
        intent.putExtra("place", place);
        intent.putExtra("edit", true);

        startActivityForResult(intent, 9002);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean processed = false;
        dirty = true;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            logger.d("onKey: %d", event.getKeyCode());
        }

        // Only enter or search on key-down is consumed; every other key returns false so the field
        // still handles it.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {

            new DeviceInfo().hideKeyboard(this);
            String address = query.id(R.id.etPlace).getText().toString();
            if (!StringUtil.isEmpty(address)) {
                geocodeAddress(address);
            }

            processed = true;
        }

        return processed;
    }

    /**
     * Looks up coordinates for the text; success replaces location, and failure shows a toast and
     * keeps the previous value.
     */
    private void geocodeAddress(String address) {

        if (!StringUtil.isEmpty(address)) {

            logger.d("address: %s", address);

            new GeoCoder(activityContext).getLocationByAddress(address, new GeoCoder.GeoListener() {
                @Override
                public void onFoundLocation(double lat, double lng) {
                    location = new LatLng(lat, lng);
                }

                @Override
                public void onError(String e) {
                    app.logger.d("Error-findingAddress(): (%s)", e);
                    toast(R.string.ttime_write_place_not_found);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    /**
     * Used by title, description and password, so any change there marks the form dirty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        dirty = true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        dirty = true;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        ScrollView scrollView = (ScrollView) query.id(R.id.svMain).getView();
        scrollView.requestDisallowInterceptTouchEvent(true);

        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        query.id(R.id.tvAttendee).text(Integer.toString(progress));
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Returns a new empty file in the public Pictures folder, named "photo" plus the current
     * milliseconds, with suffix ".tmp". It returns null when storage is not mounted, the folder is
     * missing, or creation throws.
     */
    private File createTempImageFile() {
        boolean sdCardMounted = isSDCardMounted();
        File file = null;
        try { if (sdCardMounted) {
            File external = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (external == null) return null;

            String parent = external.getAbsolutePath();

            if (!StringUtil.isEmpty(parent)) {
                file = File.createTempFile("photo" + Long.toString(
                        System.currentTimeMillis()), ".tmp", new File(parent));
            }
        }} catch (Exception ignored) { }

        return file;
    }

    private void deleteTempFiles() {

        // a picture picked from the album is the user's and stays; only the app's own files go
        if (capturedImageUri != null && "com.telderel.file.provider".equals(capturedImageUri.getAuthority())) {
            // Resolves the content Uri back to a file path before deleting.
            String path = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, capturedImageUri);
            File file = new File(path);
            if (file.exists()) file.delete();
        }
        // The crop output is always a file this activity created.
        if (croppedImageUri != null) {
            String path = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedImageUri);
            File file = new File(path);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Hides the keyboard 500 ms later through timerTask instead of at once.
     */
    private void hideKeyboardDelayed() {
        timerTask(new TimerTask() {
            @Override
            public void run() {
                new DeviceInfo().hideKeyboard(TtimeWriteActivity.this);
            }
        }, 500);
    }

    /**
     * Used when the manual count is left empty or cancelled. It sets the count to 1 in both text
     * and hint and moves the highlight from the manual button to the 1 button.
     */
    private void resetAttendeeToOne() {
        query.id(R.id.tvAttendee).text("1").getTextView().setHint("1");
        query.id(R.id.tvAttendeeManual).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off));
        query.id(R.id.tvAttendee1).background(R.drawable.bt_category_on).textColor(getResources().getColor(R.color.bt_switch_on));
    }

    /**
     * Shows an image from a URL or a local path; an empty path changes nothing.
     */
    private void displayImagePath(String filePath) {
        logger.d("displayImage(%s)", filePath);

        if (!StringUtil.isEmpty(filePath)) {
            String regex = "(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
            // Text that looks like an http or https URL is loaded as a URL; anything else is
            // treated as a file path.
            if (filePath.matches(regex)) {
                query.id(R.id.ivImage).image(filePath);
            } else {
                File file = new File(filePath);

                Point screenSize = new Point();
                getWindowManager().getDefaultDisplay().getSize(screenSize);
                int width = screenSize.x;

                // Decoded at screen width, as in the crop result.
                query.id(R.id.ivImage).image(file, width);
            }

            query.id(R.id.rlImage).visible();
            // The delete button stays hidden while editing.
            if (ttime != null) query.id(R.id.ivDeleteImage).gone();
        }
    }

    /**
     * Shows an already loaded bitmap, with the same visibility rules as displayImagePath.
     */
    private void displayBitmap(Bitmap bitmap) {
        query.id(R.id.ivImage).image(bitmap);
        query.id(R.id.rlImage).visible();
        if (ttime != null) query.id(R.id.ivDeleteImage).gone();
    }
}
