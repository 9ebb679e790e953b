// Stand-in for the app's backend server: Fun.action.
package server;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fun board: feeds, search, posting (with an image for addAndUpload), editing, removing,
 * likes, reports and the admin's notices.
 */
class FunActions {
    static final int NOTICE_INACTIVATED = -2;
    static final int NOTICE_ACTIVATED = -1;
    static final int NORMAL = 0;

    private final Store store;
    private final Views views;

    FunActions(BackendServer server) {
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Fun", "getFuns", true, r -> list(r, all(r.member)));
        server.on("Fun", "getMyFuns", true, this::getMyFuns);
        server.on("Fun", "searchFunList", true, this::searchFunList);
        server.on("Fun", "getMembersFuns", true, this::getMembersFuns);
        server.on("Fun", "getFunDetails", true, this::getFunDetails);
        server.on("Fun", "add", true, this::add);
        server.on("Fun", "addAndUpload", true, this::add);
        server.on("Fun", "edit", true, this::edit);
        server.on("Fun", "delete", true, this::delete);
        server.on("Fun", "like", true, this::like);
        server.on("Fun", "report", true, this::report);
        server.on("Fun", "toggleNotice", true, this::toggleNotice);
        server.on("Fun", "reloadCache", true, this::reloadCache);
    }

    /** Newest first; an inactivated notice only for an admin. */
    private List<Model.Fun> all(Model.Member viewer) {
        List<Model.Fun> list = new ArrayList<Model.Fun>();
        for (Model.Fun f : store.funs.values()) {
            if (!f.removed && (f.state != NOTICE_INACTIVATED || viewer.admin)) {
                list.add(0, f);
            }
        }
        return list;
    }

    private Answer list(Req r, List<Model.Fun> list) {
        JsonArray array = new JsonArray();
        for (Model.Fun f : MemberActions.page(list, r.getInt("page", 1))) {
            array.add(views.fun(f, r.member, false));
        }
        return Answer.ok(array.toString());
    }

    private Answer getMyFuns(Req r) {
        List<Model.Fun> list = new ArrayList<Model.Fun>();
        for (Model.Fun f : all(r.member)) {
            if (f.memberId == r.member.memberId) {
                list.add(f);
            }
        }
        return list(r, list);
    }

    /** A member's posts, without the anonymous ones. */
    private Answer getMembersFuns(Req r) {
        int memberId = r.getInt("memberId", -1);
        List<Model.Fun> list = new ArrayList<Model.Fun>();
        for (Model.Fun f : all(r.member)) {
            if (f.memberId == memberId && (!f.anonymous || memberId == r.member.memberId)) {
                list.add(f);
            }
        }
        return list(r, list);
    }

    private Answer searchFunList(Req r) {
        String keyword = r.get("keyword");
        String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<Model.Fun> list = new ArrayList<Model.Fun>();
        for (Model.Fun f : all(r.member)) {
            if (f.contents != null && f.contents.toLowerCase(Locale.ROOT).contains(k)) {
                list.add(f);
            }
        }
        return list(r, list);
    }

    private Answer getFunDetails(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        return Answer.session(views.fun(f, r.member, true).toString());
    }

    /** contents, anonymous 0/1, link (Link JSON), notice=1: an admin's notice (member 0); image for addAndUpload. */
    private Answer add(Req r) {
        String contents = r.get("contents");
        byte[] image = r.files.get("image");
        if (contents == null && r.get("link") == null && image == null) {
            return MemberActions.invalid("contents", null, "The contents are required.");
        }
        boolean notice = r.getInt("notice", 0) == 1;
        if (notice && !r.member.admin) {
            return Answer.fail("not_allowed");
        }
        if (image != null && !Png.isImage(image)) {
            return Answer.fail("not_image_file");
        }
        Model.Fun f = store.newFun();
        f.memberId = notice ? 0 : r.member.memberId;
        f.state = notice ? NOTICE_ACTIVATED : NORMAL;
        f.anonymous = !notice && r.getInt("anonymous", 0) == 1;
        f.contents = contents;
        f.link = r.get("link");
        if (image != null) {
            f.attach = store.addFile(image);
        }
        Answer a = Answer.ok();
        a.longExtra = f.funId;
        return a;
    }

    /** The author, or an admin for a notice. */
    private static boolean editable(Model.Fun f, Model.Member m) {
        return f.memberId == m.memberId || (m.admin && (f.memberId == 0 || f.state <= NOTICE_ACTIVATED));
    }

    private Answer edit(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        if (!editable(f, r.member)) {
            return Answer.fail("not_allowed");
        }
        f.contents = r.get("contents");
        f.link = r.get("link");
        return Answer.ok();
    }

    /** The author, or an admin for any post. */
    private Answer delete(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        if (f.memberId != r.member.memberId && !r.member.admin) {
            return Answer.fail("not_allowed");
        }
        f.removed = true;
        return Answer.ok();
    }

    /** Likes a post, or takes the like back; intExtra: +1 or -1. */
    private Answer like(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        if (f.memberId == r.member.memberId) {
            return Answer.fail("not_allowed_yours");
        }
        Answer a = Answer.ok();
        if (f.likes.remove(r.member.memberId)) {
            a.intExtra = -1;
        } else {
            f.likes.add(r.member.memberId);
            a.intExtra = 1;
        }
        return a;
    }

    /** Records a report; a member reports a post once. */
    private Answer report(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        if (!f.reportedBy.add(r.member.memberId)) {
            return Answer.fail("already");
        }
        store.reports.add("fun," + f.funId + "," + r.member.memberId + "," + r.getInt("reportIndex", 0) + ","
                + (r.get("reportContents") == null ? "" : r.get("reportContents")));
        return Answer.ok();
    }

    /** Turns a notice on or off (admin). */
    private Answer toggleNotice(Req r) {
        Model.Fun f = store.fun(r.getLong("funId", -1));
        if (f == null) {
            return Answer.fail("fun_not_found");
        }
        if (!r.member.admin || f.state > NOTICE_ACTIVATED) {
            return Answer.fail("not_allowed");
        }
        f.state = f.state == NOTICE_ACTIVATED ? NOTICE_INACTIVATED : NOTICE_ACTIVATED;
        Answer a = Answer.ok();
        a.intExtra = f.state;
        return a;
    }

    private Answer reloadCache(Req r) {
        if (!r.member.admin) {
            return Answer.fail("not_allowed");
        }
        return store.fun(r.getLong("funId", -1)) == null ? Answer.fail("fun_not_found") : Answer.ok();
    }
}
