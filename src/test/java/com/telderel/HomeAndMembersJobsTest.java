/*
 * Robolectric tests that drive the home screen, member list, profiles, photos, buddies and
 * location sending as a logged-in member, against the BackendServer held in the inherited server
 * field, which every test shares. Each test makes its members through logIn or member(), which log
 * in afresh and, for member(), send a profile and a stored location through MemberService. It then
 * builds activities, reads the intents they start through next(), and hands each screen's result
 * back by hand with receiveResult. Asynchronous work is awaited by polling with waitFor, and
 * layOut forces a measure and layout so that list rows exist. Shared state lives in lastEmail,
 * lastProfile, the static ShadowKoreanGeocoder.offline flag and the default Locale, and the last
 * two are always restored in finally blocks.
 */
package com.telderel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telderel.activity.BuddyActivity;
import com.telderel.activity.CropImageActivity;
import com.telderel.activity.CubeActivity;
import com.telderel.activity.DateDialogActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.LocationSearchActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.MemberListSettingsActivity;
import com.telderel.activity.NoticeListActivity;
import com.telderel.activity.PhotoViewActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.SettingsListActivity;
import com.telderel.activity.TalkRoomListActivity;
import com.telderel.activity.TtimeSearchActivity;
import com.telderel.api.MemberService;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.session.LoginManager;
import com.telderel.session.TalkReceivingManager;
import com.telderel.view.RangeSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: home, member list, profiles, photos and buddies, logged in, against the server stand-in. */
@Config(shadows = {ShadowPlayServicesLocation.class, HomeAndMembersJobsTest.ShadowKoreanGeocoder.class})
public class HomeAndMembersJobsTest extends JobTest {
    // Every member in these tests gets this one password, so logInAs can log in with any email
    // made here without the test keeping track of passwords.
    private static final String PASSWORD = "secret12";

    /**
     * The device's geocoder (Robolectric's answers nothing): Busan south of 36°N, Seoul north of it, the sea
     * (no city) south of 34°N; it fails while the device is offline.
     */
    @Implements(Geocoder.class)
    public static class ShadowKoreanGeocoder {
        /**
         * Static, so a test can change the answer for whatever Geocoder the app creates. Tests set
         * it back in a finally block, so later lookups in the same run succeed again.
         */
        static boolean offline;

        /**
         * Ignores maxResults and always returns a single address, or throws while offline. For
         * example, latitude 33.5 gives no city line, 35.1796 gives Busan and 37.5 gives Seoul.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (offline) {
                throw new IOException("offline");
            }
            Address address = new Address(Locale.KOREA);
            address.setAddressLine(0, "street");
            address.setAddressLine(1, "Korea");
            if (latitude >= 34) {
                address.setAddressLine(2, latitude < 36 ? "Busan" : "Seoul");
            }
            return Collections.singletonList(address);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // home
    // ---------------------------------------------------------------------------------------------

    @Test
    public void homeShowsTabsDrawerSearchBadgeLocationAndExitsOnBack() throws Exception {
        // This member's talk is what later puts the unread count on the badge.
        int other = server.addMember(newEmail(), PASSWORD, "Talker");
        int me = logIn("Home");
        // The talk is both sent and fetched into the local talk database before MainActivity is
        // built, so the badge already counts it as "1" when the screen opens.
        server.sendTalk(other, me, "hello");
        receiveTalks();
        // Permissions and the fused last location must be in place before setup(), because the
        // screen reads the location while it starts.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(37.5665, 126.978);

        // setup() takes the activity through create, start and resume, so its first started intent
        // is already queued when next() is called.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // a member without a photo is sent to the photos of the own profile
        Intent profile = next();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getIntExtra("memberId", 0));
        assertEquals(3, profile.getIntExtra("tab", 0));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_member), tabs.getTabAt(2).getText());
        // The count is "1" because exactly one talk came in, through receiveTalks above.
        assertEquals("1", ((TextView) main.findViewById(R.id.tvNotiCount)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuNoti).getVisibility());
        main.findViewById(R.id.menuNoti).performClick();
        // next() takes each started intent off the queue, so every later call sees only the screen
        // started after this point.
        assertEquals(TalkRoomListActivity.class.getName(), next().getComponent().getClassName());

        // the search goes to the tab shown: the ttime tab opens its search screen
        tabs.getTabAt(1).select();
        // Menu item 1001 is the search action, and with tab index 1 selected it starts the ttime
        // search screen.
        shadowOf(main).clickMenuItem(1001);
        assertEquals(TtimeSearchActivity.class.getName(), next().getComponent().getClassName());
        // the location permission granted, the device's last location is stored
        permissionScreens();
        // The location is stored asynchronously after the permission screens run, so the test
        // polls until the app holds one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getLastLocation() != null;
            }
        });
        // The stored point must equal the point given to deviceAt, checked within 1e-9 degrees.
        assertEquals(37.5665, app.getLastLocation().getLatitude(), 1e-9);
        assertEquals(126.978, app.getLastLocation().getLongitude(), 1e-9);

        // Each row pairs a drawer view id with what it should start: a class name for screens of
        // the app, or an action for the two intents that carry no component (support mail and
        // invites).
        Object[][] rows = {{R.id.llTalk, TalkRoomListActivity.class.getName()},
                {R.id.llCube, CubeActivity.class.getName()}, {R.id.llItem, ItemListActivity.class.getName()},
                {R.id.llNotice, NoticeListActivity.class.getName()}, {R.id.llBuddy, BuddyActivity.class.getName()},
                {R.id.llSettings, SettingsListActivity.class.getName()},
                {R.id.nav_header_container, ProfileActivity.class.getName()},
                {R.id.llSupport, Intent.ACTION_SENDTO}, {R.id.llInvites, Intent.ACTION_SEND}};
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            Intent started = next();
            // An intent with a component is compared by class name, and one without by its action.
            // This is how a single table can cover both kinds of row.
            assertEquals(row[1], started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction());
        }

        // back asks before exiting (the exit dialog with its ad)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // clickOk also idles the main looper, so the dialog's click handler has run before
        // isFinishing is checked.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // member list
    // ---------------------------------------------------------------------------------------------

    @Test
    public void memberListIsPagedFilteredBySettingsAndSearched() throws Exception {
        // This named region with its point is what the location search finds by name later, and
        // the member list is then sorted by distance from this point.
        server.addRegion("Seoul", "Gangnam", 37.4979, 127.0276);
        // the server is shared: other tests' members are younger or have no gender
        member("Far", 0, "1947-1-1", 35.1796, 129.0756);
        member("Near", 0, "1948-6-1", 37.50, 127.03);
        // Zoltan differs from Near only in gender 1. This is why the gender filter removes Zoltan
        // and only a keyword search brings him back.
        member("Zoltan", 1, "1948-6-1", 37.50, 127.03);
        member("Old", 0, "1930-1-1", 37.50, 127.03);
        // Twenty more members fill out a full page, so the list has a second page to load.
        for (int i = 0; i < 20; i++) {
            server.addMember(newEmail(), PASSWORD, "Filler" + i);
        }
        int me = logIn("Viewer");
        // The viewer gets a photo first, so MainActivity doesn't send them to their own photos
        // instead of showing the list.
        addPhotoFromAlbum(me);
        LoginManager.instance = null;
        // Logs the same member in again after the photo was added, so LoginManager starts over
        // from the stored login.
        logInAs(lastEmail);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rvMember);
        // 20 a page (with an ad row after every 10 rows), scrolling brings the next page
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(0);
                layOut(main);
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                layOut(main);
                return list.getAdapter().getItemCount() > 22;
            }
        });
        // an ad drawn in a row that showed a member without photos shows its icon and the sponsored label
        list.scrollToPosition(0);
        layOut(main);
        // Scrolling to the top first and then to position 20 makes the ad bind into a row holder
        // that had shown a member, which is the case the assertions check.
        list.scrollToPosition(20);
        layOut(main);
        View ad = list.findViewHolderForAdapterPosition(20).itemView;
        assertEquals(main.getString(R.string.ad_sponsored), ((TextView) ad.findViewById(R.id.tvPhotoCount)).getText().toString());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.tvPhotoCount).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ivPhoto).getVisibility());

        // women 75 to 80, nearest first to a place found by name
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(2).select();
        // With the member tab (index 2) selected, menu item 1002 opens MemberListSettingsActivity,
        // and its intent is kept so the result can be passed back.
        shadowOf(main).clickMenuItem(1002);
        Intent settingsIntent = next();
        MemberListSettingsActivity settings = Robolectric.buildActivity(MemberListSettingsActivity.class,
                settingsIntent).setup().get();
        ((Spinner) settings.findViewById(R.id.spSexualInterest)).setSelection(0);
        // The range bar is the first child of the age container. The unchecked casts let the test
        // set Integer bounds of 75 and 80.
        RangeSeekBar<?> ages = (RangeSeekBar<?>) ((ViewGroup) settings.findViewById(R.id.llAge)).getChildAt(0);
        ((RangeSeekBar<Integer>) ages).setSelectedMinValue(75);
        ((RangeSeekBar<Integer>) ages).setSelectedMaxValue(80);
        // Waits a little over two seconds of real time before touching the location spinner.
        // savePlace waits the same way.
        pause(2100);
        ((Spinner) settings.findViewById(R.id.spLocation)).setSelection(0);
        // Selection 0 of the location spinner starts LocationSearchActivity.
        Intent searchIntent = next();
        final LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent)
                .setup().get();
        final ListView regions = (ListView) search.findViewById(R.id.lvRegion);
        // The region list is loaded from the server asynchronously, so the test waits until it has
        // rows before filtering it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return regions.getCount() > 0;
            }
        });
        ((EditText) search.findViewById(R.id.etLocation)).setText("Gangnam");
        // Typing the name narrows the list to exactly one row, Gangnam.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return regions.getCount() == 1 && "Gangnam".equals(regions.getItemAtPosition(0));
            }
        });
        // The item click sets the search screen's result. Robolectric doesn't carry results
        // between activities built apart, so each result is handed on with receiveResult: search
        // to settings, then settings to main.
        shadowOf(regions).performItemClick(0);
        shadowOf(settings).receiveResult(searchIntent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        // Menu item 1 saves the settings and sets the result that MainActivity reloads its list
        // from.
        shadowOf(settings).clickMenuItem(1);
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // Near comes before Far because it is closer to the Gangnam point. Zoltan is left out by
        // gender, Old by age, and the fillers have no gender.
        waitForNicks(list, "Near", "Far");

        // the sign-up area: the members whose address the geocoder gave as the viewer's own
        shadowOf(main).clickMenuItem(1002);
        Intent areaIntent = next();
        MemberListSettingsActivity area = Robolectric.buildActivity(MemberListSettingsActivity.class, areaIntent)
                .setup().get();
        ((Spinner) area.findViewById(R.id.spLocation)).setSelection(2);
        shadowOf(area).clickMenuItem(1);
        shadowOf(main).receiveResult(areaIntent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        waitForNicks(list, "Near");

        // a keyword search
        shadowOf(main).clickMenuItem(1001);
        // The search dialog's view is a group whose first child is the keyword field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("zolt");
        clickOk(dialog);
        // Zoltan is shown even though the saved gender filter excludes him, so the keyword result
        // replaces the filtered list.
        waitForNicks(list, "Zoltan");

        // a search sent while the list of saved filters is still loading shows only what it found
        shadowOf(main).clickMenuItem(1002);
        Intent againIntent = next();
        MemberListSettingsActivity again = Robolectric.buildActivity(MemberListSettingsActivity.class, againIntent)
                .setup().get();
        shadowOf(again).clickMenuItem(1);
        shadowOf(main).clickMenuItem(1001);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("zolt");
        // The settings result reaches main after the search dialog is open but before its OK,
        // which is the order in which a search can overlap a settings reload. The list must still
        // show only the keyword match.
        shadowOf(main).receiveResult(againIntent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        clickOk(dialog);
        waitForNicks(list, "Zoltan");

        // saved filters end the search
        shadowOf(main).clickMenuItem(1002);
        Intent filtersIntent = next();
        MemberListSettingsActivity filters = Robolectric.buildActivity(MemberListSettingsActivity.class,
                filtersIntent).setup().get();
        // Saving the settings again, unchanged, must end the keyword search and go back to the
        // filtered list. That list is still limited to the sign-up area, so only Near remains.
        shadowOf(filters).clickMenuItem(1);
        shadowOf(main).receiveResult(filtersIntent, shadowOf(filters).getResultCode(),
                shadowOf(filters).getResultIntent());
        waitForNicks(list, "Near");
    }

    @Test
    public void savedPlacesKeepTheirOwnPoints() throws Exception {
        // The nameless region makes the settings list handle an entry with an empty name.
        server.addRegion("", null, 36.0, 127.0);    // listed by the server without a name
        // two places whose names and points the stored sets give back in different orders
        String first = "Jeju";
        String second = "Yeosu";
        server.addRegion(first, null, 33.4996, 126.5312);
        server.addRegion(second, null, 34.7604, 127.6622);
        logIn("Traveller");
        savePlace(first);
        // a device set to Arabic writes its own digits, which the server doesn't read
        Locale device = Locale.getDefault();
        // An Arabic default locale makes number formatting write Arabic-Indic digits. The locale
        // is restored in finally so that no other test runs under it.
        Locale.setDefault(new Locale("ar"));
        try {
            savePlace(second);
        } finally {
            Locale.setDefault(device);
        }

        MemberListSettingsActivity settings = Robolectric.buildActivity(MemberListSettingsActivity.class,
                new Intent()).setup().get();
        Spinner places = (Spinner) settings.findViewById(R.id.spLocation);
        // Positions 3 and 4 hold the two saved places, in no fixed order, so each selection first
        // checks which of the two is at position 3.
        assertEquals(5, places.getCount());
        places.setSelection(first.equals(places.getItemAtPosition(3).toString()) ? 3 : 4);
        shadowOf(settings).clickMenuItem(1);
        // The saved region is written as "lat,lng" with six decimals in ASCII digits. For example,
        // 33.4996 becomes "33.499600", and the place saved under the Arabic locale must read the
        // same way.
        assertEquals("33.499600,126.531200", prefs().getString("memberlist.location.region", null));
        places.setSelection(second.equals(places.getItemAtPosition(3).toString()) ? 3 : 4);
        shadowOf(settings).clickMenuItem(1);
        assertEquals("34.760400,127.662200", prefs().getString("memberlist.location.region", null));
    }

    /** Chooses a province in the location search of the member list settings, and saves the settings. */
    private void savePlace(final String name) throws Exception {
        MemberListSettingsActivity settings = Robolectric.buildActivity(MemberListSettingsActivity.class,
                new Intent()).setup().get();
        // The same wait of a little over two seconds as in the member list test, before the
        // location spinner is used.
        pause(2100);
        ((Spinner) settings.findViewById(R.id.spLocation)).setSelection(0);
        Intent searchIntent = next();
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent)
                .setup().get();
        final ListView regions = (ListView) search.findViewById(R.id.lvRegion);
        // A one-element array lets the anonymous Callable hand the found index back. It stays -1
        // until the name appears, and if the name occurs twice the later position wins.
        final int[] position = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < regions.getCount(); i++) {
                    if (name.equals(regions.getItemAtPosition(i))) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        // The row is clicked only after the loaded list contains the name. A position of -1 would
        // never get this far, because waitFor keeps polling.
        shadowOf(regions).performItemClick(position[0]);
        shadowOf(settings).receiveResult(searchIntent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        shadowOf(settings).clickMenuItem(1);
    }

    // ---------------------------------------------------------------------------------------------
    // a member's profile
    // ---------------------------------------------------------------------------------------------

    @Test
    public void profileShowsDetailsAndBuddyLikeReportBlockAndProposalWork() throws Exception {
        int other = member("Mia", 0, "1995-6-1", 37.5, 127.0);
        int me = logIn("Visitor");
        // Having talked with Mia is what lets the proposal below go out without an item.
        server.sendTalk(other, me, "hi");
        ProfileActivity profile = profile(other);
        waitForText(profile, R.id.tvNickName, "Mia");
        // Gender 0 is shown as the first entry of the pref_gender array.
        assertEquals(profile.getResources().getStringArray(R.array.pref_gender)[0], text(profile, R.id.tvGender));
        // block is offered only to a member who is not a buddy
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) profile.findViewById(R.id.toolbar)).getMenu();
        // Menu item 4 is block, and the test shows it is hidden while Mia is a buddy. Item 2
        // toggles the buddy state, and each toggle is confirmed by its toast.
        assertTrue(menu.findItem(4).isVisible());
        shadowOf(profile).clickMenuItem(2);
        waitForToast(profile.getString(R.string.add_buddy_success));
        assertFalse(menu.findItem(4).isVisible());
        shadowOf(profile).clickMenuItem(2);
        waitForToast(profile.getString(R.string.remove_buddy_success));
        assertTrue(menu.findItem(4).isVisible());

        // a like and a report count once: the second, on the profile opened again, is refused
        for (String[] expected : new String[][]{
                {app.getString(R.string.like_member_success), app.getString(R.string.report_member_success)},
                {app.getString(R.string.like_member_already), app.getString(R.string.report_member_already)}}) {
            // Each pass opens a new profile. The first pass expects the success toasts and the
            // second the "already" toasts, so the server counts each like and each report once per
            // member.
            ProfileActivity seen = profile(other);
            seen.findViewById(R.id.ivLike).performClick();
            waitForToast(expected[0]);
            // Menu item 5 opens the report dialog, and the first reason is checked before
            // confirming.
            shadowOf(seen).clickMenuItem(5);
            AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
            ((RadioButton) report.findViewById(R.id.rbCase1)).setChecked(true);
            clickOk(report);
            waitForToast(expected[1]);
        }

        // a proposal to a member one has talked with needs no item; a second one is refused
        shadowOf(profile).clickMenuItem(1);
        waitForToast(profile.getString(R.string.talk_sending_success));
        shadowOf(profile).clickMenuItem(1);
        waitForToast(profile.getString(R.string.talk_sending_fail_tap_spam_not_allowed));

        shadowOf(profile).clickMenuItem(4);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast(profile.getString(R.string.block_member_success));
    }

    @Test
    public void proposalWithoutChatItemOffersItAndBuyingNeedsCubes() throws Exception {
        int other = member("Ann", 0, "1995-6-1", 37.5, 127.0);
        logIn("Tapper");
        ProfileActivity profile = profile(other);
        shadowOf(profile).clickMenuItem(1);
        // The offer dialog appears only after the server answers, so the test polls for a showing
        // dialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        String offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Tapper has no chat item and has never talked with Ann, so instead of sending, the app
        // shows the no-item template with {1} filled in as 0 and {2} as 10.
        assertEquals(profile.getString(R.string.talk_sending_fail_no_item).replace("{1}", "0").replace("{2}", "10"),
                offer);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        // Only the end of the toast is compared, because the text before the not_enough_cube
        // message isn't fixed here.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                CharSequence toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.toString().endsWith(app.getString(R.string.not_enough_cube));
            }
        });
        // After the refusal, the app opens the cube shop.
        assertEquals(CubeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void memberWhoLeftShowsProfileMemberOut() throws Exception {
        int other = member("Gone", 0, "1995-6-1", 37.5, 127.0);
        // member() leaves Gone logged in, so the account deleted here is Gone's own, and only then
        // does another member log in.
        call(new Call() {
            public void run(ResultCallback2 done) {
                new MemberService().deleteAccount(MemberInfo.AuthType.UNKNOWN.getValue(), done);
            }
        });
        logIn("Late");
        ProfileActivity profile = profile(other);
        // The profile of a deleted member toasts and finishes itself. profile() stops waiting on
        // isFinishing for exactly this case.
        waitForToast(profile.getString(R.string.profile_member_out));
        assertTrue(profile.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // my profile
    // ---------------------------------------------------------------------------------------------

    @Test
    public void editMyProfileSavesInfoAndLeavingWaitsForTheNick() throws Exception {
        String email = newEmail();
        // A null nick leaves the profile unfinished, and that is what makes back refuse to leave.
        final int me = server.addMember(email, PASSWORD, null);
        logInAs(email);
        final ProfileActivity profile = ownProfile(me, "drawer", 0);
        // Back is refused with the enter_profile toast while the nick is missing.
        pressBack(profile);
        assertEquals(profile.getString(R.string.enter_profile), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.btNick).performClick();
        AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nick).getView()).setText("Newbie");
        clickOk(nick);
        waitForToast(profile.getString(R.string.mp_saved));
        assertEquals("Newbie", text(profile, R.id.tvNickName));

        // Choosing female saves gender 0 at once, which is checked against the server further
        // down.
        profile.findViewById(R.id.tvFemale).performClick();
        waitForToast(profile.getString(R.string.mp_saved));

        profile.findViewById(R.id.btBirth).performClick();
        Intent dateIntent = next();
        DateDialogActivity date = Robolectric.buildActivity(DateDialogActivity.class, dateIntent).setup().get();
        // The date picker sits in a support DialogFragment tagged "datepicker", so it is found by
        // searching the dialog's view tree.
        android.support.v4.app.DialogFragment picker = (android.support.v4.app.DialogFragment)
                date.getSupportFragmentManager().findFragmentByTag("datepicker");
        android.widget.DatePicker datePicker = findFirst(picker.getDialog().getWindow().getDecorView(),
                android.widget.DatePicker.class);
        // The month argument starts at 0, so month 2 is stored as "3" in the birthday string
        // asserted below.
        datePicker.updateDate(1990, 2, 7);
        List<android.widget.Button> buttons = new ArrayList<>();
        collect(picker.getDialog().getWindow().getDecorView(), android.widget.Button.class, buttons);
        // The confirming button is the one whose text is the platform's OK string.
        for (android.widget.Button button : buttons) {
            if (button.getText().toString().equals(app.getString(android.R.string.ok))) {
                button.performClick();
            }
        }
        shadowOf(profile).receiveResult(dateIntent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        // Clears earlier toasts, so that only a mp_saved toast shown after the date result ends
        // the wait.
        ShadowToast.reset();
        waitForToast(profile.getString(R.string.mp_saved));

        // the server has the new profile
        MemberDetails details = LoginManager.getInstance().getMemberDetails();
        assertEquals(0, details.getGender());
        assertEquals("1990-3-7", details.getBirthday());
        // an interest picked, then taken back: the last one is cleared on the server
        View interest = profile.getWindow().getDecorView().findViewWithTag("Interest2");
        interest.performClick();
        waitForToast(profile.getString(R.string.mp_saved));
        assertEquals("2", LoginManager.getInstance().getMemberDetails().getInterest());
        interest.performClick();
        waitForToast(profile.getString(R.string.mp_saved));
        assertEquals("", LoginManager.getInstance().getMemberDetails().getInterest());
        // A newly opened profile shows the nick with the age worked out by age(), built from the
        // birthday picked above.
        assertEquals("Newbie (" + age("1990-3-7") + ")", text(profile(me), R.id.tvNick).trim());

        // Now that a nick is set, back finishes the screen.
        pressBack(profile);
        assertTrue(profile.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // my photos
    // ---------------------------------------------------------------------------------------------

    @Test
    public void myPhotosAreAddedViewedMadeMainAndDeletedButNotTheLastNorTheAlbumOriginal() throws Exception {
        int me = logIn("Photographer");
        File original = addPhotoFromAlbum(me);
        assertTrue(original.exists());
        // lastProfile was set by ownProfile while addPhotoFromAlbum ran, and it is the screen that
        // still shows the photo grid.
        ProfileActivity profile = lastProfile;
        // the server's next photo id is ten times the first's (as p1 and p10 are): the two are still told apart
        Object store = field(BackendServer.class, "store").get(server);
        Field nextPhotoId = field(store.getClass(), "nextPhotoId");
        nextPhotoId.setInt(store, (nextPhotoId.getInt(store) - 1) * 10);

        // the camera writes where the app asks, then the crop screen
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Menu item 9 starts the camera. The image file has to exist before the result is
        // delivered, because the crop screen opens it.
        shadowOf(profile).clickMenuItem(9);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // (the file provider's external_files root is the external storage)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output path names a file provider root. Removing "/external_files/" gives the path
        // inside external storage, where the test writes the picture the camera would have taken.
        ImageIO.write(image(0x3355aa), "jpg", new File(Environment.getExternalStorageDirectory(),
                output.getPath().replaceFirst("^/external_files/", "")));
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        crop(profile);
        final RecyclerView grid = (RecyclerView) profile.findViewById(R.id.rvPhoto);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 2;
            }
        });

        // an admin, shown them by their URLs alone, makes the second and then the first the main photo
        String photographer = lastEmail;
        // The admin is made one on the server and in the app, then opens the photographer's photo
        // tab (tab 3). This is the case where the photos are known by URL alone.
        server.setAdmin(logIn("Admin"), true);
        app.setAdminMode(true);
        ActivityController<ProfileActivity> theirsScreen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("memberId", me).putExtra("tab", 3)).setup();
        ProfileActivity theirs = theirsScreen.get();
        final RecyclerView shown = (RecyclerView) theirs.findViewById(R.id.rvPhoto);
        waitFor(() -> shown.getAdapter().getItemCount() == 2);
        layOut(theirs);
        shown.getChildAt(0).performClick();
        ActivityController<PhotoViewActivity> adminsScreen = Robolectric.buildActivity(PhotoViewActivity.class, next()).setup();
        PhotoViewActivity admins = adminsScreen.get();
        // Making page 1 and then page 0 the main photo leaves the first photo as main, both times
        // by photo URL.
        for (int page : new int[]{1, 0}) {
            ((ViewPager) admins.findViewById(R.id.viewPager)).setCurrentItem(page);
            shadowOf(admins).clickMenuItem(2);
            waitForToast(admins.getString(R.string.photo_setting_default_succeeded));
        }
        // Both admin screens are destroyed before admin mode is switched off and the photographer
        // logs back in.
        adminsScreen.pause().stop().destroy();
        theirsScreen.pause().stop().destroy();
        app.setAdminMode(false);
        logInAs(photographer);

        // view them paged, make the second the main photo, delete the first
        layOut(profile);
        grid.getChildAt(0).performClick();
        Intent view = next();
        ActivityController<PhotoViewActivity> viewing = Robolectric.buildActivity(PhotoViewActivity.class, view).setup();
        PhotoViewActivity viewer = viewing.get();
        // The title is "position/count", four spaces, then the nick. It follows the pager and
        // keeps its value after a pause and resume.
        assertEquals("1/2    Photographer", viewer.getTitle().toString());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("2/2    Photographer", viewer.getTitle().toString());
        viewing.pause().resume();
        assertEquals("2/2    Photographer", viewer.getTitle().toString());
        shadowOf(viewer).clickMenuItem(2);
        waitForToast(viewer.getString(R.string.photo_setting_default_succeeded));
        // The second photo's URL is remembered, so it can be checked when that photo is made main
        // again from a different screen.
        String mainPhoto = LoginManager.getInstance().getMemberDetails().getPhoto();
        assertTrue(mainPhoto.startsWith(server.getPhotoUrl()));
        // the first made main again, then the second once more, opened anew from the list
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0);
        shadowOf(viewer).clickMenuItem(2);
        waitForToast(viewer.getString(R.string.photo_setting_default_succeeded));
        layOut(profile);
        // The second grid item is opened in a new viewer and made main. It must give the same URL
        // as before, so the ids 1 and 10 are never mixed up.
        grid.getChildAt(1).performClick();
        PhotoViewActivity again = Robolectric.buildActivity(PhotoViewActivity.class, next()).setup().get();
        shadowOf(again).clickMenuItem(2);
        waitForToast(again.getString(R.string.photo_setting_default_succeeded));
        assertEquals(mainPhoto, LoginManager.getInstance().getMemberDetails().getPhoto());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0);
        shadowOf(viewer).clickMenuItem(1);
        waitForToast(viewer.getString(R.string.photo_deleting_succeeded));
        shadowOf(profile).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 1;
            }
        });

        // the last photo stays
        layOut(profile);
        grid.getChildAt(0).performClick();
        PhotoViewActivity last = Robolectric.buildActivity(PhotoViewActivity.class, next()).setup().get();
        // Deleting the only photo left is refused.
        shadowOf(last).clickMenuItem(1);
        waitForToast(last.getString(R.string.photo_deleting_fail_last_photo));
        // The album picture that was picked is still on disk, so adding a photo never deletes its
        // source file.
        assertTrue(original.exists());
    }

    // ---------------------------------------------------------------------------------------------
    // buddies
    // ---------------------------------------------------------------------------------------------

    @Test
    public void buddiesListFavouritesAndBlockedAndRemovesOne() throws Exception {
        final int friend = member("Friend", 0, "1995-6-1", 37.5, 127.0);
        final int pest = member("Pest", 1, "1995-6-1", 37.5, 127.0);
        logIn("Owner");
        ProfileActivity profile = profile(friend);
        // Friend becomes a buddy through menu item 2, and Pest is blocked through item 4 and its
        // confirmation. This gives each list exactly one row.
        shadowOf(profile).clickMenuItem(2);
        waitForToast(profile.getString(R.string.add_buddy_success));
        profile = profile(pest);
        shadowOf(profile).clickMenuItem(4);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast(profile.getString(R.string.block_member_success));

        // the screen turned (made anew by the system) before the lists are used
        BuddyActivity buddies = Robolectric.buildActivity(BuddyActivity.class, new Intent()).setup().recreate().get();
        ViewPager pager = (ViewPager) buddies.findViewById(R.id.viewpager);
        final List<ListView> lists = new ArrayList<>();
        // The pager's two ListViews are collected in tree order, favourites first and blocked
        // second, and polled until each has loaded its one row.
        collect(pager, ListView.class, lists);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lists.size() == 2 && lists.get(0).getCount() == 1 && lists.get(1).getCount() == 1;
            }
        });
        assertEquals("Friend (" + age("1995-6-1") + ")", rowText(lists.get(0)));
        assertEquals("Pest (" + age("1995-6-1") + ")", rowText(lists.get(1)));

        layOut(buddies);
        // The row only exists as a child after layOut, and its delete button asks for
        // confirmation.
        lists.get(0).getChildAt(0).findViewById(R.id.btDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog wraps the recreated activity itself, not the instance that was
        // destroyed.
        assertSame(buddies, ((ContextWrapper) confirm.getContext()).getBaseContext());
        clickOk(confirm);
        waitForToast(buddies.getString(R.string.remove_buddy_success));
        assertEquals(0, lists.get(0).getCount());
    }

    // ---------------------------------------------------------------------------------------------
    // the member's location
    // ---------------------------------------------------------------------------------------------

    @Test
    public void locationIsSentAtSeaOfflineAndFromAnArabicDevice() throws Exception {
        // each member's setLocation is answered, the server having read the point
        member("Sailor", 0, "1995-6-1", 33.5, 126.5);
        // call() in member() asserts success, so setLocation must succeed in all three cases: with
        // no city at latitude 33.5, with the geocoder throwing while offline, and under Arabic
        // digits.
        ShadowKoreanGeocoder.offline = true;
        try {
            member("Offline", 0, "1995-6-1", 37.5, 127.0);
        } finally {
            ShadowKoreanGeocoder.offline = false;
        }
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            member("Arabic", 0, "1995-6-1", 37.5, 127.0);
        } finally {
            Locale.setDefault(device);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    private interface Call {
        /**
         * Starts one asynchronous request that reports to done. call() then waits for that answer
         * and requires it to succeed.
         */
        void run(ResultCallback2 done) throws Exception;
    }

    // Email of the member last logged in, so a test can log back in as them.
    private String lastEmail;
    // The own-profile screen opened last by ownProfile, so photo tests keep using the screen whose
    // grid they changed.
    private ProfileActivity lastProfile;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Makes a member and logs in as LoginByEmailActivity leaves it: the stored login, then LoginManager. */
    private int logIn(String nick) throws Exception {
        String email = newEmail();
        int memberId = server.addMember(email, PASSWORD, nick);
        logInAs(email);
        return memberId;
    }

    private void logInAs(String email) throws Exception {
        lastEmail = email;
        // Clearing the singleton makes LoginManager.getInstance() start over from the login just
        // stored, not keep the member logged in before.
        LoginManager.instance = null;
        storeLogin(app, email, PASSWORD);
        logInStored();
    }

    /**
     * A member who filled in the profile and whose device had stored its location, from their own app: logged
     * in here, then MemberService.setMemberInfo and setLocation as the app sends them.
     */
    private int member(String nick, int gender, String birthday, double lat, double lng) throws Exception {
        // The member is left logged in, so the two MemberService calls below act on this member's
        // own account.
        int memberId = logIn(nick);
        // A clone of the logged-in details, with gender and birthday set, is what setMemberInfo
        // sends.
        final MemberDetails details = LoginManager.getInstance().getMemberDetails().clone();
        details.setGender(gender);
        details.setBirthday(birthday);
        call(new Call() {
            public void run(ResultCallback2 done) {
                new MemberService().setMemberInfo(details, done);
            }
        });
        // The coordinates are stored as the raw long bits of the doubles under "location.lat" and
        // "location.lng". setLocation(false, ...) sends this stored point.
        prefs().edit().putLong("location.lat", Double.doubleToLongBits(lat))
                .putLong("location.lng", Double.doubleToLongBits(lng)).commit();
        call(new Call() {
            public void run(ResultCallback2 done) {
                new MemberService().setLocation(false, done);
            }
        });
        return memberId;
    }

    private Result call(Call call) throws Exception {
        // A one-element array is how the anonymous callback hands its Result to the polling loop.
        // A null entry means no answer yet.
        final Result[] box = new Result[1];
        call.run(new ResultCallback2() {
            public void onResult(Result result) {
                box[0] = result;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        // A failed request fails the test, with the server's reason as the assertion message.
        assertTrue(box[0].reason, box[0].success);
        return box[0];
    }

    /** New talks fetched into the local talk database as the app's receiving manager does. */
    private void receiveTalks() throws Exception {
        call(new Call() {
            public void run(ResultCallback2 done) {
                // Runs one receiving pass directly. Its callback ends the wait in call(), so the
                // talks are in the local database on return.
                new TalkReceivingManager(done).run();
            }
        });
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void deviceAt(double lat, double lng) {
        // The Play services location shadow is installed, and the point is set as the fused
        // provider's last known location, so the app reads this point as the device's location.
        ShadowPlayServicesLocation.install(app);
        Location here = new Location(LocationManager.FUSED_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.FUSED_PROVIDER, here);
    }

    /** The next screen the app started; Dexter's permission screen is run on the way. */
    private Intent next() throws Exception {
        // Dexter permission screens that are still queued run first. Then any DexterActivity
        // intent taken from the queue is built and set up instead of returned, so the caller gets
        // the first intent that is not a permission screen.
        permissionScreens();
        Intent intent = nextStartedActivity();
        while (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("DexterActivity")) {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup();
            intent = nextStartedActivity();
        }
        return intent;
    }

    /** Runs the permission screens Dexter has started. */
    private void permissionScreens() throws Exception {
        Intent intent;
        // The queue is only peeked at until a DexterActivity intent is confirmed. Any other
        // started intent is left in place for next().
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null
                && intent.getComponent().getClassName().endsWith("DexterActivity")) {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    shadowOf(app).getNextStartedActivity()).setup();
        }
    }

    private ProfileActivity profile(int memberId) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("memberId", memberId);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Finishing also ends the wait, so a profile that closes itself, such as a deleted
                // member's, doesn't keep the wait going forever.
                return profile.isFinishing() || text(profile, R.id.tvNick).trim().length() > 0;
            }
        });
        return profile;
    }

    private ProfileActivity ownProfile(int me, String caller, int tab) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("memberId", me).putExtra("caller", caller)
                .putExtra("tab", tab);
        // Kept in lastProfile, because tests reach this screen again after addPhotoFromAlbum
        // returns.
        lastProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The gender label's text is filled once the profile has loaded, so the screen is
                // ready to be edited.
                return ((TextView) lastProfile.findViewById(R.id.tvMale)).getText().length() > 0;
            }
        });
        return lastProfile;
    }

    /** A picture in the album, picked from the own profile's photos as MainActivity sends a new member there. */
    private File addPhotoFromAlbum(int me) throws Exception {
        // the device's storage is mounted, its public folders inside it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public pictures folder is put inside mounted external storage, so the picture is a
        // real file that the app can open through its file URI.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        // System.nanoTime makes the file name unique, so earlier tests' pictures don't collide
        // with this one.
        File picture = new File(album, "holiday" + System.nanoTime() + ".jpg");
        ImageIO.write(image(0xaa5533), "jpg", picture);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Opened on the photos tab (3), with caller "main". Menu item 8 then starts the album
        // pick.
        final ProfileActivity profile = ownProfile(me, "main", 3);
        shadowOf(profile).clickMenuItem(8);
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries the picture's file URI, and the crop screen is opened from it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(profile);
        final RecyclerView grid = (RecyclerView) profile.findViewById(R.id.rvPhoto);
        // The grid shows one item once the upload has finished and the list has reloaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 1;
            }
        });
        return picture;
    }

    /** The crop screen the photo list opens: saved as it is, its result back to the photo list. */
    private void crop(ProfileActivity profile) throws Exception {
        Intent cropIntent = next();
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        final android.widget.ImageView image = findFirst(crop.findViewById(R.id.imageView), android.widget.ImageView.class);
        // Menu item 1 is used only after the image has loaded, so the crop is saved from a picture
        // that is actually there, and it must end with RESULT_OK.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        shadowOf(crop).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static BufferedImage image(int rgb) {
        // A plain 240 by 240 image in a single colour, which is enough for ImageIO to write a
        // valid JPEG.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button posted, before the caller checks the
        // outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        // Down and then up, as a real key press, so that handlers for either event see the back
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void waitForText(final Activity activity, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView, so the id has to name a TextView or a subclass.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForToast(final String expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                CharSequence toast = ShadowToast.getTextOfLatestToast();
                return toast != null && expected.equals(toast.toString());
            }
        });
        // The reset makes sure the next waitForToast can't be satisfied by this same toast.
        ShadowToast.reset();
    }

    /** Waits until the member grid shows exactly these nicks (ages aside), in this order. */
    private void waitForNicks(final RecyclerView list, final String... nicks) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Lays out before each read, because only attached children are counted: the check
                // covers the visible rows, in order.
                layOut((Activity) list.getContext());
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    // The regex removes a trailing age in brackets, so "Near (76)" is compared as
                    // "Near".
                    shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNick)).getText().toString()
                            .replaceAll(" \\(\\d+\\)$", ""));
                }
                return shown.equals(Arrays.asList(nicks));
            }
        });
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets the photo test read and write private fields of the server's store.
        field.setAccessible(true);
        return field;
    }

    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 800 pixel measure and layout, so that RecyclerView and ListView attach
        // their row views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static String rowText(ListView list) {
        // Builds the first row anew from the adapter, without a view to reuse, so no layout is
        // needed to read it.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.tvNickAge)).getText().toString();
    }

    private static int age(String birthday) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        String[] p = birthday.split("-");
        // Subtracts one when this year's birthday is still to come. For example, someone born in
        // month 6 on day 1 and checked in month 5 is counted one year younger than the difference
        // in years.
        int age = now.get(java.util.Calendar.YEAR) - Integer.parseInt(p[0]);
        int month = now.get(java.util.Calendar.MONTH) + 1;
        if (month < Integer.parseInt(p[1]) || (month == Integer.parseInt(p[1])
                && now.get(java.util.Calendar.DAY_OF_MONTH) < Integer.parseInt(p[2]))) {
            age--;
        }
        return age;
    }

    private static void pause(final long millis) {
        // Waits through waitFor until the real clock reaches the end time, so pending work can
        // keep running during the wait.
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    private static <T extends View> T findFirst(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // get(0) throws if nothing of that type is found, so a missing view fails the test right
        // here.
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Visits depth-first in child order, the parent before its children, so found lists views
        // in the order they appear in the tree.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
