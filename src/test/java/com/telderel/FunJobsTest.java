/*
 * Robolectric tests that drive the fun board screens end to end against the server object from
 * JobTest. Members are made and logged in, and funs, comments and blocks are sent through the
 * app's own FunApi, CommentApi and BuddyApi. MainActivity, ProfileActivity, FunViewActivity,
 * FunWriteActivity and CommentActivity are then built, and their RecyclerView rows are read and
 * clicked. Asynchronous answers land in one-slot arrays that callbacks fill, and waitFor polls
 * them. Screens the app starts are taken in order from the application's started-activity queue,
 * so each test must consume the ones opened on their own before it builds the one it expects.
 */
package com.telderel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.DexterActivity;
import com.telderel.activity.CommentActivity;
import com.telderel.activity.FunViewActivity;
import com.telderel.activity.FunWriteActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.LauncherActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.WebviewActivity;
import com.telderel.api.BuddyApi;
import com.telderel.api.CommentApi;
import com.telderel.api.FunApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.Fun;
import com.telderel.domain.LastError;
import com.telderel.domain.Link;
import com.telderel.domain.Result;
import com.telderel.listener.FunListCallback;
import com.telderel.session.LoginManager;
import com.telderel.ui.FunFragment;

import org.hashids.Hashids;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the fun board (feed, writing, viewing by link, comments) against the server stand-in. */
public class FunJobsTest extends JobTest {

    /** Makes a member (nick: the address' start) and returns its id. */
    private static int member(String email) {
        // Every member gets the same password, which logIn stores again. The nick is the address
        // up to its first underscore, so an address without '_' makes indexOf return -1 and
        // substring throw.
        return server.addMember(email, "secret12", email.substring(0, email.indexOf('_')));
    }

    /** Logs in the way the app does: the stored login LoginByEmailActivity leaves, then LoginManager. */
    private void logIn(String email) throws Exception {
        storeLogin(app, email, "secret12");
        // The LoginManager instance is cleared before logInStored so the login just stored is used
        // instead of the previous member's session. Tests that switch between several members rely
        // on this order.
        LoginManager.instance = null;
        logInStored();
    }

    /**
     * Each call replaces the session, so every later post, comment or screen acts as the newest
     * member. The returned id is the one the server gave at creation, which tests use for talks
     * and blocks.
     */
    private int newMemberLoggedIn() throws Exception {
        String email = newEmail();
        int id = member(email);
        logIn(email);
        return id;
    }

    /**
     * The array is the only way the anonymous callback can hand its result back to a caller whose
     * locals must stay effectively final. The last result written wins.
     */
    private static ResultCallback2 into(final Result[] box) {
        return new ResultCallback2() {
            public void onResult(Result result) {
                box[0] = result;
            }
        };
    }

    /**
     * Polls until the callback has filled the slot, then fails with the server's reason unless the
     * result succeeded. Callers read extras such as longExtra from the returned result.
     */
    private static Result answer(final Result[] box) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        assertTrue(box[0].reason, box[0].success);
        return box[0];
    }

    /** Posts through the app's FunApi as the member logged in; returns the fun's id. */
    private static long post(String contents) {
        // The arguments after the contents are two flags and a link JSON; the anonymous post later
        // in this class passes true as the first flag. The fun's id comes back in longExtra.
        Result[] box = new Result[1];
        new FunApi().post(contents, false, false, null, into(box));
        return answer(box).longExtra;
    }

    /** Comments through the app's CommentApi as the member logged in. */
    private static void comment(long funId, String message) {
        // The comment is of the FUN type under the given fun and has an empty receiver nick.
        // answer makes the call fail the test unless the server accepts it.
        Comment comment = new Comment();
        comment.setCommentType(Comment.CommentType.FUN.getValue());
        comment.setParent(funId);
        comment.setReceiverNick("");
        comment.setMessage(message);
        Result[] box = new Result[1];
        new CommentApi().add(comment, into(box));
        answer(box);
    }

    /** The member's own funs through the app's FunApi, newest first. */
    private static List<Fun> myFuns() {
        // Only page 1 is read. An error leaves box[0] null, so the wait below can only succeed on
        // a list.
        final Object[] box = new Object[1];
        new FunApi().getMyFunList(1, new FunListCallback() {
            public void onGetFunList(List<Fun> funs) {
                box[0] = funs;
            }

            public void onError(LastError lastError) {
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        // The slot is an Object[], so the list comes back through an unchecked cast.
        @SuppressWarnings("unchecked")
        List<Fun> funs = (List<Fun>) box[0];
        return funs;
    }

    /** MainActivity with its fun tab loaded; the screens it opened on its own are dropped. */
    private MainActivity openMain() {
        // setup runs the screen through create, start and resume. More than one item is awaited
        // because position 0 is the notice row, so a caller must have posted at least one fun for
        // this wait to succeed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = funList(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 1;
            }
        });
        // Each call pops one started intent, so the empty loop drains the queue. Later calls to
        // nextStartedActivity then see only screens the test itself opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the profile MainActivity opens for a member without a photo, Dexter's permission screen
        }
        return main;
    }

    private static RecyclerView funList(FragmentActivity screen) {
        // Fragments without a view are skipped, so only a FunFragment that has been laid out can
        // supply the list.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FunFragment && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.rvFun);
            }
        }
        throw new AssertionError("no fun list");
    }

    /** The row at an adapter position, scrolled into view. */
    private static View row(final RecyclerView list, final int position) {
        // A holder exists only after the scroll has been laid out, so the lookup is polled instead
        // of read right after scrollToPosition.
        list.scrollToPosition(position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        // The id must name a TextView in the view, or the cast or the lookup fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the row at the position shows the text in the view. */
    private static View rowShowing(final RecyclerView list, final int position, final int id, final String text) {
        // The wait re-reads the row on every poll because holders are rebound while pages load.
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getItemCount() > position && text.equals(text(row(list, position), id));
                }
            });
        } catch (AssertionError e) {
            // When the wait fails, this turns the failure into a readable difference between
            // expected and shown text, or "(no row)" when the list is too short. If the text
            // arrived just after the wait gave up, it passes and the test goes on.
            assertEquals(text, list.getAdapter().getItemCount() > position ? text(row(list, position), id) : "(no row)");
        }
        // The row is looked up again rather than kept from the poll, since the holder may have
        // been rebound in the meantime.
        return row(list, position);
    }

    private static void clickMenu(int itemId) {
        // The listener of the latest popup is invoked directly with the item found by id. An id
        // the menu lacks hands the listener null.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private static AlertDialog dialog() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting the shadow makes the next call wait for a newer dialog instead of returning
        // this one again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so a toast with the same text from an earlier
                // step satisfies this at once unless ShadowToast was reset.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Searches depth-first in child order and returns the first EditText it meets, or null if the
     * tree has none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        // Checking the intent's target first makes a screen taken out of order fail with both
        // class names instead of building the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A small PNG in the app's files, as a picture on the device. */
    private File picture() throws Exception {
        // nanoTime keeps the names of repeated calls apart, so the shared-picture test gets a
        // second file instead of overwriting the first.
        File file = new File(app.getFilesDir(), "picture" + System.nanoTime() + ".png");
        // A 64 by 64 bitmap filled with a single colour is enough for the write screen to show a
        // photo and the server to keep an attachment.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    // ---------------------------------------------------------------------------------------------
    // 1. the feed
    // ---------------------------------------------------------------------------------------------

    @Test
    public void feedPagesWithAdRowsAtTheInterval() throws Exception {
        // The first member posts 25 funs and a second member views them, so none of the rows is
        // the viewer's own.
        newMemberLoggedIn();
        for (int i = 1; i <= 25; i++) {
            post("paged fun " + i);
        }
        newMemberLoggedIn();
        final RecyclerView list = funList(openMain());
        // Row 0 is the notice, so the newest fun is at row 1.
        assertEquals("paged fun 25", text(row(list, 1), R.id.tvContents));
        // With the notice at 0, funs 25 to 16 take rows 1 to 10, the ad takes 11 and funs 15 to 6
        // take rows 12 to 21, so the first load ends at row 22. The five remaining funs then take
        // rows 23 to 27, which puts "paged fun 1" at 27.
        assertEquals(23, list.getAdapter().getItemCount());
        // scrolling to the end loads the next page; the ad row in view still shows one ad
        row(list, 22);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 23;
            }
        });
        assertEquals(3, ((ViewGroup) row(list, 21).findViewById(R.id.rlImage)).getChildCount());
        // AD_INTERVAL_COUNT_FUN is 10: an ad of the ad stand-in after every ten rows
        View ad = row(list, 11);
        assertTrue(text(ad, R.id.tvContents), text(ad, R.id.tvContents).startsWith("Sample ad"));
        // An ad row hides the fun toolbar, so it has no like, comment or menu buttons.
        assertEquals(View.GONE, ad.findViewById(R.id.llFunToolbar).getVisibility());
        assertEquals("paged fun 15", text(row(list, 12), R.id.tvContents));
        rowShowing(list, 27, R.id.tvContents, "paged fun 1");
    }

    @Test
    public void searchShowsTheMatchingFuns() throws Exception {
        newMemberLoggedIn();
        post("a quokka smiles");
        post("nothing to see");
        post("another QUOKKA");
        MainActivity main = openMain();
        // The write screen is opened only so its result can be delivered later, in the middle of
        // the search.
        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = nextStartedActivity();
        // 1001 is the option item whose click opens the search dialog taken below.
        shadowOf(main).clickMenuItem(1001);
        AlertDialog search = dialog();
        editTextIn(search.getWindow().getDecorView()).setText("quokka");
        // sent while the feed reloads after the write screen came back
        shadowOf(main).receiveResult(writeIntent, Activity.RESULT_OK, null);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = funList(main);
        rowShowing(list, 1, R.id.tvContents, "another QUOKKA");
        assertEquals("a quokka smiles", text(row(list, 2), R.id.tvContents));
        // Three items are the notice and the two matches, newest first, so matching ignores case
        // and "nothing to see" is left out.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void likeAndReportAnothersFun() throws Exception {
        // The author's id goes into both contents so the rows can be told apart from funs of other
        // tests.
        int author = newMemberLoggedIn();
        post("report me later " + author);
        post("like me " + author);
        newMemberLoggedIn();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = funList(screen.get());
        View liked = rowShowing(list, 1, R.id.tvContents, "like me " + author);
        liked.findViewById(R.id.btLike).performClick();
        // the row is drawn for the next fun before the server answers: the like stays with the fun liked
        list.getAdapter().bindViewHolder(list.getChildViewHolder(liked), 2);
        rowShowing(list, 1, R.id.tvLikeCount, "1");
        assertEquals("0", text(row(list, 2), R.id.tvLikeCount));

        row(list, 1).findViewById(R.id.btMenu).performClick();
        // Menu.FIRST + 4 is the item whose confirmation is followed by the report toasts awaited
        // below.
        clickMenu(Menu.FIRST + 4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.report_member_success));
        // A second of main-looper time passes so that work posted after the report has run before
        // the status view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The status view lives in the list's grandparent and must be hidden again once the report
        // has been answered.
        assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.status).getVisibility());
        // the server keeps the report: a second one is refused
        row(list, 1).findViewById(R.id.btMenu).performClick();
        clickMenu(Menu.FIRST + 4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.report_member_already));

        // a report answered after the feed was left is still confirmed
        rowShowing(list, 2, R.id.tvContents, "report me later " + author).findViewById(R.id.btMenu).performClick();
        clickMenu(Menu.FIRST + 4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One main-looper task lets the report go out before the feed is paused, stopped and
        // destroyed. The success toast must still appear once the answer comes in.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the report is sent
        screen.pause().stop().destroy();
        waitForToast(app.getString(R.string.report_member_success));
    }

    @Test
    public void deleteMyOwnFun() throws Exception {
        newMemberLoggedIn();
        post("keep me");
        post("delete me");
        RecyclerView list = funList(openMain());
        rowShowing(list, 1, R.id.tvContents, "delete me").findViewById(R.id.btMenu).performClick();
        // Menu.FIRST + 3 is the item whose confirmation removes the fun, as the toast below shows.
        clickMenu(Menu.FIRST + 3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.fun_remove_ok));
        rowShowing(list, 1, R.id.tvContents, "keep me");
        // The server keeps only "keep me", so the removal reached the server and not only the
        // list.
        assertEquals(1, myFuns().size());
    }

    @Test
    public void myFunsAndAMembersFunsOnTheProfiles() throws Exception {
        String authorEmail = newEmail();
        int author = member(authorEmail);
        logIn(authorEmail);
        post("by the author " + author);
        Result[] box = new Result[1];
        // True as the first flag makes this fun anonymous, which keeps it off the author's profile
        // below.
        new FunApi().post("anonymous, by the author", true, false, null, into(box));
        answer(box);
        newMemberLoggedIn();
        post("mine only");
        // The screen is kept but not drained: the profile it opens for a member without a photo is
        // taken from the queue next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity opens the own profile of a member without a photo
        RecyclerView mine = funList(build(ProfileActivity.class, nextStartedActivity(ProfileActivity.class)));
        rowShowing(mine, 1, R.id.tvContents, "mine only");
        // Two items are the profile's header row and the member's only fun.
        assertEquals(2, mine.getAdapter().getItemCount());

        RecyclerView feed = funList(main);
        // Newest first, the feed shows "mine only" at 1, the anonymous fun at 2 and the author's
        // named fun at 3.
        rowShowing(feed, 3, R.id.tvContents, "by the author " + author).findViewById(R.id.btProfile).performClick();
        RecyclerView theirs = funList(build(ProfileActivity.class, nextStartedActivity(ProfileActivity.class)));
        rowShowing(theirs, 1, R.id.tvContents, "by the author " + author);
        // Again two items: the anonymous fun is not listed on its author's profile.
        assertEquals(2, theirs.getAdapter().getItemCount());
    }

    /** The next screen of the class the app started, past the others (Dexter's permission screen). */
    private static Intent nextStartedActivity(Class<? extends Activity> screen) {
        // Every intent skipped on the way is consumed, so screens of other classes started before
        // the wanted one are lost to later calls.
        Intent next = nextStartedActivity();
        while (!screen.getName().equals(next.getComponent().getClassName())) {
            next = nextStartedActivity();
        }
        return next;
    }

    @Test
    public void theNoticeRowOpensTheNoticePage() throws Exception {
        // The link page's URL is what the notice must open, so it is published as the notice URL.
        String page = server.addLinkPage("Rules", "The board's rules", null, null);
        FirebaseRemoteConfig.publish("FUN_NOTICE_TITLE_telderel", "Read the rules");
        FirebaseRemoteConfig.publish("FUN_NOTICE_URL_telderel", page);
        try {
            newMemberLoggedIn();
            post("under the notice");
            View notice = row(funList(openMain()), 0);
            // With both keys published, row 0 is shown and carries the published title.
            assertEquals(View.VISIBLE, notice.getVisibility());
            assertEquals("Read the rules", text(notice, R.id.tvNotice));
            notice.performClick();
            Intent web = nextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page, web.getStringExtra("url"));
        } finally {
            FirebaseRemoteConfig.publish("FUN_NOTICE_TITLE_telderel", "");
            FirebaseRemoteConfig.publish("FUN_NOTICE_URL_telderel", "");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 2. writing
    // ---------------------------------------------------------------------------------------------

    @Test
    public void writeAnonymouslyWithALinkPreviewFromTheFeed() throws Exception {
        // The storage permission is granted before the write screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        newMemberLoggedIn();
        post("an older one");
        MainActivity main = openMain();
        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = nextStartedActivity();
        // The screen the feed's button started is built from that exact intent, so its result can
        // be delivered back to MainActivity.
        final FunWriteActivity write = build(FunWriteActivity.class, writeIntent);
        String page = server.addLinkPage("Quokka facts", "All about quokkas", null, "Quokka site");
        ((EditText) write.findViewById(R.id.etContents)).setText("look here " + page);
        // The preview is fetched asynchronously, so the wait ends only once the link box is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return write.findViewById(R.id.rlLink).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Quokka facts", text(write.getWindow().getDecorView(), R.id.tvLinkTitle));
        // The URL is taken out of the typed text once the preview exists, leaving "look here "
        // with its trailing space.
        assertEquals("look here ", text(write.getWindow().getDecorView(), R.id.etContents));
        write.findViewById(R.id.swAnonymous).performClick();
        // Option item 1 sends the fun, after which the screen finishes.
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_posting_ok));
        assertTrue(write.isFinishing());

        shadowOf(main).receiveResult(writeIntent, Activity.RESULT_OK, null);
        RecyclerView list = funList(main);
        View row = rowShowing(list, 1, R.id.tvContents, "look here ");
        assertEquals("Quokka facts", text(row, R.id.tvLinkTitle));
        assertEquals("Quokka site", text(row, R.id.tvLinkSite));
        // An anonymous fun shows an empty nick while still carrying the link's title and site.
        assertEquals("", text(row, R.id.tvNick));
    }

    @Test
    public void writeWithAPhotoPickedFromTheGalleryStrip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider's static fields are set before it is registered, and the cursor list is
        // cleared because it is shared by every test in the run.
        Gallery.picture = picture().getPath();
        Gallery.cursors.clear();
        // The provider is registered under the "media" authority, so the write screen's media
        // queries are answered by Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        newMemberLoggedIn();
        final FunWriteActivity write = build(FunWriteActivity.class, new Intent(app, FunWriteActivity.class));
        // Dexter's permission screen, the storage permission being granted
        build(DexterActivity.class, nextStartedActivity());
        // pulled down, the strip is read anew; the earlier reading is closed
        java.lang.reflect.Field refresh = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(write.findViewById(R.id.swipeContainer)))
                .onRefresh();
        build(DexterActivity.class, nextStartedActivity());
        // Two cursors mean the strip was queried again, and the first must already be closed by
        // then.
        assertEquals(2, Gallery.cursors.size());
        assertTrue(Gallery.cursors.get(0).isClosed());
        // Tapping the one picture in the strip shows it in the photo box.
        row((RecyclerView) write.findViewById(R.id.rvPhoto), 0).performClick();
        assertEquals(View.VISIBLE, write.findViewById(R.id.rlPhoto).getVisibility());
        ((EditText) write.findViewById(R.id.etContents)).setText("with a picture");
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_posting_ok));

        Fun posted = myFuns().get(0);
        assertEquals("with a picture", posted.getContents());
        // A non-null attach shows the picture reached the server with the fun.
        assertNotNull(posted.getAttach());
    }

    /** The device's pictures as the media store lists them: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Both fields are static because Robolectric creates the provider itself. cursors records
         * every cursor handed out so tests can check that each was closed.
         */
        static String picture;
        static final List<Cursor> cursors = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The projection must be non-null, since its length sizes the single row. The _id
            // column gets 1L and every other column the picture's path.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "_id".equals(projection[i]) ? (Object) 1L : picture;
            }
            cursor.addRow(values);
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, while delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void editMyFunFromItsMenu() throws Exception {
        newMemberLoggedIn();
        // The fun is posted by the same member who then edits it, so its menu offers editing.
        post("before the edit");
        RecyclerView list = funList(openMain());
        rowShowing(list, 1, R.id.tvContents, "before the edit").findViewById(R.id.btMenu).performClick();
        // Menu.FIRST opens the write screen already filled with the fun's contents.
        clickMenu(Menu.FIRST);
        FunWriteActivity write = build(FunWriteActivity.class, nextStartedActivity());
        EditText contents = (EditText) write.findViewById(R.id.etContents);
        assertEquals("before the edit", contents.getText().toString());
        contents.setText("after the edit");
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_editing_ok));
        rowShowing(list, 1, R.id.tvContents, "after the edit");
        // The newest own fun holds the new text, so the edit reached the server.
        assertEquals("after the edit", myFuns().get(0).getContents());
    }

    @Test
    public void sharedTextAndPictureArePostedThroughTheLauncher() throws Exception {
        newMemberLoggedIn();
        // LauncherActivity receives a text share and starts the write screen with the text typed
        // in.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")).setup();
        FunWriteActivity write = build(FunWriteActivity.class, nextStartedActivity());
        assertEquals("shared words", text(write.getWindow().getDecorView(), R.id.etContents));
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_posting_ok));
        assertEquals("shared words", myFuns().get(0).getContents());

        // The second post shows the same toast text, so without this reset the wait below would
        // pass at once on the first toast.
        ShadowToast.reset();
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture()))).setup();
        // The image share may start other screens first, so they are skipped until the write
        // screen.
        write = build(FunWriteActivity.class, nextStartedActivity(FunWriteActivity.class));
        assertEquals(View.VISIBLE, write.findViewById(R.id.rlPhoto).getVisibility());
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_posting_ok));
        assertNotNull(myFuns().get(0).getAttach());
    }

    @Test
    public void emptyContentsAreRefusedOnTheScreen() throws Exception {
        newMemberLoggedIn();
        FunWriteActivity write = build(FunWriteActivity.class, new Intent(app, FunWriteActivity.class));
        shadowOf(write).clickMenuItem(1);
        // Sending with no contents keeps the screen open.
        assertFalse(write.isFinishing());
        // nothing was sent: the screen posts what is typed next, and only that
        ((EditText) write.findViewById(R.id.etContents)).setText("now with words");
        shadowOf(write).clickMenuItem(1);
        waitForToast(app.getString(R.string.fun_write_posting_ok));
        List<Fun> mine = myFuns();
        // Only one fun exists, so the empty attempt sent nothing.
        assertEquals(1, mine.size());
        assertEquals("now with words", mine.get(0).getContents());
    }

    // ---------------------------------------------------------------------------------------------
    // 3. viewing by link, 4. comments
    // ---------------------------------------------------------------------------------------------

    @Test
    public void aLinkWithTheIdOrItsCodeOpensTheFunWhoseCommentCountFollows() throws Exception {
        newMemberLoggedIn();
        long funId = post("seen by link");
        // The numeric-id form is set up only to show it opens without failing; the screen used
        // below comes from the code form.
        Robolectric.buildActivity(FunViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telderel://fun/" + funId))).setup();
        FunViewActivity view = Robolectric.buildActivity(FunViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("telderel://fun/" + new Hashids("IntToStringHashSalt").encode(funId)))).setup().get();
        RecyclerView fun = (RecyclerView) view.findViewById(R.id.rvFun);
        rowShowing(fun, 1, R.id.tvContents, "seen by link").findViewById(R.id.btMessage).performClick();
        CommentActivity comments = build(CommentActivity.class, nextStartedActivity());
        ((EditText) comments.findViewById(R.id.etComment)).setText("first!");
        comments.findViewById(R.id.ivEnter).performClick();
        waitForToast(app.getString(R.string.fun_comment_success));
        // The view screen's comment count follows the comment added on the other screen.
        rowShowing(fun, 1, R.id.tvMessageCount, "1");
    }

    @Test
    public void aFunOpenedByLinkStaysAloneWhenItsAuthorsListReadsFunsWhole() throws Exception {
        String authorEmail = newEmail();
        member(authorEmail);
        logIn(authorEmail);
        // 250 dots make each fun long enough to be cut short in a list.
        String more = new String(new char[250]).replace('\0', '.');
        long funId = post("opened by link" + more);
        post("another one" + more);
        newMemberLoggedIn();
        FunViewActivity view = Robolectric.buildActivity(FunViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telderel://fun/" + funId))).setup().get();
        RecyclerView fun = (RecyclerView) view.findViewById(R.id.rvFun);
        rowShowing(fun, 1, R.id.tvContents, "opened by link" + more).findViewById(R.id.btProfile).performClick();
        RecyclerView theirs = funList(build(ProfileActivity.class, nextStartedActivity(ProfileActivity.class)));
        // both are cut short in the author's list; a tap on each reads it whole
        waitFor(() -> theirs.getAdapter().getItemCount() == 3);
        row(theirs, 1).findViewById(R.id.tvContents).performClick();
        row(theirs, 2).findViewById(R.id.tvContents).performClick();
        rowShowing(theirs, 1, R.id.tvContents, "another one" + more);
        rowShowing(theirs, 2, R.id.tvContents, "opened by link" + more);
        // A second passes so any late reload of the view screen can land before the check.
        Thread.sleep(1000);
        rowShowing(fun, 1, R.id.tvContents, "opened by link" + more);
        // Two items are the header and the fun opened by link, so reading the author's funs whole
        // added nothing to this screen.
        assertEquals(2, fun.getAdapter().getItemCount());
    }

    @Test
    public void aFunOpenedByLinkShowsItsLinksPicture() throws Exception {
        newMemberLoggedIn();
        Link link = new Link();
        link.setUrl(server.addLinkPage("Quokka facts", "All about quokkas", null, null));
        link.setTitle("Quokka facts");
        link.setDescription("All about quokkas");
        // The link carries an image on the server, so the row must download it.
        link.setImage(serverImageUrl());
        Result[] box = new Result[1];
        new FunApi().post("with a picture", false, false, link.toJsonString(), into(box));
        FunViewActivity view = Robolectric.buildActivity(FunViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("telderel://fun/" + answer(box).longExtra))).setup().get();
        final RecyclerView fun = (RecyclerView) view.findViewById(R.id.rvFun);
        rowShowing(fun, 1, R.id.tvContents, "with a picture");
        // the row is drawn again once the picture is downloaded
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(fun, 1).findViewById(R.id.ivLinkPhoto).getVisibility() == View.VISIBLE;
            }
        });
        // Once the picture is shown, the loading spinner is hidden.
        assertEquals(View.GONE, row(fun, 1).findViewById(R.id.pbLinkLoading).getVisibility());
    }

    @Test
    public void commentsListAddReplyEditAndDeleteAsTheFeedsCountFollows() throws Exception {
        String authorEmail = newEmail();
        int author = member(authorEmail);
        logIn(authorEmail);
        long funId = post("talk about me");
        comment(funId, "first!");
        int me = newMemberLoggedIn();
        // they have talked before, so a reply takes no chat item
        server.sendTalk(author, me, "hello");
        RecyclerView feed = funList(openMain());
        View row = rowShowing(feed, 1, R.id.tvContents, "talk about me");
        // The author's one comment is already counted in the feed.
        assertEquals("1", text(row, R.id.tvMessageCount));
        row.findViewById(R.id.btMessage).performClick();
        Intent opened = nextStartedActivity();
        CommentActivity screen = build(CommentActivity.class, opened);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvComment);
        EditText input = (EditText) screen.findViewById(R.id.etComment);
        rowShowing(list, 0, R.id.tvMessage, "first!");

        input.setText("nice one");
        screen.findViewById(R.id.ivEnter).performClick();
        rowShowing(list, 1, R.id.tvMessage, "nice one");
        // The feed's count follows the comment added on the comments screen.
        rowShowing(feed, 1, R.id.tvMessageCount, "2");

        String nick = authorEmail.substring(0, authorEmail.indexOf('_'));
        // Tapping a comment makes it the reply target, and its author's nick is shown above the
        // input.
        row(list, 0).findViewById(R.id.tvMessage).performClick();
        assertEquals(nick, text(screen.getWindow().getDecorView(), R.id.tvBuddy));
        input.setText("thanks");
        screen.findViewById(R.id.ivEnter).performClick();
        // A reply is shown with the target's nick in front of the message.
        rowShowing(list, 2, R.id.tvMessage, nick + " thanks");

        // a second comments screen, opened and closed meanwhile, leaves this one's menus and dialogs here
        Robolectric.buildActivity(CommentActivity.class, opened).setup().pause().stop().destroy();
        row(list, 1).findViewById(R.id.ivEdit).performClick();
        // Item 1 of a comment's menu opens the edit dialog and item 2 a confirmation to delete it.
        clickMenu(1);
        AlertDialog edit = dialog();
        assertEquals(screen, screenOf(edit));
        editTextIn(edit.getWindow().getDecorView()).setText("nicer one");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rowShowing(list, 1, R.id.tvMessage, "nicer one");

        row(list, 1).findViewById(R.id.ivEdit).performClick();
        clickMenu(2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rowShowing(list, 1, R.id.tvMessage, nick + " thanks");
        // Three comments less the deleted one leave the feed at 2.
        rowShowing(feed, 1, R.id.tvMessageCount, "2");
    }

    @Test
    public void aReplyIsRefusedWhenBlockedOrWithoutAChatItem() throws Exception {
        String blockerEmail = newEmail();
        member(blockerEmail);
        String strangerEmail = newEmail();
        member(strangerEmail);
        String myEmail = newEmail();
        int me = member(myEmail);
        logIn(blockerEmail);
        long funId = post("not for everyone");
        comment(funId, "from the blocker");
        Result[] box = new Result[1];
        new BuddyApi().blockMember(me, into(box));
        answer(box);
        logIn(strangerEmail);
        comment(funId, "from a stranger");
        logIn(myEmail);
        FunViewActivity view = Robolectric.buildActivity(FunViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telderel://fun/" + funId))).setup().get();
        rowShowing((RecyclerView) view.findViewById(R.id.rvFun), 1, R.id.tvContents, "not for everyone")
                .findViewById(R.id.btMessage).performClick();
        CommentActivity screen = build(CommentActivity.class, nextStartedActivity());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvComment);
        EditText input = (EditText) screen.findViewById(R.id.etComment);

        // Comments are in posting order, so the stranger's is at 1 and the blocker's at 0.
        rowShowing(list, 1, R.id.tvMessage, "from a stranger").findViewById(R.id.tvMessage).performClick();
        input.setText("hi stranger");
        screen.findViewById(R.id.ivEnter).performClick();
        // The refusal for a missing chat item has its {1} placeholder replaced by "0", and the
        // item list screen is started.
        waitForToast(app.getString(R.string.comment_no_chat_item).replace("{1}", "0"));
        assertEquals(ItemListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        row(list, 0).findViewById(R.id.tvMessage).performClick();
        input.setText("hi blocker");
        screen.findViewById(R.id.ivEnter).performClick();
        waitForToast(app.getString(R.string.blocked_by_buddy));
        // Two rows are the original comments, so neither reply was added.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
