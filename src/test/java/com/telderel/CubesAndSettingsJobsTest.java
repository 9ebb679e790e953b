/*
 * Exercises the cube shop, the item shop, notices, the settings screens, dev settings, the content
 * provider and the install-referrer broadcast. Each test logs in a fresh member on the server from
 * JobTest and builds activities with Robolectric. Tests act as a user would by clicking list rows
 * and dialog buttons, then poll with waitFor until the screen or the server shows the result. The
 * helpers share state through Robolectric's latest-dialog and latest-toast records, so each check
 * reads what the step just before it produced. Test purchases are static in IabHelper and are
 * cleared after every test.
 */
package com.telderel;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.karumi.dexter.DexterActivity;
import com.telderel.activity.AccountActivity;
import com.telderel.activity.CubeActivity;
import com.telderel.activity.DevSettingsActivity;
import com.telderel.activity.GuideActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.NoticeListActivity;
import com.telderel.activity.SettingsListActivity;
import com.telderel.activity.WebviewActivity;
import com.telderel.api.MemberService;
import com.telderel.domain.NoticeInfo;
import com.telderel.domain.Result;
import com.telderel.helper.error.IabHelper;
import com.telderel.session.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: cubes, items, notices, settings, dev settings, the provider and the referrer receiver. */
public class CubesAndSettingsJobsTest extends JobTest {

    @After
    public void forgetTestPurchases() {
        // Test purchases are static in IabHelper; without clearing, a purchase left unconsumed by
        // one test would be credited in the next.
        IabHelper.clearTestPurchases();
    }

    /** A member made on the server, logged in as the app does it from what LoginByEmailActivity stores. */
    private int logIn() throws Exception {
        String email = newEmail();
        // A unique email per call, with the part before "@" as the nickname, keeps members from
        // different tests apart on the shared server.
        int memberId = server.addMember(email, "secret12", email.split("@")[0]);
        storeLogin(app, email, "secret12");
        logInStored();
        return memberId;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown, so a test can assert that none
        // appeared.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this call is kept only for whatever waitFor does
        // before it checks the condition.
        waitFor(() -> true);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the cube screen, taps a package row and waits until the balance shows the given value. */
    private ActivityController<CubeActivity> buyCubes(Intent intent, int row, String balance) {
        ActivityController<CubeActivity> controller = Robolectric.buildActivity(CubeActivity.class, intent).setup();
        CubeActivity activity = controller.get();
        ListView packages = activity.findViewById(R.id.lvCube);
        // The list fills asynchronously, so the click waits until all three packages are present.
        waitFor(() -> packages.getAdapter().getCount() == 3);
        packages.performItemClick(null, row, row);
        // The balance is polled because the purchase is credited on the server and then shown only
        // after a round trip.
        waitFor(() -> balance.equals(text(activity, R.id.tvMyCube)));
        return controller;
    }

    @Test
    public void buyingCubesCreditsThemOnTheServerAndShowsTheBalance() throws Exception {
        logIn();
        // The queued test purchase matches the second package row, hence row 1 and a balance of
        // 550.
        IabHelper.addTestPurchase("cube_550");
        CubeActivity activity = buyCubes(new Intent(app, CubeActivity.class), 1, "550").get();
        assertEquals("550 cubes were added.", dialogMessage());
        // Package names and prices are both checked, so both columns of each row must be visible.
        assertTrue(visibleTexts(activity).containsAll(Arrays.asList("100 cubes", "$ 0.99", "550 cubes", "$ 4.99")));
    }

    @Test
    public void anUnpaidPurchaseOrOneMadeForAnotherMemberCreditsNothing() throws Exception {
        logIn();
        ActivityController<CubeActivity> first = Robolectric.buildActivity(CubeActivity.class,
                new Intent(app, CubeActivity.class)).setup();
        ListView list = first.get().findViewById(R.id.lvCube);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // the billing stand-in answers unpaid: the flow ends as cancelled, nothing is sent
        list.performItemClick(null, 0, 0);
        waitFor(() -> true);
        assertEquals("0", text(first.get(), R.id.tvMyCube));
        // No dialog at all proves nothing was credited, and also that no error was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // paid, but the screen is left before the purchase comes back: it stays unconsumed
        IabHelper.addTestPurchase("cube_100");
        list.performItemClick(null, 0, 0);
        // The screen is destroyed straight after the click, before the purchase result can be
        // handled.
        first.pause().stop().destroy();

        // another member opens the cube screen on this device: the purchase's payload is not theirs
        LoginManager.instance = null;
        logIn();
        CubeActivity second = Robolectric.buildActivity(CubeActivity.class,
                new Intent(app, CubeActivity.class)).setup().get();
        ListView secondList = second.findViewById(R.id.lvCube);
        View progress = second.findViewById(R.id.progressBar);
        // Waiting until the progress bar is gone makes sure any pending-purchase handling has
        // finished before the balance is checked.
        waitFor(() -> secondList.getAdapter().getCount() == 3 && progress.getVisibility() == View.GONE);
        assertEquals("0", text(second, R.id.tvMyCube));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void itemShopSendsAMemberShortOfCubesToBuyThemThenSellsTheItem() throws Exception {
        logIn();
        IabHelper.addTestPurchase("cube_100");
        ActivityController<ItemListActivity> shop = Robolectric.buildActivity(ItemListActivity.class,
                new Intent(app, ItemListActivity.class)).setup();
        ListView items = shop.get().findViewById(R.id.lvItem);
        // Four items are listed, and row 0 is the Chat item.
        waitFor(() -> items.getAdapter().getCount() == 4);
        // Chat costs 10 cubes and the new member has none
        items.performItemClick(null, 0, 0);
        assertEquals("You don't have enough cubes. Buy cubes now?", dialogMessage());
        confirmDialog();
        // The positive button of the shortage dialog starts the cube screen; its intent is
        // captured and then built by hand.
        Intent cubeScreen = nextStartedActivity();
        // The shop is paused and stopped, as it would be when the cube screen covers it.
        shop.pause().stop();
        buyCubes(cubeScreen, 0, "100").pause().stop().destroy();
        // Coming back to the shop must re-read the balance: 100 after buying cubes.
        shop.restart().start().resume();
        assertEquals("100", text(shop.get(), R.id.tvCubeCount));

        items.performItemClick(null, 0, 0);
        assertEquals("Buy Chat?", dialogMessage());
        confirmDialog();
        // 100 cubes minus the item's 10 gives 90.
        waitFor(() -> "90".equals(text(shop.get(), R.id.tvCubeCount)));
        assertEquals("You bought Chat.", ShadowToast.getTextOfLatestToast());
        // the list is loaded again with the count the member now has
        waitFor(() -> visibleTexts(shop.get()).containsAll(Arrays.asList("Chat", "You have 1", "10 cubes")));
    }

    @Test
    public void noticesLoadPageByPageAndOneOpensOnTheServersNoticePage() throws Exception {
        // The nanoTime tag keeps notices left by other tests from matching.
        String tag = "N" + System.nanoTime();
        // The oldest notice is added before the twenty others.
        int oldest = server.addNotice(null, tag + " oldest", "First line\nSecond line");
        for (int i = 0; i < 20; i++) {
            server.addNotice(null, tag + " " + i, "Contents " + i);
        }
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class,
                new Intent(app, NoticeListActivity.class)).setup().get();
        ListView list = notices.findViewById(R.id.lvNotice);
        waitFor(() -> list.getAdapter().getCount() >= 20);
        int[] row = {-1};
        waitFor(() -> {
            // Each poll scrolls to the last row, as a user reaching the end of the list would.
            list.setSelection(list.getAdapter().getCount() - 1);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((NoticeInfo) list.getAdapter().getItem(i)).noticeId == oldest) {
                    row[0] = i;
                }
            }
            // The oldest notice must sit at row 20 or later and also be on screen, so it arrived
            // only after the first twenty rows.
            return row[0] >= 20 && visibleTexts(notices).contains(tag + " oldest");
        });
        list.performItemClick(null, row[0], row[0]);
        Intent page = nextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The expected URL is built from the server's service URL and the notice's id.
        String url = server.getServiceUrl() + "Common.action?getNotice=&noticeId=" + oldest;
        assertEquals(url, page.getStringExtra("url"));
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        try (InputStream in = new URL(url).openStream()) {
            // The page is fetched directly. The notice's line break must come back as "<br>" under
            // an h2 title.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html, html.contains("<h2>" + tag + " oldest</h2>") && html.contains("First line<br>Second line"));
        }
    }

    /** The views of a type under a view, in layout order. */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // The search is depth-first, and a parent is added before its children, so the results
        // come out in layout order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Sets the quiet time dialog's pickers as a user turns them, then taps OK. */
    private static void setQuietTime(int startHour, int startMinute, int endHour, int endMinute) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<TimePicker> pickers = find(dialog.getWindow().getDecorView(), TimePicker.class, new ArrayList<>());
        // The first picker in layout order sets the start time, and the second sets the end time.
        pickers.get(0).setHour(startHour);
        pickers.get(0).setMinute(startMinute);
        pickers.get(1).setHour(endHour);
        pickers.get(1).setMinute(endMinute);
        confirmDialog();
    }

    @Test
    public void settingsShowTheVersionAndOpenTheGeneralNotificationAndAccountScreens() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                new Intent(app, SettingsListActivity.class)).setup().get();
        // The version string is read from the settings header.
        assertEquals("1.0", text(settings, R.id.tvVersion));
        ListView menu = settings.findViewById(R.id.lvItem);

        // general: translation of received talks, on by default, tapped off
        android.app.Activity general = openSettingsRow(menu, 0);
        assertTrue(visibleTexts(general).contains("Translate messages"));
        tapPreference(general, 0);
        // The default of true in the read means false proves a false value was stored.
        assertFalse(prefs.getBoolean("translation_enabled", true));

        // notifications: the alert chosen, quiet time from 22:30 to 23:15, then sound and vibration off
        android.app.Activity notifications = openSettingsRow(menu, 1);
        tapPreference(notifications, 1);
        // the dialog's window is attached on a later frame, and a tapped choice closes it on the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The chosen index is stored as a string: item 1 gives "1".
        assertEquals("1", prefs.getString("noti_sound_mode", null));
        assertTrue(visibleTexts(notifications).contains("Vibration"));
        tapPreference(notifications, 3);
        setQuietTime(22, 30, 23, 15);
        // A default of -1 makes a missing key fail the check instead of matching a real hour or
        // minute.
        assertEquals(22, prefs.getInt("time_time_start_hour", -1));
        assertEquals(30, prefs.getInt("time_time_start_min", -1));
        assertEquals(23, prefs.getInt("time_time_end_hour", -1));
        assertEquals(15, prefs.getInt("time_time_end_min", -1));
        assertTrue(prefs.getBoolean("time_time_enabled", false));
        tapPreference(notifications, 0);
        assertFalse(prefs.getBoolean("noti_enabled", true));

        menu.performItemClick(null, 2, 2);
        // Row 2 of the settings menu leads to the account screen.
        assertEquals(AccountActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void generalSettingsOpenTheGuideShowingTheServersPages() throws Exception {
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                new Intent(app, SettingsListActivity.class)).setup().get();
        tapPreference(openSettingsRow(settings.findViewById(R.id.lvItem), 0), 1);
        Intent next = nextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        final ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // The wait lasts until the adapter is set and the first page's image has a drawable,
        // meaning the server's pages have loaded.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.ivGuide)).getDrawable() != null);
        // There is one indicator per page, and more than one page.
        assertEquals(pager.getAdapter().getCount(), ((LinearLayout) guide.findViewById(R.id.llPageInfo)).getChildCount());
        assertTrue(pager.getAdapter().getCount() > 1);
    }

    @Test
    public void aQuietTimeThatDoesNotStartBeforeItEndsIsRefusedUnlessTurnedOff() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                new Intent(app, SettingsListActivity.class)).setup().get();
        android.app.Activity notifications = openSettingsRow(settings.findViewById(R.id.lvItem), 1);
        tapPreference(notifications, 3);
        // 23:00 to 07:00 starts after it ends, which is refused.
        setQuietTime(23, 0, 7, 0);
        assertEquals("The begin time must be earlier than the end time.", ShadowToast.getTextOfLatestToast());
        // A refused time stores nothing, not even the start hour.
        assertFalse(prefs.contains("time_time_start_hour"));

        // turned off as it opens (both times 00:00), it is stored off
        tapPreference(notifications, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refused times were never saved, so the dialog opens at 00:00–00:00, which would be
        // refused again if the checkbox were left on.
        find(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(false);
        confirmDialog();
        // The default of true in the read proves a false value was stored, even though the times
        // are invalid.
        assertFalse(prefs.getBoolean("time_time_enabled", true));
    }

    /** Answers the system's permission prompt that Dexter's screen raised, granting only the given ones. */
    private void answerPermissionPrompt(String... granted) throws Exception {
        Intent prompt = nextStartedActivity();
        // The activity Dexter started is built so that its permission request can be answered.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        List<String> grantedList = Arrays.asList(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each requested permission is granted only if it is listed; all others are denied.
            results[i] = grantedList.contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The permissions are also granted on the shadow application, so later permission checks
        // agree with the answer just given.
        shadowOf(app).grantPermissions(granted);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        waitFor(() -> true);
    }

    @Test
    public void thePermissionCheckListsWhatIsDeniedThenSaysAllAreGranted() throws Exception {
        // the label the system gives the permission (Robolectric's package manager knows none)
        PermissionInfo location = new PermissionInfo();
        location.name = Manifest.permission.ACCESS_FINE_LOCATION;
        location.nonLocalizedLabel = "precise location";
        shadowOf(app.getPackageManager()).addPermissionInfo(location);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                new Intent(app, SettingsListActivity.class)).setup().get();
        ListView menu = settings.findViewById(R.id.lvItem);
        menu.performItemClick(null, 3, 3);
        answerPermissionPrompt(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        // Location is the only permission not granted, so the dialog lists just its label followed
        // by the app's explanation string.
        assertEquals("Some permissions are denied:\n\nprecise location - "
                + app.getString(R.string.permission_write_access_fine_location), dialogMessage());

        menu.performItemClick(null, 3, 3);
        // Storage and account access were granted in the first round and stay granted; granting
        // location now completes the set.
        answerPermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("All permissions are granted.", ShadowToast.getTextOfLatestToast());
    }

    /** The row of a support preference screen with the title, scrolled to as a user does. */
    private static View devPreference(android.app.Activity screen, String title) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView binds only the rows near the screen, so each position is scrolled to
            // and the test waits for its holder before reading the title.
            list.scrollToPosition(i);
            int position = i;
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(title)) {
                return row;
            }
        }
        // Reached only when no row carries the title.
        throw new AssertionError("no preference " + title);
    }

    /** Taps a dev setting and waits for the toast it ends with. */
    private static String tapDevPreference(android.app.Activity screen, String title) {
        // Clearing the toast record first makes sure the toast read afterwards came from this tap.
        ShadowToast.reset();
        devPreference(screen, title).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void devSettingsGetTheServerRequestAdminModeClearAppDataAndDeleteTheServer() throws Exception {
        int memberId = logIn();
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                new Intent(app, SettingsListActivity.class)).setup().get();
        ListView menu = settings.findViewById(R.id.lvItem);
        // the hidden gesture: five swipes to the right, under the menu's rows
        float y = menu.getHeight() - 2;
        for (int i = 0; i < 5; i++) {
            menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
            // Each pair is a 10 ms swipe from x 20 to x 120, five times over.
            menu.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 120, y, 0));
        }
        Intent next = nextStartedActivity();
        assertEquals(DevSettingsActivity.class.getName(), next.getComponent().getClassName());
        DevSettingsActivity dev = Robolectric.buildActivity(DevSettingsActivity.class, next).setup().get();
        // Mode 0 is MODE_PRIVATE; the file name is the package name plus ".dev_settings".
        SharedPreferences devPrefs = app.getSharedPreferences(app.getPackageName() + ".dev_settings", 0);

        // The toast lists the three server URLs, one per line.
        assertEquals("Server changed:\n" + server.getServiceUrl() + "\n" + server.getPhotoUrl() + "\n"
                + server.getPurchaseUrl(), tapDevPreference(dev, "Get server information"));
        // The preference summary shows the service URL followed by a space.
        assertEquals(server.getServiceUrl() + " ", ((TextView) devPreference(dev, "Service URL")
                .findViewById(android.R.id.summary)).getText().toString());
        assertEquals(server.getPurchaseUrl(), devPrefs.getString("dev_server_url_purchase", null));

        // The member is not an admin yet, so the request is refused and admin mode stays off.
        assertEquals("You don't have permission to do this.", tapDevPreference(dev, "Request admin mode"));
        assertFalse(app.isAdminMode());
        // Once the server marks the member as admin, the same request turns admin mode on.
        server.setAdmin(memberId, true);
        assertEquals("Admin mode is on.", tapDevPreference(dev, "Request admin mode"));
        assertTrue(app.isAdminMode());

        // Robolectric records the request; a device would wipe the data and stop the app
        assertEquals("Done.", tapDevPreference(dev, "Clear app data"));
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());

        // Clearing removes the stored service URL, and the base URL no longer points at the test
        // server.
        assertEquals("The server settings were cleared.", tapDevPreference(dev, "Clear server information"));
        assertFalse(devPrefs.contains("dev_server_url"));
        assertFalse(app.getBaseUrl().startsWith(server.getServiceUrl()));
    }

    @Test
    public void devSettingsLeftBeforeAFailedServerAnswerStillTellIt() throws Exception {
        SharedPreferences devPrefs = app.getSharedPreferences(app.getPackageName() + ".dev_settings", 0);
        // The stored service URL points at a port that is expected to refuse connections, so the
        // request fails.
        devPrefs.edit().putString("dev_server_url", "http://127.0.0.1:1/service/").commit();
        ActivityController<DevSettingsActivity> dev = Robolectric.buildActivity(DevSettingsActivity.class).setup();
        ShadowToast.reset();
        devPreference(dev.get(), "Get server information").performClick();
        // The screen is gone before the failure arrives, yet the toast is still shown.
        dev.pause().stop().destroy();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get the server information: error_unknown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProviderAnswersTheEncryptedRewardRowOnlyForALoggedInMember() throws Exception {
        Uri info = Uri.parse("content://com.telderel/info");
        // With no login, the provider still returns a row, but its data column is null.
        try (Cursor nobody = app.getContentResolver().query(info, null, "reward.install", null, null)) {
            assertTrue(nobody.moveToFirst());
            assertNull(nobody.getString(nobody.getColumnIndex("data")));
        }
        int memberId = logIn();
        try (Cursor reward = app.getContentResolver().query(info, null, "reward.install", null, null)) {
            assertTrue(reward.moveToFirst());
            // The data column is Base64 without line wraps; decoding it gives the encrypted text
            // that the server decrypts.
            String data = new String(Base64.decode(reward.getString(reward.getColumnIndex("data")), Base64.NO_WRAP));
            // The decrypted JSON starts with the logged-in member's id.
            assertTrue(server.decrypt(data).startsWith("{\"memberId\":" + memberId + ","));
        }
        // Any selection other than "reward.install" gets no cursor at all.
        assertNull(app.getContentResolver().query(info, null, "other", null, null));
    }

    @Test
    public void anInstallReferrerIsStoredAndSentWithTheMembersInfo() throws Exception {
        // The broadcast is limited to the app's own package, so only its own receiver gets the
        // referrer.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_campaign=spring"));
        waitFor(() -> true);
        int memberId = logIn();
        Result[] saved = new Result[1];
        // Saving member info sends the stored referrer, which the server then records for this
        // member.
        new MemberService().setMemberInfo(LoginManager.getInstance().getMemberDetails(), result -> saved[0] = result);
        waitFor(() -> saved[0] != null);
        assertTrue(saved[0].success);
        assertEquals("utm_source=friend&utm_campaign=spring", server.getReferrer(memberId));
    }
}
