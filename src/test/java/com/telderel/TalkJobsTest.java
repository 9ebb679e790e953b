/*
 * Robolectric tests that run the app's chat features against the `server` object shared through
 * JobTest. Each test makes members there, logs the app in as one of them, and then drives real
 * screens built from the intents the app itself started. member() records each id's e-mail in
 * `emails` so that logIn() can later store that login, so member() must come before logIn() for
 * the same id. Screens hand off to one another through next(), which drains the started-activity
 * queue up to the wanted class, and through receiveResult, which feeds one screen's result back to
 * the screen that started it. Asynchronous work such as server round trips, list loading and
 * notifications is awaited with waitFor on a condition rather than with fixed delays.
 */
package com.telderel;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.karumi.dexter.DexterActivity;
import com.telderel.activity.AttachmentActivity;
import com.telderel.activity.CropImageActivity;
import com.telderel.activity.CubeActivity;
import com.telderel.activity.CubeGiftActivity;
import com.telderel.activity.LauncherActivity;
import com.telderel.activity.LoginByEmailActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.PushTestActivity;
import com.telderel.activity.SettingsListActivity;
import com.telderel.activity.TalkActivity;
import com.telderel.activity.TalkRoomListActivity;
import com.telderel.domain.TalkInfo;
import com.telderel.helper.error.IabHelper;
import com.telderel.service.MyFirebaseInstanceIDService;
import com.telderel.service.MyFirebaseMessagingService;
import com.telderel.service.RegistrationIntentService;
import com.telderel.service.TalkService;
import com.telderel.session.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: talk between two members, end to end against the server stand-in. */
public class TalkJobsTest extends JobTest {
    /**
     * Maps a member id to its e-mail; member() fills it and logIn() reads it. An id not made
     * through member() gives storeLogin a null e-mail.
     */
    private final Map<Integer, String> emails = new HashMap<>();

    /**
     * Every member gets the same password, which logIn() relies on when it stores the login. The
     * returned id is the server's, and it is the key under which the e-mail is kept.
     */
    private int member(String nick) {
        String email = newEmail();
        int memberId = server.addMember(email, "secret12", nick);
        emails.put(memberId, email);
        return memberId;
    }

    /** Logs the app in as the member, as LoginManager does with the login LoginByEmailActivity stores. */
    private void logIn(int memberId) throws Exception {
        // A login still held from an earlier member is ended first and its callback awaited, so
        // the login stored below is the one LoginManager goes on to use.
        if (LoginManager.getInstance().isLoggedIn()) {
            // A one-element array lets the callback lambda hand out its result. It stays null
            // until the logout answers, so the wait ends on any answer, success or not.
            final Boolean[] out = new Boolean[1];
            LoginManager.getInstance().logout(result -> out[0] = result.success);
            waitFor(() -> out[0] != null);
        }
        storeLogin(app, emails.get(memberId), "secret12");
        logInStored();
    }

    /** The next screen the app started of this class (others started meanwhile are passed by). */
    private static Intent next(Class<?> screen) {
        Intent intent = nextStartedActivity();
        // With null, the loop passes every intent that names a component and returns the first
        // implicit one. With a class, it compares the component's class name. It keeps taking
        // intents until one matches and discards those in between.
        while (screen == null ? intent.getComponent() != null : !screen.getName().equals(intent.getComponent().getClassName())) {
            intent = nextStartedActivity();
        }
        return intent;
    }

    /** The room list as MainActivity opens it, once it shows the rooms. */
    private TalkRoomListActivity openRooms(int rooms) {
        // setup() runs the screen up to resumed. The wait is for exactly this many shown rows, so
        // a list showing more rows never satisfies it.
        TalkRoomListActivity screen = Robolectric.buildActivity(TalkRoomListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvTalkRoom);
        waitFor(() -> list.getChildCount() == rooms);
        return screen;
    }

    /** The chat of the first room, opened by tapping it. */
    private ActivityController<TalkActivity> openChat() {
        ListView list = openRooms(1).findViewById(R.id.lvTalkRoom);
        // The tap goes to the row's contents view, which is what opens the chat. The started
        // intent is built into the chat screen, and the controller is returned so a caller can
        // drive its lifecycle later, as the gift test does.
        list.getChildAt(0).findViewById(R.id.llContents).performClick();
        return Robolectric.buildActivity(TalkActivity.class, next(TalkActivity.class)).setup();
    }

    /**
     * Types into the message field and taps the enter icon; the empty-text case below uses the
     * same path.
     */
    private static void send(TalkActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.ivEnter).performClick();
    }

    /** The row of the chat showing this text, or null. */
    private static View row(TalkActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.rvTalk);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds both an own and a buddy message view, and only the one shown counts.
            // Only laid-out children are searched, so a row scrolled out of view comes back as
            // null.
            for (int id : new int[]{R.id.tvMyMessage, R.id.tvBuddyMessage}) {
                TextView message = list.getChildAt(i).findViewById(id);
                if (message.isShown() && text.equals(message.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The row of the chat offering to resend a failed talk, or null. */
    private static View failedRow(TalkActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rvTalk);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row offers resend and delete only while its llResendRemove group is shown; the
            // first such child is returned.
            if (list.getChildAt(i).findViewById(R.id.llResendRemove).isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A data message delivered to the app's messaging service, as Firebase would. */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs, so push("type", "chat") gives the map
        // {type=chat}. An odd count throws ArrayIndexOutOfBoundsException at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is created for every push, and its onMessageReceived is called directly
        // on the test thread. Whatever it does synchronously is therefore done by the time push
        // returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Runs the talk service on the intent that starts it, as the system does. */
    private static void runTalkService(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1, as a first start by the system would.
        Robolectric.buildService(TalkService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** 100 cubes bought in the cube shop (a purchase the billing stand-in lets through). */
    private void buyCubes() {
        // The purchase is registered before the shop opens so that tapping the first package
        // completes it. The wait for a balance of exactly 100 assumes the member starts with no
        // cubes.
        IabHelper.addTestPurchase("cube_100");
        ActivityController<CubeActivity> shop = Robolectric.buildActivity(CubeActivity.class).setup();
        ListView packages = shop.get().findViewById(R.id.lvCube);
        waitFor(() -> packages.getChildCount() > 0);
        packages.performItemClick(packages.getChildAt(0), 0, 0);
        waitFor(() -> app.getCube() == 100);
        // The shop is run down so it is no longer resumed when later screens are built.
        shop.pause().stop().destroy();
    }

    @Test
    public void roomsAreReceivedShownOpenedAndDeleted() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        // The talk is on the server before the login, so the room list has it as soon as it loads.
        server.sendTalk(buddy, me, "Hello there");
        logIn(me);

        TalkRoomListActivity rooms = openRooms(1);
        ListView list = rooms.findViewById(R.id.lvTalkRoom);
        View room = list.getChildAt(0);
        assertEquals("Buddy", ((TextView) room.findViewById(R.id.tvNick)).getText().toString());
        assertEquals("Hello there", ((TextView) room.findViewById(R.id.tvMessage)).getText().toString());
        // One unread talk gives a new-message count of 1, and with nothing bought the cube count
        // shows 0.
        assertEquals("1", ((TextView) room.findViewById(R.id.tvNewMessage)).getText().toString());
        assertEquals("0", ((TextView) rooms.findViewById(R.id.tvCubeCount)).getText().toString());

        room.findViewById(R.id.llContents).performClick();
        // The chat is started with a serialized TalkInfo under "talkInfo", whose buddyId names the
        // room's buddy.
        assertEquals(buddy, ((TalkInfo) next(TalkActivity.class).getSerializableExtra("talkInfo")).buddyId);

        // A long press asks whether to delete the room. Confirming empties the list adapter, and
        // the database keeps no talks for that buddy.
        room.findViewById(R.id.llContents).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(app.database.getTalkInfos(buddy, -1, true).isEmpty());
    }

    @Test
    public void chatSendsReceivesMarksReadAndTogglesTranslation() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Hi, how are you?");
        logIn(me);
        TalkActivity chat = openChat().get();
        // The buddy's talk appears once the chat has loaded it.
        waitFor(() -> row(chat, "Hi, how are you?") != null);
        // opening the chat read the buddy's talk, on the server too
        waitFor(() -> app.database.getNewMessageCount(me) == 0);

        send(chat, "Fine, thanks");
        // The server receiving the text is awaited first; the local row's id and flags are checked
        // only after that.
        waitFor(() -> server.getTalks(me, buddy).contains("Fine, thanks"));
        // sent: the stored talk has the server's id and is no longer waiting, the row shows it unread
        waitFor(() -> app.database.getTalkInfos(buddy, -1, false).get(0).talkId > 0);
        assertEquals("Fine, thanks", app.database.getTalkInfos(buddy, -1, false).get(0).message);
        // sent is 1 once the server has accepted the talk.
        assertEquals(1, app.database.getTalkInfos(buddy, -1, false).get(0).sent);
        waitFor(() -> row(chat, "Fine, thanks") != null);
        // The check mark on the own row stays visible while the buddy has not read the talk.
        assertEquals(View.VISIBLE, row(chat, "Fine, thanks").findViewById(R.id.ivCheck).getVisibility());
        // a long talk (its head encrypted apart) arrives whole, with an emoji where the head ends
        String longTalk = "I have so much to tell you about\uD83D\uDE00 the trip: the sea, the food and all the good people we met there!";
        send(chat, longTalk);
        // The server keeps talks in order, so the long talk is the second one and must match in
        // full, surrogate pair included.
        waitFor(() -> server.getTalks(me, buddy).size() == 2);
        assertEquals(longTalk, server.getTalks(me, buddy).get(1));

        // the buddy reads it and answers; the answer is pushed
        server.readTalks(buddy, me);
        server.sendTalk(buddy, me, "Glad to hear");
        // The buddy reads on the server and then answers. The chat push makes the screen reload,
        // which shows the answer and clears the check mark on the read talk.
        push("type", "chat");
        waitFor(() -> row(chat, "Glad to hear") != null);
        waitFor(() -> row(chat, "Fine, thanks").findViewById(R.id.ivCheck).getVisibility() == View.GONE);

        // Tapping the nick opens the buddy's profile, with the buddy's id as memberId.
        chat.findViewById(R.id.tvNick).performClick();
        assertEquals(buddy, next(ProfileActivity.class).getIntExtra("memberId", -1));

        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        // Menu item 1 toggles translation. Each read below uses the opposite default, so an
        // assertion passes only when the toggle has stored a value: first false with a toast, then
        // true with a dialog.
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("translation_enabled", true));
        assertEquals(chat.getString(R.string.talk_translation_inactivated), ShadowToast.getTextOfLatestToast());
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("translation_enabled", false));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(chat.getString(R.string.talk_translation_activated)));
    }

    @Test
    public void emptyTalkIsNotSentAndAFailedTalkIsDeletedOrResent() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Hello");
        logIn(me);
        TalkActivity chat = openChat().get();
        RecyclerView list = chat.findViewById(R.id.rvTalk);
        waitFor(() -> row(chat, "Hello") != null);
        // The adapter's item count before sending is the baseline that the later checks return to.
        int rows = list.getAdapter().getItemCount();

        // An empty text must add no row, so the count is compared with the baseline after the
        // wait.
        send(chat, "");
        waitFor(() -> true);
        assertEquals(rows, list.getAdapter().getItemCount());

        // the session ends on the server: what is sent now fails
        final Boolean[] out = new Boolean[1];
        // Logging out ends the session, so the next send fails and its row is kept as failed.
        LoginManager.getInstance().logout(result -> out[0] = result.success);
        waitFor(() -> out[0] != null);
        send(chat, "Are you there?");
        waitFor(() -> failedRow(chat) != null);
        // the failed talk is still shown, as the member's own
        assertEquals(failedRow(chat), row(chat, "Are you there?"));
        assertEquals(chat.getString(R.string.talk_sending_fail), ShadowToast.getTextOfLatestToast());
        // The delete icon's dialog removes the talk through its neutral button. The wait needs
        // both the shown children and the adapter back at the baseline, and the database then
        // keeps only the buddy's first talk.
        failedRow(chat).findViewById(R.id.fatRemove).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> list.getChildCount() == rows && list.getAdapter().getItemCount() == rows);
        assertEquals(1, app.database.getTalkInfos(buddy, -1, false).size());

        send(chat, "Second try");
        waitFor(() -> failedRow(chat) != null);
        final Boolean[] in = new Boolean[1];
        // Logging back in before the resend lets the second attempt reach the server.
        LoginManager.getInstance().login(logged -> in[0] = logged);
        waitFor(() -> in[0] != null);
        failedRow(chat).findViewById(R.id.fatResend).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.getTalks(me, buddy).contains("Second try"));
        // Only the resent talk reached the server, because the deleted one never left the device.
        assertEquals(Arrays.asList("Second try"), server.getTalks(me, buddy));
        // delivered (the stored row is marked sent as the screen is told): redrawn as the screen turns, the row
        // no longer offers resend or delete
        waitFor(() -> app.database.getTalkInfos(buddy, -1, false).stream()
                .anyMatch(talk -> "Second try".equals(talk.message) && talk.sent == 1));
        // A configuration change makes the chat redraw its rows from stored state. Once layout
        // settles, no row offers resend any more.
        chat.onConfigurationChanged(chat.getResources().getConfiguration());
        waitFor(() -> !list.isLayoutRequested());
        assertEquals(null, failedRow(chat));
    }

    /** The device: storage mounted, its Pictures folder (returned), and the storage permissions granted. */
    private File mountStorage() {
        // A private app directory serves as the external storage root. Both the storage directory
        // and the public directory point at it, so pictures land in its Pictures folder, which the
        // camera test checks is left empty.
        File storage = app.getDir("sdcard", 0);
        File pictures = new File(storage, "Pictures");
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Both storage permissions are granted before any attach flow starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return pictures;
    }

    @Test
    public void photoIsAttachedToTheChat() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Send me a photo");
        logIn(me);
        mountStorage();
        File photo = new File(app.getCacheDir(), "photo.png");
        // A real 64 by 48 PNG in the cache directory is the file the gallery pick returns.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        TalkActivity chat = openChat().get();

        chat.findViewById(R.id.ivAttach).performClick();
        // The attach icon opens a menu whose gallery item starts the attachment screen. That
        // screen starts the Dexter permission screen first, and only then the ACTION_PICK intent.
        chat.findViewById(R.id.menuAttachmentGallery).performClick();
        Intent attach = next(AttachmentActivity.class);
        Activity attachment = Robolectric.buildActivity(AttachmentActivity.class, attach).setup().get();
        Robolectric.buildActivity(DexterActivity.class, next(DexterActivity.class)).setup();
        Intent pick = nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file comes back as the pick's result, which makes the attachment screen start
        // the crop screen.
        shadowOf(attachment).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = next(CropImageActivity.class);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ImageView cropped = cropper.findViewById(R.id.ImageView_image);
        waitFor(() -> cropped.getDrawable() != null);
        // Menu item 1 on the crop screen finishes the crop; its result code and intent are then
        // handed back to the attachment screen.
        cropper.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(attachment).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(attachment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(attachment).getResultCode());
        assertTrue("the user's own picture stays", photo.exists());
        // The attachment's result carries the uploaded file's address under "file". The server
        // gets a single talk made of TALK_GOT_FILE, the sender's id and that address, joined by
        // commas.
        String url = shadowOf(attachment).getResultIntent().getStringExtra("file");
        assertEquals(Collections.singletonList("TALK_GOT_FILE," + me + "," + url), server.getTalks(me, buddy));

        // Forwarding the result to the chat is what adds the photo row.
        shadowOf(chat).receiveResult(attach, Activity.RESULT_OK, shadowOf(attachment).getResultIntent());
        // the row shows the photo (its image once the download is in the image cache)
        RecyclerView list = chat.findViewById(R.id.rvTalk);
        waitFor(() -> list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ivMyPhoto).isShown()
                && new AQuery(app).getCachedImage(url) != null);
        // a long press on the photo offers its menu and takes the touch, so no viewer opens as the finger lifts
        assertTrue(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ivMyPhoto).performLongClick());
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
    }

    @Test
    public void cameraShotOutlivesTheScreenMadeAnewAndACancelledCropClosesIt() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Show me");
        logIn(me);
        File pictures = mountStorage();
        TalkActivity chat = openChat().get();
        chat.findViewById(R.id.ivAttach).performClick();
        chat.findViewById(R.id.menuAttachmentCamera).performClick();
        ActivityController<AttachmentActivity> attaching =
                Robolectric.buildActivity(AttachmentActivity.class, next(AttachmentActivity.class)).setup();
        Robolectric.buildActivity(DexterActivity.class, next(DexterActivity.class)).setup();
        // The camera intent is started after the permission screen, and its EXTRA_OUTPUT is where
        // the shot is to be written.
        Intent camera = nextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the system makes the screen anew while the camera is open
        AttachmentActivity attachment = attaching.recreate().get();
        // The data is null, as a camera returns it when it has written to EXTRA_OUTPUT.
        shadowOf(attachment).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next(CropImageActivity.class);
        assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT),
                crop.getParcelableExtra("INTENT_CAPTURED_IMAGE"));
        // A cancelled crop finishes the attachment screen and leaves nothing in Pictures.
        shadowOf(attachment).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertTrue(attachment.isFinishing());
        assertEquals(0, pictures.list().length);
    }

    @Test
    public void aSecondChatKeepsItsTalksApartFromTheFirst() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        int other = member("Other");
        server.sendTalk(buddy, me, "Hello");
        server.sendTalk(other, me, "Hi");
        logIn(me);
        // Both rooms are listed, and each tap starts its own chat screen; the two stay open
        // together.
        ListView rooms = openRooms(2).findViewById(R.id.lvTalkRoom);
        rooms.getChildAt(0).findViewById(R.id.llContents).performClick();
        TalkActivity first = Robolectric.buildActivity(TalkActivity.class, next(TalkActivity.class)).setup().get();
        rooms.getChildAt(1).findViewById(R.id.llContents).performClick();
        TalkActivity second = Robolectric.buildActivity(TalkActivity.class, next(TalkActivity.class)).setup().get();
        send(first, "Still there?");
        waitFor(() -> row(first, "Still there?") != null);
        // A talk sent in the first chat must not appear among the second chat's rows.
        assertEquals(null, row(second, "Still there?"));
    }

    @Test
    public void cubesAreGiftedAndBothChatsShowIt() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Hello");
        logIn(me);
        // Buying first gives the balance of 100 that the gift screen offers.
        buyCubes();
        ActivityController<TalkActivity> mine = openChat();
        TalkActivity chat = mine.get();

        chat.findViewById(R.id.ivAttach).performClick();
        chat.findViewById(R.id.menuAttachmentCube).performClick();
        Intent giftIntent = next(CubeGiftActivity.class);
        Activity gift = Robolectric.buildActivity(CubeGiftActivity.class, giftIntent).setup().get();
        // The slider's maximum is the whole balance.
        assertEquals(100, ((SeekBar) gift.findViewById(R.id.seekBar)).getMax());
        // Three taps on increase leave 3 to give and 100 - 3 = 97 left.
        for (int i = 0; i < 3; i++) {
            gift.findViewById(R.id.ivIncrease).performClick();
        }
        assertEquals("3", ((TextView) gift.findViewById(R.id.tvGiftCount)).getText().toString());
        assertEquals("97", ((TextView) gift.findViewById(R.id.tvCubeCount)).getText().toString());
        gift.findViewById(R.id.bbSend).performClick();
        // The send button asks for confirmation; its positive button sends the gift and finishes
        // the gift screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(gift::isFinishing);
        shadowOf(chat).receiveResult(giftIntent, shadowOf(gift).getResultCode(), shadowOf(gift).getResultIntent());
        // The sent row's text is talk_sent_cube with {1} set to 3, and the local balance drops to
        // 97.
        waitFor(() -> row(chat, chat.getString(R.string.talk_sent_cube).replace("{1}", "3")) != null && app.getCube() == 97);

        // the buddy's app: the gift is pushed to them, then their balance
        mine.pause().stop().destroy();
        // My chat is run down before the login switches to the buddy, so it is not left running
        // under the other login.
        logIn(buddy);
        // The chat push brings the gift talk and the cube push brings the new balance. That
        // balance is 3, the amount given, because the buddy bought nothing.
        push("type", "chat");
        push("type", "cube");
        waitFor(() -> app.getCube() == 3);
        TalkActivity buddysChat = openChat().get();
        // The buddy's row names the sender by nick and gives the count: talk_received_cube with
        // {1} as Me and {2} as 3.
        waitFor(() -> row(buddysChat, app.getString(R.string.talk_received_cube).replace("{1}", "Me").replace("{2}", "3")) != null);
    }

    @Test
    public void talkServicePollsAndItsNotificationOpensMain() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        logIn(me);
        // Launching with ACTION_MAIN leads to MainActivity, and the talk service is started from
        // there.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        next(MainActivity.class);
        final Intent[] start = new Intent[1];
        // Started services are taken one by one until the talk service's intent turns up. It is
        // kept in a one-element array so it can be used outside the lambda.
        waitFor(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && TalkService.class.getName().equals(service.getComponent().getClassName())) {
                start[0] = service;
            }
            return start[0] != null;
        });
        // The talk is sent before the service runs, so its poll finds it and shows a notification
        // with the buddy's nick as title and the text as content.
        server.sendTalk(buddy, me, "Are you awake?");
        runTalkService(start[0]);
        waitFor(() -> notification(68812226) != null);
        assertEquals("Buddy", shadowOf(notification(68812226)).getContentTitle().toString());
        assertEquals("Are you awake?", shadowOf(notification(68812226)).getContentText().toString());

        // its alarm starts it again every 30 s
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The repeating alarm the service leaves is read from the shadow; 30 * 1000 gives its
        // interval in milliseconds.
        assertEquals(30 * 1000, alarm.getIntervalMs());
        server.sendTalk(buddy, me, "Hello?");
        // Running the alarm's saved intent is the service's next start. The notification is then
        // updated in place under the same id with the newer text.
        runTalkService(shadowOf(alarm.operation).getSavedIntent());
        waitFor(() -> "Hello?".equals(shadowOf(notification(68812226)).getContentText().toString()));

        // The notification's tap intent carries an action extra of 8000 and goes to the launcher,
        // which leads on to MainActivity.
        Intent tapped = shadowOf(notification(68812226).contentIntent).getSavedIntent();
        assertEquals(8000, tapped.getIntExtra("action", 0));
        Robolectric.buildActivity(LauncherActivity.class, tapped).setup();
        Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
    }

    @Test
    public void pushIdIsRegistered() throws Exception {
        int me = member("Me");
        logIn(me);
        // the login registers the token first; the service's own registration is awaited after it
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The login sets gcm.register. Running the registration service after that must leave the
        // token in preferences, the flag set, and the same token on the server as this member's
        // push id.
        waitFor(() -> preferences.getBoolean("gcm.register", false));
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(preferences.getString("gcm.token", null))
                && preferences.getBoolean("gcm.register", false)
                && FirebaseInstanceId.getInstance().getToken().equals(server.getPushId(me)));

        // After the token is dropped, a token refresh must register the new token with the server.
        FirebaseInstanceId.getInstance().deleteToken("", "");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.getPushId(me)));
    }

    @Test
    public void pushSelfTestIsDone() throws Exception {
        int me = member("Me");
        logIn(me);
        // settings, then notifications: the push test
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
        // Settings row 1, then its preference 4, starts the push test screen.
        tapPreference(openSettingsRow(settings.findViewById(R.id.lvItem), 1), 4);
        Intent next = nextStartedActivity();
        assertEquals(PushTestActivity.class.getName(), next.getComponent().getClassName());
        Activity test = Robolectric.buildActivity(PushTestActivity.class, next).setup().get();
        // The push test sends a PUSH_TEST talk from member 0 to the member. Once the server holds
        // it, a run of the talk service delivers it and the screen shows its done title.
        waitFor(() -> server.getTalks(0, me).contains("PUSH_TEST"));
        // the server stand-in cannot push: the talk service's poll picks the test talk up
        runTalkService(new Intent(app, TalkService.class));
        waitFor(() -> visibleTexts(test).contains(test.getString(R.string.push_test_done_title)));
    }

    @Test
    public void pushSelfTestThatCannotReachTheServerOffersToRegisterAgain() throws Exception {
        logIn(member("Me"));
        // the network is gone: nothing answers at the server's address
        app.getSharedPreferences(app.getPackageName() + ".dev_settings", 0).edit()
                .putString("dev_server_url", "http://127.0.0.1:1/service/").commit();
        // The dev server setting above is written with commit() before this screen is built, so
        // its request goes to a port where nothing answers. The screen then shows the failed title
        // and the register button.
        Activity test = Robolectric.buildActivity(PushTestActivity.class).setup().get();
        waitFor(() -> visibleTexts(test).contains(test.getString(R.string.push_test_failed_title)));
        assertEquals(View.VISIBLE, test.findViewById(R.id.bbRegister).getVisibility());
    }

    @Test
    public void pushDataMessagesAreHandled() throws Exception {
        int me = member("Me");
        int buddy = member("Buddy");
        server.sendTalk(buddy, me, "Hi");
        logIn(me);
        TalkActivity chat = openChat().get();
        send(chat, "Hello back");
        // The talk needs the server's id before a chat-confirm push can name it.
        waitFor(() -> app.database.getTalkInfos(buddy, -1, false).get(0).talkId > 0 && row(chat, "Hello back") != null);

        // chat-confirm: the buddy read the talk
        server.readTalks(buddy, me);
        int talkId = app.database.getTalkInfos(buddy, -1, false).get(0).talkId;
        // chat-confirm names the read talk by its id in chatId. The check mark goes away, and the
        // stored talk's checked field becomes 1.
        push("type", "chat-confirm", "chatId", Integer.toString(talkId));
        waitFor(() -> row(chat, "Hello back").findViewById(R.id.ivCheck).getVisibility() == View.GONE);
        assertEquals(1, app.database.getTalkInfos(buddy, -1, false).get(0).checked);

        // A notice push carries JSON, and its contents text ends up in the "text" extra of the
        // notification's intent.
        push("type", "notice", "contents", "{\"contents\":\"Maintenance tonight\",\"login\":true}");
        Intent notice = shadowOf(notification(68812227).contentIntent).getSavedIntent();
        assertEquals("Maintenance tonight", notice.getStringExtra("text"));

        // A web push carrying the page address posts a notification whose intent opens that page.
        String page = server.addLinkPage("News", "What is new", null, "TeldeRel");
        push("type", "web", "contents", page);
        assertEquals(page, shadowOf(notification(68812227).contentIntent).getSavedIntent().getDataString());
        // With the scheme altered, no notification is used. An implicit intent is started at once,
        // and it carries the page with its ordinary scheme restored.
        push("type", "web", "contents", page.replace("http://", "httpf://"));
        assertEquals(page, next(null).getDataString());

        // A notice-talk push names a talk by push_id. The talk notification then shows the count
        // message for one talk, and the talk is stored under member 0 with that id.
        int noticeTalk = server.sendTalk(0, me, "NOTICE");
        push("type", "notice-talk", "contents", "{\"contents\":\"NOTICE\",\"push_id\":" + noticeTalk + "}");
        assertEquals(String.format(app.getString(R.string.talk_noti_message), 1),
                shadowOf(notification(68812226)).getContentText().toString());
        assertEquals(noticeTalk, app.database.getTalkInfos(0, -1, false).get(0).talkId);

        // A login push starts the e-mail login screen with the pushed address as its "email"
        // extra.
        push("type", "login", "email", "me@example.com");
        assertEquals("me@example.com", next(LoginByEmailActivity.class).getStringExtra("email"));
        // An iab-consume push starts the cube shop with forceConsume set.
        push("type", "iab-consume");
        assertTrue(next(CubeActivity.class).getBooleanExtra("forceConsume", false));
        // debug: the stored preferences go to the service's Parse class "Preference"
        push("type", "debug", "contents", "preference");
        // A debug push for preferences uploads the stored preferences to the server as one object
        // that begins with the Preference line and contains login_email.
        waitFor(() -> !server.getParseObjects().isEmpty());
        assertTrue(server.getParseObjects().get(0), server.getParseObjects().get(0).startsWith("Preference\n")
                && server.getParseObjects().get(0).contains("\"login_email\""));
        // A clear push clears the app's user data.
        push("type", "clear");
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
