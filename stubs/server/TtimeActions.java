// Stand-in for the app's backend server: Ttime.action.
package server;

import com.google.gson.JsonArray;

import org.hashids.Hashids;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ttimes (meetups): lists, details (by id, or by Hashids code for guests), creating one (takes a
 * T-TIME item), editing, removing, joining, leaving, kicking out and unlocking a private one.
 */
class TtimeActions {
    static final int OPENED = 0;
    static final int CANCELED = 1;
    private static final String HASH_SALT = "IntToStringHashSalt";

    private final BackendServer server;
    private final Store store;
    private final Views views;

    TtimeActions(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Ttime", "getTtimes", true, this::getTtimes);
        server.on("Ttime", "getMyTtimes", true, r -> membersTtimes(r, r.member.memberId));
        server.on("Ttime", "getMembersTtimes", true, r -> membersTtimes(r, r.getInt("memberId", -1)));
        server.on("Ttime", "searchTtimeList", true, this::searchTtimeList);
        server.on("Ttime", "getTtimeDetails", true, this::getTtimeDetails);
        server.on("Ttime", "getTtimeDetails4Guest", false, this::getTtimeDetails4Guest);
        server.on("Ttime", "add", true, this::add);
        server.on("Ttime", "addAndUpload", true, this::add);
        server.on("Ttime", "edit", true, this::edit);
        server.on("Ttime", "delete", true, this::delete);
        server.on("Ttime", "join", true, this::join);
        server.on("Ttime", "leave", true, this::leave);
        server.on("Ttime", "kickout", true, this::kickout);
        server.on("Ttime", "unlock", true, this::unlock);
    }

    /** Open while not canceled and its begin time is still ahead. */
    static boolean isOpened(Model.Ttime t) {
        return t.state == OPENED && t.timeBegin != null && t.timeBegin.compareTo(Store.now()) > 0;
    }

    /** The host and the guests see a private ttime without its password. */
    static boolean insider(Model.Ttime t, Model.Member m) {
        return m != null && (m.memberId == t.host || t.guests.contains(m.memberId));
    }

    /** Access to a ttime: public, an insider, or the password given. */
    static boolean allowed(Model.Ttime t, Model.Member m, String secret) {
        return t.secret == null || insider(t, m) || t.secret.equals(secret);
    }

    private Answer list(Req r, List<Model.Ttime> list) {
        JsonArray array = new JsonArray();
        for (Model.Ttime t : MemberActions.page(list, r.getInt("page", 1))) {
            array.add(views.ttime(t, r.member, false));
        }
        return Answer.ok(array.toString());
    }

    /** Newest first. */
    private List<Model.Ttime> all() {
        List<Model.Ttime> list = new ArrayList<Model.Ttime>();
        for (Model.Ttime t : store.ttimes.values()) {
            if (!t.removed) {
                list.add(0, t);
            }
        }
        return list;
    }

    /** category: -1 for every category. */
    private Answer getTtimes(Req r) {
        int category = r.getInt("category", -1);
        List<Model.Ttime> list = new ArrayList<Model.Ttime>();
        for (Model.Ttime t : all()) {
            if (category < 0 || t.category == category) {
                list.add(t);
            }
        }
        return list(r, list);
    }

    /** The ttimes a member hosts or has joined. */
    private Answer membersTtimes(Req r, int memberId) {
        List<Model.Ttime> list = new ArrayList<Model.Ttime>();
        for (Model.Ttime t : all()) {
            if (t.host == memberId || t.guests.contains(memberId)) {
                list.add(t);
            }
        }
        return list(r, list);
    }

    private Answer searchTtimeList(Req r) {
        String keyword = r.get("keyword");
        String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<Model.Ttime> list = new ArrayList<Model.Ttime>();
        for (Model.Ttime t : all()) {
            if (contains(t.title, k) || contains(t.description, k) || contains(t.place, k) || contains(t.tag, k)) {
                list.add(t);
            }
        }
        return list(r, list);
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    private Answer details(Model.Ttime t, Req r, String secret) {
        if (t == null) {
            return Answer.fail("not_found");
        }
        if (!allowed(t, r.member, secret)) {
            return Answer.fail("ttime_is_secret");
        }
        return Answer.session(views.ttime(t, r.member, secret != null && secret.equals(t.secret)).toString());
    }

    private Answer getTtimeDetails(Req r) {
        return details(store.ttime(r.getLong("ttimeId", -1)), r, r.get("secret"));
    }

    /** ttimeCode: the Hashids code of the ttime id. */
    private Answer getTtimeDetails4Guest(Req r) {
        String code = r.get("ttimeCode");
        long[] ids = code == null ? new long[0] : new Hashids(HASH_SALT).decode(code);
        if (ids.length == 0) {
            return Answer.fail("not_found");
        }
        Answer a = details(store.ttime(ids[0]), r, r.get("secret"));
        // the app reads the type of this answer: a guest's requests, each with a new session, get it plain
        a.type = Answer.PLAIN;
        return a;
    }

    /** Sets the fields add and edit send (multipart for addAndUpload, with the image). */
    private Answer fill(Model.Ttime t, Req r) {
        String title = r.get("title");
        if (title == null) {
            return MemberActions.invalid("title", null, "The title is required.");
        }
        t.title = title;
        t.description = r.get("description");
        // stored as a date-time column keeps it: an edit sends the date and the kept " HH:mm:ss" joined by a space
        String timeBegin = r.get("timeBegin");
        t.timeBegin = timeBegin == null ? null : timeBegin.trim().replaceAll("\\s+", " ");
        t.memberAllowed = r.getInt("memberAllowed", 0);
        t.secret = r.get("secret");
        t.cube = r.getInt("cube", 0);
        t.category = r.getInt("category", -1);
        t.place = r.get("place");
        t.lat = r.getDouble("lat", 0);
        t.lng = r.getDouble("lng", 0);
        t.tag = r.get("tag");
        byte[] image = r.files.get("image");
        if (image != null && Png.isImage(image)) {
            t.attach = store.addFile(image);
        }
        return null;
    }

    private Answer add(Req r) {
        if (r.get("title") == null) {
            return MemberActions.invalid("title", null, "The title is required.");
        }
        if (!store.consume(r.member, "T-TIME")) {
            return TalkActions.noItem("no_ttime_item", store, views, r.member, "T-TIME");
        }
        Model.Ttime t = store.newTtime();
        t.host = r.member.memberId;
        t.state = OPENED;
        fill(t, r);
        Answer a = Answer.ok(new Hashids(HASH_SALT).encode(t.ttimeId));
        a.longExtra = t.ttimeId;
        return a;
    }

    private Answer edit(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        if (t.host != r.member.memberId || !isOpened(t)) {
            return Answer.fail("not_allowed_blocked_or_done");
        }
        Answer invalid = fill(t, r);
        return invalid != null ? invalid : Answer.ok();
    }

    /**
     * Removes a ttime (host or admin). One with guests or comments is canceled instead, with
     * reason exists_guest or exists_message.
     */
    private Answer delete(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        if (t.host != r.member.memberId && !r.member.admin) {
            return Answer.fail("not_allowed");
        }
        if (!t.guests.isEmpty()) {
            t.state = CANCELED;
            Answer a = Answer.ok();
            a.reason = "exists_guest";
            return a;
        }
        if (store.commentCount(CommentActions.TTIME, t.ttimeId) > 0) {
            t.state = CANCELED;
            Answer a = Answer.ok();
            a.reason = "exists_message";
            return a;
        }
        t.removed = true;
        return Answer.ok();
    }

    private Answer join(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        int me = r.member.memberId;
        if (t.guests.contains(me)) {
            return Answer.ok();
        }
        Model.Member host = store.members.get(t.host);
        if (host != null && host.blocked.contains(me)) {
            return Answer.fail("blocked_by_host");
        }
        if (t.host == me || !isOpened(t) || (t.memberAllowed > 0 && t.guests.size() >= t.memberAllowed)) {
            return Answer.fail("not_allowed");
        }
        t.guests.add(me);
        return Answer.ok();
    }

    private Answer leave(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        if (!t.guests.remove(Integer.valueOf(r.member.memberId))) {
            return Answer.fail("not_joined");
        }
        return Answer.ok();
    }

    /** The host takes a guest off a ttime. */
    private Answer kickout(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        if (t.host != r.member.memberId) {
            return Answer.fail("not_allowed");
        }
        if (!t.guests.remove(Integer.valueOf(r.getInt("memberId", -1)))) {
            return Answer.fail("not_joined");
        }
        return Answer.ok();
    }

    /** secret = enc(password); extra: the secret to show the ttime with. */
    private Answer unlock(Req r) {
        Model.Ttime t = store.ttime(r.getLong("ttimeId", -1));
        if (t == null) {
            return Answer.fail("not_found");
        }
        String password = r.decrypted("secret");
        if (t.secret == null || !t.secret.equals(password)) {
            return Answer.fail("invalid_secret");
        }
        return Answer.ok(t.secret);
    }
}
