/*
 * Robolectric tests of ttimes, covering hosting, joining, editing, sharing and commenting, run as
 * logged-in members against the `server` object from JobTest. Data a test needs beforehand (cubes,
 * the T-TIME items that hosting uses up, ttimes, comments and blocks) is made directly through the
 * app's API classes. Each such call is made synchronous by call(), so only the behaviour under
 * test goes through screens. Screens are built with build(), which keeps each controller in
 * `screens` so close() can later run it down the way the back key does. Switching members means
 * calling logIn() again, which drops the LoginManager instance so the next one reads the newly
 * stored login; start times for API calls are made in UTC by inDays(), while the write screen's
 * pickers work in local time.
 */
package com.telderel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telderel.activity.CropImageActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.LocationSettingsActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.TtimeWriteActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.TtimeUnlockActivity;
import com.telderel.activity.TtimeViewActivity;
import com.telderel.domain.Comment;
import android.widget.EditText;
import android.widget.ListView;
import com.telderel.activity.TtimeSearchActivity;
import com.telderel.api.BuddyApi;
import com.telderel.api.CommentApi;
import com.telderel.api.ItemApi;
import com.telderel.api.PurchaseService;
import com.telderel.api.TtimeApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.domain.Ttime;
import com.telderel.util.DateUtil;
import com.telderel.helper.error.Base64;
import com.telderel.session.LoginManager;
import com.telderel.ui.TtimeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: ttimes (meet-ups) end to end, logged in, against the server stand-in. */
public class TtimeJobsTest extends JobTest {

    /** Makes a member (password secret12); returns its e-mail. */
    private static String member(String nick) {
        // The id is not returned here; logIn() gives it, read from the member details once logged
        // in.
        String email = newEmail();
        server.addMember(email, "secret12", nick);
        return email;
    }

    /** Logs in as LoginByEmailActivity leaves it: the stored login, then LoginManager; returns the member id. */
    private int logIn(String email) throws Exception {
        storeLogin(app, email, "secret12");
        // Dropping the singleton makes getInstance() build a fresh manager from the login just
        // stored, instead of keeping the previous member's session. Tests switch members this way
        // several times.
        LoginManager.instance = null;
        logInStored();
        return LoginManager.getInstance().getMemberDetails().getMemberId();
    }

    /**
     * Lets call() take lambdas whose API calls throw checked exceptions.
     */
    private interface Request {
        void send(ResultCallback2 callback) throws Exception;
    }

    /** One call of the app's API classes, waited for. */
    private static Result call(Request request) throws Exception {
        // The first result the callback delivers is returned. The box stays null until then, which
        // is what the wait checks.
        final Result[] box = new Result[1];
        request.send(result -> box[0] = result);
        waitFor(() -> box[0] != null);
        return box[0];
    }

    /** The logged-in member buys 1200 cubes: a purchase of the test's own, credited through the app's PurchaseService. */
    private static void buyCubes() throws Exception {
        // The nanoTime suffix makes every order id differ, so buying twice in one test is two
        // purchases. The order JSON is sent Base64-encoded with a fixed signature string, and
        // success is asserted.
        String order = "{\"orderId\":\"order-" + System.nanoTime() + "\",\"productId\":\"cube_1200\"}";
        assertTrue(call(cb -> new PurchaseService().purchaseItem(Base64.encode(order.getBytes()), "sig", cb)).success);
    }

    /** The logged-in member buys cubes and a T-TIME item (item 2) per ttime to host. */
    private static void buyTtimeItems(int count) throws Exception {
        buyCubes();
        // Item 2 is bought count times, after the cubes that pay for it; hosting 21 ttimes takes
        // buyTtimeItems(21).
        assertTrue(call(cb -> new ItemApi().buyItem(2, count, cb)).success);
    }

    /** The logged-in member's ttimes, newest first, as the app's TtimeApi reads them. */
    private static List<Ttime> mine() throws Exception {
        final List<List<Ttime>> box = new ArrayList<>();
        // Asks for page 1; the callback's list is collected, and the first one delivered is
        // returned.
        new TtimeApi().getMyTtimeList(1, box::add);
        waitFor(() -> !box.isEmpty());
        return box.get(0);
    }

    private static Ttime myLatest() throws Exception {
        return mine().get(0);
    }

    /** The logged-in member hosts a ttime a day ahead through the app's TtimeApi; returns its id. */
    private static long addTtime(String title, int category, String password) throws Exception {
        return addTtime(title, category, password, inDays(1));
    }

    private static long addTtime(String title, int category, String password, String timeBegin) throws Exception {
        // Description, place and coordinates are derived from the title or fixed, so tests can
        // assert them. The failure reason becomes the assertion message, and the new id comes back
        // in longExtra.
        Result r = call(cb -> new TtimeApi().post(title, "About " + title, timeBegin, 0, category, password, 0,
                "Place of " + title, 37.5, 127.0, null, cb));
        assertTrue(r.reason, r.success);
        return r.longExtra;
    }

    private static void tap(View view) {
        // A bare ACTION_UP at the origin is what makes the date and time fields open their
        // pickers.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Picks a day from now (local time) in the date picker the field opens. */
    private static void pickDate(View field, int days) {
        tap(field);
        // The day is computed in the default zone, so pickDate(field, 1) is local tomorrow at any
        // time of day. The Calendar month is zero-based, and updateDate takes it in that form.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, so the field is filled when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(View field, int hour, int minute) {
        tap(field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour and minute are local 24-hour values.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills what every ttime needs: title, category 2, tomorrow 18:30, place and description. */
    private static void fill(TtimeWriteActivity write, String title) {
        ((EditText) write.findViewById(R.id.etTitle)).setText(title);
        // The category button tagged Interest2 is category 2, which the write test asserts on the
        // saved ttime.
        write.findViewById(R.id.category).findViewWithTag("Interest2").performClick();
        pickDate(write.findViewById(R.id.tvDate), 1);
        pickTime(write.findViewById(R.id.tvTime), 18, 30);
        ((EditText) write.findViewById(R.id.etPlace)).setText("Central Park");
        ((EditText) write.findViewById(R.id.etDesc)).setText("Bring snacks");
    }

    private static String inDays(int days) {
        // Formats in UTC, the form the API's start times take. The L makes days * 86400000 a long:
        // 25 days as an int would be 2,160,000,000, past Integer.MAX_VALUE. Negative days give a
        // past time, as inDays(-1) does for an ended ttime.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** The titles the ttime list shows. */
    private static List<String> titles(RecyclerView list) {
        // Measuring and laying out at exactly 480 by 100000 pixels makes the list lay out every
        // row it holds as a child, so getChildCount covers the whole list and not just one
        // screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /** The ttime tab of the main screen, and its list. */
    private static RecyclerView ttimeTab(MainActivity main) {
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        // Tab 1 is the ttime tab, and its list is looked up only after the tab is selected.
        return (RecyclerView) main.findViewById(R.id.rvTtime);
    }

    /** Searches from the main screen's search icon: the search panel opens, is used, and its result comes back. */
    private static void search(MainActivity main, java.util.function.Consumer<TtimeSearchActivity> use) {
        // Menu item 1001 on the main screen starts the search panel. After use, the panel must
        // have finished, and its result is handed back to the main screen, which reloads the list.
        shadowOf(main).clickMenuItem(1001);
        Intent intent = nextStartedActivity();
        TtimeSearchActivity panel = build(TtimeSearchActivity.class, intent);
        use.accept(panel);
        assertTrue(panel.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
    }

    /**
     * Searches depth first, parent before children, and returns the first view of the class found,
     * or null when the tree has none.
     */
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listAllThenByCategoryAndByKeyword() throws Exception {
        logIn(member("Lister"));
        buyTtimeItems(2);
        // A nanoTime word makes these titles unique among ttimes left by other tests.
        String word = "w" + System.nanoTime();
        addTtime("Hike " + word, 3, null);
        addTtime("Chess " + word, 5, null);

        MainActivity main = build(MainActivity.class, new Intent());
        RecyclerView list = ttimeTab(main);
        // The list is newest first, so Chess, added last, comes first and Hike second.
        waitFor(() -> titles(list).contains("Chess " + word));
        assertEquals("Hike " + word, titles(list).get(1));

        // Selecting Interest3 in the panel filters to category 3, so Hike stays and Chess, in
        // category 5, goes.
        search(main, panel -> panel.findViewById(R.id.category).findViewWithTag("Interest3").performClick());
        waitFor(() -> titles(list).contains("Hike " + word));
        assertFalse(titles(list).contains("Chess " + word));

        // The write screen is started now, but its intent is kept and its result handed back only
        // inside the next search. The list reload and the keyword search then overlap, and the
        // search must still leave exactly one title.
        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = nextStartedActivity();
        search(main, panel -> {
            EditText keyword = find(panel.getWindow().getDecorView(), EditText.class);
            keyword.setText("chess " + word);
            // The keyword is typed in lower case yet must find the capitalised title;
            // IME_ACTION_SEARCH submits it.
            keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            // the write screen comes back just before: the search goes out while the list reloads
            shadowOf(main).receiveResult(writeIntent, Activity.RESULT_OK, null);
        });
        waitFor(() -> titles(list).contains("Chess " + word));
        assertEquals(1, titles(list).size());
    }

    @Test
    public void listMinePagedAndAMembersFromTheirProfiles() throws Exception {
        int hostId = logIn(member("Busy"));
        // Makes 21 ttimes, one more than the page of 20 that the list loads first.
        buyTtimeItems(21);
        for (int i = 1; i <= 21; i++) {
            // Categories cycle through i % 9, so they run from 0 to 8: i = 9 gives 0 and i = 10
            // gives 1.
            addTtime("Meet " + i + " of " + hostId, i % 9, null);
        }
        // Profile tab 2 lists the member's ttimes; the same intent is reused below by another
        // member.
        Intent mine = new Intent(app, ProfileActivity.class).putExtra("memberId", hostId).putExtra("tab", 2);
        ProfileActivity profile = build(ProfileActivity.class, mine);
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.rvTtime);
        // The first page holds 20. Scrolling to the last of them loads the second page, which
        // brings the 21st, the oldest one, Meet 1.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertTrue(titles(list).contains("Meet 1 of " + hostId));
        close(profile);

        // Another member opening the same profile sees the host's ttimes too, the newest among
        // them.
        logIn(member("Curious"));
        ProfileActivity theirs = build(ProfileActivity.class, mine);
        RecyclerView shown = (RecyclerView) theirs.findViewById(R.id.rvTtime);
        waitFor(() -> titles(shown).contains("Meet 21 of " + hostId));
    }

    /** The screen the app started next, built as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> cls) {
        // The started screen must be of the given class; it is then built and tracked like any
        // other.
        Intent intent = nextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    /** A ttime as its link opens it (telderel://ttime/<id>), waited until its details are shown. */
    private static TtimeViewActivity openByLink(String idOrCode) {
        TtimeViewActivity view = build(TtimeViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("telderel://ttime/" + idOrCode)));
        // The wait ends when the details are filled in or when the screen finishes itself, as it
        // does for a private ttime by handing over to the unlock screen.
        waitFor(() -> view.isFinishing() || text(view, R.id.tvTitle).length() > 0);
        return view;
    }

    /**
     * Holds each built screen's controller, keyed by the screen. close() removes the entry, so a
     * screen closed twice or not built through build() throws a NullPointerException there. The
     * map is static and outlives a single test.
     */
    private static final java.util.Map<Activity, ActivityController<?>> screens = new java.util.HashMap<>();

    /** Builds a screen as the system would, keeping its controller. */
    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves a screen as the back key does: finished, paused, stopped and destroyed. */
    private static void close(Activity activity) {
        // finish() comes first so the screen sees itself finishing while its pause, stop and
        // destroy run.
        activity.finish();
        screens.remove(activity).pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    private static void confirm() {
        // Presses positive on the newest alert, then resets the shadow so a later wait for a
        // dialog does not find this one again. It then idles the main looper so the click's work
        // runs.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writeFromTheTtimeTabBuyingItsItem() throws Exception {
        logIn(member("Writer"));
        // The member has only cubes and no T-TIME item, so posting has to offer the item.
        buyCubes();
        MainActivity main = build(MainActivity.class, new Intent());
        RecyclerView list = ttimeTab(main);
        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = nextStartedActivity();
        TtimeWriteActivity write = build(TtimeWriteActivity.class, writeIntent);
        String title = "Walk " + System.nanoTime();
        fill(write, title);
        // Sets attendee limit 5, and private with a password; both are checked on the saved ttime.
        write.findViewById(R.id.tvAttendee5).performClick();
        write.findViewById(R.id.tvPrivate).performClick();
        ((EditText) write.findViewById(R.id.etPassword)).setText("pw123");

        // the place's point is picked on the map
        write.findViewById(R.id.btMap).performClick();
        Intent mapIntent = nextStartedActivity();
        LocationSettingsActivity map = build(LocationSettingsActivity.class, mapIntent);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.mvLocation).getView();
        // A touch a third of the way into the map picks a point. Menu item 1 saves it, and the lat
        // and lng it returns are handed to the write screen.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                mapView.getWidth() / 3f, mapView.getHeight() / 3f, 0));
        shadowOf(map).clickMenuItem(1);
        Intent point = shadowOf(map).getResultIntent();
        shadowOf(write).receiveResult(mapIntent, shadowOf(map).getResultCode(), point);

        // a member without a T-TIME item is offered one; buying it posts again
        shadowOf(write).clickMenuItem(Menu.FIRST);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Posting opens the item offer. This confirm buys the item, after which the post goes
        // through; the second confirm leads to the profile screen, and the write screen finishes.
        confirm();
        waitFor(() -> app.getString(R.string.ttime_write_posting_ok).equals(toast()));
        confirm();
        assertEquals(ProfileActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(write.isFinishing());
        // Handing the write result to the main screen makes it reload the list, where the new
        // title appears.
        shadowOf(main).receiveResult(writeIntent, shadowOf(write).getResultCode(), null);
        waitFor(() -> titles(list).contains(title));

        Ttime saved = myLatest();
        assertEquals(title, saved.getTitle());
        assertEquals(2, saved.getCategory());
        assertEquals(5, saved.getMemberAllowed());
        assertEquals("pw123", saved.getSecret());
        assertEquals("Central Park", saved.getPlace());
        // The saved point must equal the picked one within 1e-9. The check below that neither
        // coordinate is zero makes an unset point fail.
        assertEquals(point.getDoubleExtra("lat", 0), saved.getLat(), 1e-9);
        assertEquals(point.getDoubleExtra("lng", 0), saved.getLng(), 1e-9);
        assertTrue(saved.getLat() != 0 && saved.getLng() != 0);
        // The view screen, given the saved ttime as an extra, shows the start converted from UTC
        // to local time.
        assertEquals(DateUtil.getLocalDateTimeStringFromUtc(saved.getTimeBegin()),
                text(build(TtimeViewActivity.class, new Intent().putExtra("ttime", saved)), R.id.tvDate));
    }

    /** A picture from the gallery, cropped on the crop screen (the device has its storage mounted); returns it. */
    private java.io.File attachPicture(TtimeWriteActivity write) throws Exception {
        // Storage is mounted, and its public directory set to the storage directory, before the
        // picture is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        java.io.File picture = new java.io.File(app.getExternalFilesDir(null), "sketch.png");
        // A 64 by 48 bitmap filled with one color, written as PNG, is the picture the gallery
        // returns.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        write.findViewById(R.id.ivAttach).performClick();
        // the storage permissions are asked for and allowed
        Activity asking = build(com.karumi.dexter.DexterActivity.class, nextStartedActivity());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStartedActivity().getAction());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Intent pick = nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        Intent cropIntent = nextStartedActivity();
        CropImageActivity crop = build(CropImageActivity.class, cropIntent);
        // The crop screen's image view is searched for inside its imageView container. Crop menu
        // item 1 is tapped only once that view has a drawable.
        android.widget.ImageView shown = find(crop.findViewById(R.id.imageView), android.widget.ImageView.class);
        waitFor(() -> shown.getDrawable() != null);
        shadowOf(crop).clickMenuItem(1);
        assertTrue(crop.isFinishing());
        // The crop result makes the write screen show its image panel.
        shadowOf(write).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, write.findViewById(R.id.rlImage).getVisibility());
        return picture;
    }

    @Test
    public void aPlaceTheMapCannotFindIsToldAndGivesNoPoint() throws Exception {
        // as the write screen opens it for a typed place without a point
        LocationSettingsActivity map = build(LocationSettingsActivity.class, new Intent()
                .putExtra("place", "Nowhere " + System.nanoTime()).putExtra("edit", true));
        // The place name is made unique with nanoTime and opened for editing, so it cannot be
        // found. The screen says so, and saving gives no lat extra.
        waitFor(() -> app.getString(R.string.ttime_write_place_not_found).equals(toast()));
        shadowOf(map).clickMenuItem(1);
        assertFalse(shadowOf(map).getResultIntent().hasExtra("lat"));
    }

    @Test
    public void writeWithAnImageThroughTheCropScreen() throws Exception {
        logIn(member("Painter"));
        buyTtimeItems(1);
        TtimeWriteActivity write = build(TtimeWriteActivity.class, new Intent());
        String title = "Sketch " + System.nanoTime();
        fill(write, title);
        java.io.File picture = attachPicture(write);

        // the multipart answer reaches the screen's onPost
        shadowOf(write).clickMenuItem(Menu.FIRST);
        // Menu.FIRST posts. The write screen finishes once the answer arrives, and the posting
        // toast confirms it.
        waitFor(() -> write.isFinishing());
        assertEquals(app.getString(R.string.ttime_write_posting_ok), toast());
        assertTrue("the user's own picture stays", picture.exists());
        Ttime saved = myLatest();
        assertEquals(title, saved.getTitle());
        // the ttime's screen shows the uploaded picture
        TtimeViewActivity view = openByLink(Long.toString(saved.getTtimeId()));
        // The link opens the view screen, and its image is awaited until a BitmapDrawable is set.
        android.widget.ImageView image = (android.widget.ImageView) view.findViewById(R.id.ivImage);
        waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void aMorningStartInSeoulIsSavedAsItsUtcTime() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is switched for the whole test and restored in finally, so later tests
        // keep their own zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Seoul"));
        try {
            logIn(member("Early"));
            buyTtimeItems(1);
            TtimeWriteActivity write = build(TtimeWriteActivity.class, new Intent());
            fill(write, "Dawn " + System.nanoTime());
            // fill() set 18:30; this picks 08:00 instead.
            pickTime(write.findViewById(R.id.tvTime), 8, 0);
            shadowOf(write).clickMenuItem(Menu.FIRST);
            waitFor(() -> write.isFinishing());
            // tomorrow 08:00 in Seoul is 23:00 UTC of today
            Calendar begin = Calendar.getInstance();
            // Calendar.getInstance() now uses the Seoul zone. Tomorrow 08:00 there, formatted in
            // UTC nine hours earlier, is today 23:00; seconds are zeroed, and the milliseconds
            // drop out in the format.
            begin.add(Calendar.DAY_OF_MONTH, 1);
            begin.set(Calendar.HOUR_OF_DAY, 8);
            begin.set(Calendar.MINUTE, 0);
            begin.set(Calendar.SECOND, 0);
            java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            assertEquals(utc.format(begin.getTime()), myLatest().getTimeBegin());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anImageRemovedWithTheTrashButtonIsNotPosted() throws Exception {
        logIn(member("Doubter"));
        buyTtimeItems(1);
        TtimeWriteActivity write = build(TtimeWriteActivity.class, new Intent());
        fill(write, "Plain " + System.nanoTime());
        attachPicture(write);
        // The trash icon hides the image panel, and the ttime is then posted with no attachment.
        write.findViewById(R.id.ivDeleteImage).performClick();
        assertEquals(View.GONE, write.findViewById(R.id.rlImage).getVisibility());
        shadowOf(write).clickMenuItem(Menu.FIRST);
        waitFor(() -> write.isFinishing());
        assertEquals(app.getString(R.string.ttime_write_posting_ok), toast());
        assertEquals(null, myLatest().getAttach());
    }

    private static boolean shown(TtimeViewActivity view, int itemId) {
        // Tells whether a toolbar menu item is visible; the view screen shows its edit and copy
        // items according to the ttime's state.
        return ((android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    @Test
    public void hostEditsAnOpenTtimeAndCopiesAPastOne() throws Exception {
        logIn(member("Planner"));
        buyTtimeItems(3);
        String when = inDays(1);
        // The open ttime's start is kept so the test can check that it survives the edit.
        long open = addTtime("Draft " + System.nanoTime(), 1, null, when);
        String pastTitle = "Last year " + System.nanoTime();
        // inDays(-1) makes a ttime that is already past, the kind that offers copying.
        long past = addTtime(pastTitle, 4, null, inDays(-1));

        TtimeViewActivity view = openByLink(Long.toString(open));
        // Item 2 is edit, and the write screen it opens is filled with the ttime.
        assertTrue(shown(view, 2));
        shadowOf(view).clickMenuItem(2);
        Intent editIntent = nextStartedActivity();
        TtimeWriteActivity edit = build(TtimeWriteActivity.class, editIntent);
        assertTrue(text(edit, R.id.etTitle).startsWith("Draft "));
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Final plan");
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        waitFor(() -> edit.isFinishing());
        assertEquals(app.getString(R.string.ttime_write_editing_ok), toast());
        // Handing back the edit result makes the view reload its title, and the edit item stays.
        shadowOf(view).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        waitFor(() -> "Final plan".equals(text(view, R.id.tvTitle)));
        assertTrue(shown(view, 2));
        // The past ttime was added last, so it comes first; the edited one is second, and its
        // start is unchanged.
        assertEquals(when, mine().get(1).getTimeBegin());
        close(view);

        TtimeViewActivity ended = openByLink(Long.toString(past));
        // Item 4 copies an ended ttime into a new write screen, keeping the title and leaving the
        // date empty for a new one.
        assertTrue(shown(ended, 4));
        shadowOf(ended).clickMenuItem(4);
        Intent copyIntent = nextStartedActivity();
        TtimeWriteActivity copy = build(TtimeWriteActivity.class, copyIntent);
        assertEquals(app.getString(R.string.ttime_write_copied), toast());
        assertEquals(pastTitle, text(copy, R.id.etTitle));
        assertEquals("", text(copy, R.id.tvDate));
        pickDate(copy.findViewById(R.id.tvDate), 2);
        pickTime(copy.findViewById(R.id.tvTime), 10, 0);
        shadowOf(copy).clickMenuItem(Menu.FIRST);
        waitFor(() -> copy.isFinishing());
        assertEquals(app.getString(R.string.ttime_write_posting_ok), toast());
        shadowOf(ended).receiveResult(copyIntent, shadowOf(copy).getResultCode(), null);
        assertTrue(ended.isFinishing());
        Ttime copied = myLatest();
        assertEquals(pastTitle, copied.getTitle());
        // The copy is a new ttime, not the past one, and it is open.
        assertTrue(copied.getTtimeId() != past && copied.getOpened() == 1);
    }

    @Test
    public void writeRefusesAnEmptyTitleAndAPastDate() throws Exception {
        logIn(member("Hasty"));
        TtimeWriteActivity write = build(TtimeWriteActivity.class, new Intent());
        // Posting with nothing filled in stops at the title.
        shadowOf(write).clickMenuItem(Menu.FIRST);
        assertEquals(app.getString(R.string.ttime_write_enter_title), toast());

        // A date in the past is refused with a toast; the picker stays up and the field stays
        // empty.
        pickDate(write.findViewById(R.id.tvDate), -1);
        assertEquals(app.getString(R.string.ttime_write_invalid_date), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(write, R.id.tvDate));
    }

    @Test
    public void viewFromTheListThenJoinAndLeave() throws Exception {
        logIn(member("Host"));
        buyTtimeItems(1);
        String title = "Lunch " + System.nanoTime();
        addTtime(title, 1, null);
        // The host's ttime is viewed and joined by another member.
        logIn(member("Guest"));

        MainActivity main = build(MainActivity.class, new Intent());
        RecyclerView list = ttimeTab(main);
        waitFor(() -> titles(list).contains(title));
        // The row to tap is found by its title's position.
        list.getChildAt(titles(list).indexOf(title)).performClick();
        TtimeViewActivity view = next(TtimeViewActivity.class);
        // The nick only starts with Host, so startsWith is used. The place is loaded separately,
        // so both are awaited.
        waitFor(() -> text(view, R.id.tvNick).startsWith("Host") && text(view, R.id.tvPlace).length() > 0);
        assertEquals(title, text(view, R.id.tvTitle));
        assertEquals("Place of " + title, text(view, R.id.tvPlace));
        // The count reads joined members over the limit, with the infinity sign for no limit: 0/∞
        // before joining and 1/∞ after.
        assertEquals("0/\u221e", text(view, R.id.tvCount));

        view.findViewById(R.id.btJoin).performClick();
        waitFor(() -> app.getString(R.string.ttime_join_ok).equals(toast()));
        assertEquals("1/\u221e", text(view, R.id.tvCount));
        assertEquals(app.getString(R.string.ttime_leave), text(view, R.id.btJoin));

        // The same button now leaves the ttime, asking for confirmation first.
        view.findViewById(R.id.btJoin).performClick();
        confirm();
        waitFor(() -> app.getString(R.string.ttime_leave_ok).equals(toast()));
        assertEquals("0/\u221e", text(view, R.id.tvCount));
    }

    @Test
    public void hostKicksOutAGuestThenDeletesIt() throws Exception {
        String host = member("Boss");
        String guest = member("Noisy");
        logIn(host);
        buyTtimeItems(1);
        long id = addTtime("Party " + System.nanoTime(), 7, null);
        logIn(guest);
        // The guest joins through the API, so the host then sees one member in the grid.
        assertTrue(call(cb -> new TtimeApi().join(id, cb)).success);

        logIn(host);
        TtimeViewActivity view = openByLink(Long.toString(id));
        android.widget.GridView guests = (android.widget.GridView) view.findViewById(R.id.gvTtimeMembers);
        waitFor(() -> guests.getAdapter().getCount() == 1);
        // Tapping the guest opens a popup. Item 3 kicks the guest out after confirmation, which
        // empties the grid.
        guests.performItemClick(guests.getAdapter().getView(0, null, guests), 0, 0);
        pick(3);
        confirm();
        waitFor(() -> app.getString(R.string.ttime_kickout_ok).equals(toast()));
        assertEquals(0, guests.getAdapter().getCount());

        // Menu item 3 removes the ttime after confirmation and closes the screen.
        shadowOf(view).clickMenuItem(3);
        confirm();
        waitFor(() -> app.getString(R.string.ttime_remove_ok).equals(toast()));
        assertTrue(view.isFinishing());
        // The details callback gives a ttime or null. Wrapping it in a Result lets call() wait for
        // it, and false means the ttime is gone.
        assertFalse(call(cb -> new TtimeApi().getTtimeDetails(id, null, ttime -> cb.onResult(new Result(ttime != null)))).success);
    }

    @Test
    public void copiedAndSharedLinkOpensTheTtimeForAGuestByItsCode() throws Exception {
        logIn(member("Sharer"));
        buyTtimeItems(1);
        String title = "Picnic " + System.nanoTime();
        long id = addTtime(title, 8, null);
        TtimeViewActivity view = openByLink(Long.toString(id));
        // Item 5 copies the link to the clipboard; the code is the part after its last slash.
        shadowOf(view).clickMenuItem(5);
        assertEquals(app.getString(R.string.ttime_copy_link_done), toast());
        String link = ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("http://" + app.getString(R.string.APP_SCHEME_HOST) + "/t/"));
        String code = link.substring(link.lastIndexOf('/') + 1);

        // Item 6 shares through a chooser, whose wrapped intent's text starts with the title and
        // contains the link.
        shadowOf(view).clickMenuItem(6);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(title) && shared.contains(link));
        close(view);

        // the member logs out (the app's logout) and the device then holds no login at all, as one where nobody
        // has logged in (its anonymous session kept): the app's link opens the ttime by its code
        assertTrue(call(cb -> LoginManager.getInstance().logout(cb)).success);
        // Clearing the default preferences after logout removes any stored login.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("telderel://ttime/" + code));
        // The package manager must route the app scheme's ttime path to TtimeViewActivity.
        assertEquals(TtimeViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // Opened by code rather than by id, the ttime is shown on the logged-out device.
        TtimeViewActivity guestView = openByLink(code);
        assertEquals(title, text(guestView, R.id.tvTitle));
        assertEquals("Place of " + title, text(guestView, R.id.tvPlace));
    }

    @Test
    public void aGuestWithNoSessionSeesTheTtimeAndItsComments() throws Exception {
        logIn(member("Opener"));
        buyTtimeItems(1);
        String title = "Fair " + System.nanoTime();
        long id = addTtime(title, 3, null);
        // The comment is of type TTIME, with the ttime as its parent.
        Comment c = new Comment();
        c.setCommentType(Comment.CommentType.TTIME.getValue());
        c.setParent(id);
        c.setMessage("See you there");
        assertTrue(call(cb -> new CommentApi().add(c, cb)).success);
        // a device where nobody has logged in, holding no session yet
        assertTrue(call(cb -> LoginManager.getInstance().logout(cb)).success);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Clearing the cookie store as well leaves no session at all.
        app.getCookieStore().clear();

        // the screen asks for the ttime and its comments at once; both answers are in before it reads either
        TtimeViewActivity view = build(TtimeViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("telderel://ttime/" + id)));
        // A fixed one-second sleep gives both requests time to be answered; the comment and the
        // title are then read as they stand.
        Thread.sleep(1000);
        assertEquals("See you there", row(comments(view, 1), 0));
        assertEquals(title, text(view, R.id.tvTitle));
    }

    @Test
    public void privateTtimeAsksForItsPassword() throws Exception {
        logIn(member("Keeper"));
        buyTtimeItems(1);
        long id = addTtime("Secret " + System.nanoTime(), 2, "open-sesame");
        // Makes 21 comments, one more than a page of 20, so showing them all needs the second
        // page.
        for (int i = 1; i <= 21; i++) {
            Comment c = new Comment();
            c.setCommentType(Comment.CommentType.TTIME.getValue());
            c.setParent(id);
            c.setMessage("Note " + i);
            assertTrue(call(cb -> new CommentApi().add(c, cb)).success);
        }
        logIn(member("Visitor"));

        TtimeViewActivity view = openByLink(Long.toString(id));
        // Without the password, the view screen finishes and starts the unlock screen.
        assertTrue(view.isFinishing());
        TtimeUnlockActivity unlock = next(TtimeUnlockActivity.class);
        ((EditText) unlock.findViewById(R.id.etPassword)).setText("wrong");
        unlock.findViewById(R.id.btUnlock).performClick();
        waitFor(() -> app.getString(R.string.ttime_unlock_invalid).equals(toast()));

        ((EditText) unlock.findViewById(R.id.etPassword)).setText("open-sesame");
        // The right password starts a new view screen with the private mark shown.
        unlock.findViewById(R.id.btUnlock).performClick();
        TtimeViewActivity opened = next(TtimeViewActivity.class);
        waitFor(() -> text(opened, R.id.tvTitle).startsWith("Secret "));
        assertEquals(View.VISIBLE, opened.findViewById(R.id.fatPrivate).getVisibility());
        // its comments, the second page too, are read with the password
        assertEquals("Note 21", row(comments(opened, 21), 20));
    }

    /** Sends a comment as the screen does: typed, then the enter icon. */
    private static void comment(TtimeViewActivity view, String message) {
        ((EditText) view.findViewById(R.id.etComment)).setText(message);
        view.findViewById(R.id.ivEnter).performClick();
    }

    private static ListView comments(TtimeViewActivity view, int count) {
        // Waits for exactly count rows in the adapter, then returns the list.
        ListView list = (ListView) view.findViewById(R.id.lvTtimeMessage);
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** The text a comment row shows. */
    private static String row(ListView list, int position) {
        // getView with no view to reuse builds a fresh row, so rows that are not laid out can be
        // read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void pick(int itemId) {
        // Calls the latest popup's item listener directly with that popup's item of the given id.
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void commentsAddReplyAndDelete() throws Exception {
        String talker = member("Talker");
        String replier = member("Replier");
        // The talker's id is kept; the replier's id comes from its logIn inside the sendTalk call
        // below.
        int talkerId = logIn(talker);
        buyTtimeItems(1);
        long id = addTtime("Talk " + System.nanoTime(), 4, null);
        TtimeViewActivity view = openByLink(Long.toString(id));
        comment(view, "Welcome all");
        assertEquals("Welcome all", row(comments(view, 1), 0));
        close(view);

        // logIn(replier) runs first, as an argument. It switches members and gives the sender id
        // for a talk from the replier to the talker.
        server.sendTalk(logIn(replier), talkerId, "Hi");
        TtimeViewActivity other = openByLink(Long.toString(id));
        comments(other, 1);
        comment(other, "Me too");
        ListView list = comments(other, 2);
        // a tap on the host's row offers the member menu; "message" addresses the reply
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Row 0 is the host's comment. Item 2 of its menu sets tvBuddy to the host's nick, and the
        // reply is then stored with that nick before the text.
        pick(2);
        assertEquals("Talker", text(other, R.id.tvBuddy));
        comment(other, "Thanks");
        comments(other, 3);
        assertEquals("Talker Thanks", row(list, 2));

        // Row 1 is the replier's own comment. Its edit icon's menu item 2 deletes it after
        // confirmation, leaving two rows.
        View mine = list.getAdapter().getView(1, null, list);
        mine.findViewById(R.id.ivEdit).performClick();
        pick(2);
        confirm();
        comments(other, 2);
        assertEquals("Welcome all", row(list, 0));
        assertEquals("Talker Thanks", row(list, 1));

        // back with a comment typed asks once whether to leave, and the screen stays meanwhile
        EditText editor = (EditText) other.findViewById(R.id.etComment);
        editor.setText("Unsent");
        editor.requestFocus();
        // Dialogs are reset so the count below holds only what the back key brings up; both key
        // down and key up go through the screen.
        ShadowDialog.reset();
        other.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(other.isFinishing());
    }

    @Test
    public void commentRefusedWithoutChatItemAndWhenBlockedByTheHost() throws Exception {
        String host = member("Strict");
        String stranger = member("Stranger");
        logIn(host);
        buyTtimeItems(1);
        long id = addTtime("Quiet " + System.nanoTime(), 6, null);
        TtimeViewActivity view = openByLink(Long.toString(id));
        comment(view, "Rules first");
        comments(view, 1);
        close(view);

        int strangerId = logIn(stranger);
        TtimeViewActivity other = openByLink(Long.toString(id));
        ListView list = comments(other, 1);
        // a tap on the message itself picks its sender for a reply
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvMessage).performClick();
        // Tapping the message text of the host's comment addresses the reply to its sender.
        comment(other, "Hello you");
        // The stranger has no chat item, so the toast is comment_no_chat_item with {1} as 0. The
        // item list is opened, and the text stays in the field.
        waitFor(() -> toast() != null);
        assertEquals(app.getString(R.string.comment_no_chat_item).replace("{1}", "0"), toast());
        assertEquals(ItemListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // the refused comment stays typed
        assertEquals("Hello you", text(other, R.id.etComment));
        close(other);

        logIn(host);
        // The host blocks the stranger through BuddyApi. The stranger's next comment is refused,
        // and the list keeps one row.
        assertTrue(call(cb -> new BuddyApi().blockMember(strangerId, cb)).success);
        logIn(stranger);
        TtimeViewActivity again = openByLink(Long.toString(id));
        comments(again, 1);
        comment(again, "Hello all");
        waitFor(() -> app.getString(R.string.blocked_by_host).equals(toast()));
        assertEquals(1, comments(again, 1).getAdapter().getCount());
    }

}
