// Stand-in for the app's backend server: Comment.action.
package server;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments on funs (commentType 0) and ttimes (commentType 1). A comment addressed to a member
 * one has never talked with takes a CHAT item.
 */
class CommentActions {
    static final int FUN = 0;
    static final int TTIME = 1;

    private final Store store;
    private final Views views;

    CommentActions(BackendServer server) {
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Comment", "list", false, this::list);
        server.on("Comment", "add", true, this::add);
        server.on("Comment", "edit", true, this::edit);
        server.on("Comment", "delete", true, this::delete);
    }

    /** The reason a parent cannot be read, or null. secret: the password of a private ttime. */
    private String unreadable(int commentType, long parent, Req r) {
        if (commentType == FUN) {
            return store.fun(parent) == null ? "fun_not_found" : null;
        }
        if (commentType == TTIME) {
            Model.Ttime t = store.ttime(parent);
            if (t == null) {
                return "not_found";
            }
            return TtimeActions.allowed(t, r.member, r.get("secret")) ? null : "ttime_is_secret";
        }
        return "invalid_parameter";
    }

    /** Oldest first. */
    private Answer list(Req r) {
        int commentType = r.getInt("commentType", -1);
        long parent = r.getLong("parent", -1);
        String reason = unreadable(commentType, parent, r);
        if (reason != null) {
            return Answer.fail(reason);
        }
        List<Model.Comment> list = new ArrayList<Model.Comment>();
        for (Model.Comment c : store.comments.values()) {
            if (!c.removed && c.commentType == commentType && c.parent == parent) {
                list.add(c);
            }
        }
        JsonArray array = new JsonArray();
        for (Model.Comment c : MemberActions.page(list, r.getInt("page", 1))) {
            array.add(views.comment(c, r.member));
        }
        // the app reads the type of this answer: a guest's requests, each with a new session, get it plain
        return r.member == null ? Answer.ok(array.toString()) : Answer.session(array.toString());
    }

    /** commentType, parent, receiver (and receiverNick) the comment answers, message; admin=1 posts as admin (sender 0). */
    private Answer add(Req r) {
        int commentType = r.getInt("commentType", -1);
        long parent = r.getLong("parent", -1);
        String message = r.get("message");
        if (message == null) {
            return MemberActions.invalid("message", null, "The message is required.");
        }
        String reason = unreadable(commentType, parent, r);
        if (reason != null && !"ttime_is_secret".equals(reason)) {
            return Answer.fail(reason);
        }
        int me = r.member.memberId;
        if (commentType == TTIME) {
            Model.Member host = store.members.get(store.ttime(parent).host);
            if (host != null && host.blocked.contains(me)) {
                return Answer.fail("blocked_by_host");
            }
        }
        int receiver = r.getInt("receiver", 0);
        Model.Member to = receiver > 0 ? store.member(receiver) : null;
        if (to != null && to.blocked.contains(me)) {
            return Answer.fail("blocked_by_buddy");
        }
        int sender = me;
        if (r.getInt("admin", 0) == 1) {
            if (!r.member.admin) {
                return Answer.fail("not_allowed");
            }
            sender = 0;
        }
        // a comment addressed to a member one has never talked with takes a CHAT item, as a first talk does
        if (sender != 0 && to != null && to != r.member && !store.talked(me, to.memberId)
                && !store.consume(r.member, "CHAT")) {
            return TalkActions.noItem("no_chat_item", store, views, r.member, "CHAT");
        }
        if (to != null && to != r.member) {
            store.contacts.add(Math.min(me, to.memberId) + "," + Math.max(me, to.memberId));
        }
        Model.Comment c = store.newComment();
        c.commentType = commentType;
        c.parent = parent;
        c.sender = sender;
        c.author = me;
        c.receiver = receiver;
        c.receiverNick = r.get("receiverNick");
        c.message = message;
        Answer a = Answer.ok();
        a.longExtra = c.commentId;
        return a;
    }

    private Answer edit(Req r) {
        Model.Comment c = store.comments.get(r.getLong("commentId", -1));
        if (c == null || c.removed) {
            return Answer.fail("not_found");
        }
        if (c.author != r.member.memberId) {
            return Answer.fail("not_allowed");
        }
        String message = r.get("message");
        if (message == null) {
            return MemberActions.invalid("message", null, "The message is required.");
        }
        c.message = message;
        return Answer.ok();
    }

    /** The author, or an admin. */
    private Answer delete(Req r) {
        Model.Comment c = store.comments.get(r.getLong("commentId", -1));
        if (c == null || c.removed) {
            return Answer.fail("not_found");
        }
        if (c.author != r.member.memberId && !r.member.admin) {
            return Answer.fail("not_allowed");
        }
        c.removed = true;
        return Answer.ok();
    }
}
