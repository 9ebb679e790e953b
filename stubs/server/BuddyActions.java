// Stand-in for the app's backend server: Buddy.action.
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Buddies and blocked members, likes and reports.
 */
class BuddyActions {
    private final Store store;
    private final Views views;

    BuddyActions(BackendServer server) {
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Buddy", "getBuddies", true, r -> list(r, r.member.buddies));
        server.on("Buddy", "getBlockedBuddies", true, r -> list(r, r.member.blocked));
        server.on("Buddy", "addBuddy", true, this::addBuddy);
        server.on("Buddy", "removeBuddy", true, this::removeBuddy);
        server.on("Buddy", "blockMember", true, this::blockMember);
        server.on("Buddy", "likeMember", true, this::likeMember);
        server.on("Buddy", "reportMember", true, this::reportMember);
    }

    private Answer list(Req r, Iterable<Integer> ids) {
        List<Model.Member> list = new ArrayList<Model.Member>();
        for (int id : ids) {
            Model.Member m = store.member(id);
            if (m != null) {
                list.add(m);
            }
        }
        return Answer.ok(views.memberInfos(MemberActions.page(list, r.getInt("page", 1))).toString());
    }

    private Model.Member other(Req r) {
        Model.Member m = store.member(r.getInt("memberId", -1));
        return m == r.member ? null : m;
    }

    private Answer addBuddy(Req r) {
        Model.Member m = other(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        r.member.blocked.remove(m.memberId);
        r.member.buddies.add(m.memberId);
        return Answer.ok();
    }

    /** Takes a member off the buddies and off the blocked members. */
    private Answer removeBuddy(Req r) {
        int id = r.getInt("memberId", -1);
        r.member.buddies.remove(id);
        r.member.blocked.remove(id);
        return Answer.ok();
    }

    private Answer blockMember(Req r) {
        Model.Member m = other(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        r.member.buddies.remove(m.memberId);
        r.member.blocked.add(m.memberId);
        return Answer.ok();
    }

    private Answer likeMember(Req r) {
        Model.Member m = other(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        if (!m.likedBy.add(r.member.memberId)) {
            return Answer.fail("already");
        }
        Answer a = Answer.ok();
        a.intExtra = m.likedBy.size();
        return a;
    }

    /** Records a report; a member reports another once. */
    private Answer reportMember(Req r) {
        Model.Member m = other(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        if (!m.reportedBy.add(r.member.memberId)) {
            return Answer.fail("already");
        }
        store.reports.add("member," + m.memberId + "," + r.member.memberId + "," + r.getInt("reportIndex", 0) + ","
                + (r.get("reportContents") == null ? "" : r.get("reportContents")));
        return Answer.ok();
    }
}
