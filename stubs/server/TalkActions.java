// Stand-in for the app's backend server: Talk.action.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Talks between members: sending (a first talk to a member takes a CHAT item), delivery in pages
 * with read marks, push ids, the push test and photos sent in a talk.
 */
class TalkActions {
    static final int TALK_PAGE_SIZE = 20;

    private final BackendServer server;
    private final Store store;
    private final Views views;

    TalkActions(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Talk", "registerPushId", true, this::registerPushId);
        server.on("Talk", "sendMessage", true, this::sendMessage);
        server.on("Talk", "getMessages", true, this::getMessages);
        server.on("Talk", "setMessageReceived", true, this::setMessageReceived);
        server.on("Talk", "setMessageChecked", true, this::setMessageChecked);
        server.on("Talk", "isMessageChecked", true, this::isMessageChecked);
        server.on("Talk", "hasNewTalk", true, this::hasNewTalk);
        server.on("Talk", "testPushNotifications", true, this::testPushNotifications);
        server.on("Talk", "attachPhoto", true, this::attachPhoto);
    }

    private Answer registerPushId(Req r) {
        String pushId = r.get("pushId");
        if (pushId == null) {
            return Answer.fail("invalid_parameter", "[]");
        }
        r.member.pushKey = pushId;
        return Answer.ok();
    }

    /** The Item JSON of the item an action lacks; intExtra: the count the member has. */
    static Answer noItem(String reason, Store store, Views views, Model.Member m, String itemName) {
        Model.Item item = store.item(itemName);
        Answer a = Answer.fail(reason, views.item(item, m).toString());
        a.intExtra = store.count(m, item);
        return a;
    }

    /**
     * memberId: the buddy, type: talk type, message = enc(text), clientKey: the app's local key,
     * admin=1: sent by an admin as the system (member 0). intExtra: the talk id, int2Extra: the
     * client key, extra: the buddy's greeting as auto-reply when the buddy has AUTO-GREET.
     */
    private Answer sendMessage(Req r) {
        String message = r.decrypted("message");
        if (message == null) {
            return Answer.fail("no_message");
        }
        int senderId = r.member.memberId;
        if (r.getInt("admin", 0) == 1) {
            if (!r.member.admin) {
                return Answer.fail("not_allowed");
            }
            senderId = 0;
        }
        Model.Member to = store.member(r.getInt("memberId", -1));
        if (to == null) {
            return Answer.fail("member_not_found");
        }
        if (to == r.member || to.blocked.contains(senderId)) {
            return Answer.fail("not_allowed");
        }
        int type = r.getInt("type", 0);
        if (type == 1 && senderId != 0) {
            for (Model.Talk talk : store.talks) {
                if (talk.senderId == senderId && talk.receiverId == to.memberId && talk.chatType == 1) {
                    return Answer.fail("tap_spam_not_allowed");
                }
            }
        }
        boolean first = senderId != 0 && !store.talked(senderId, to.memberId);
        if (first && !store.consume(r.member, "CHAT")) {
            return noItem("no_chat_item", store, views, r.member, "CHAT");
        }
        Model.Talk talk = store.addTalk(senderId, to.memberId, type, message, r.getInt("clientKey", 0));
        Answer a = Answer.ok();
        a.intExtra = talk.chatId;
        a.int2Extra = talk.clientKey;
        if (first && to.greeting != null && store.hasItem(to, "AUTO-GREET")) {
            a.extra = to.greeting;
        }
        return a;
    }

    /** The talks not yet delivered to the member, oldest first, each handed out once. */
    private Answer getMessages(Req r) {
        JsonArray list = new JsonArray();
        boolean more = false;
        for (Model.Talk talk : store.talks) {
            if (talk.receiverId != r.member.memberId || talk.delivered) {
                continue;
            }
            if (list.size() == TALK_PAGE_SIZE) {
                more = true;
                break;
            }
            talk.delivered = true;
            list.add(views.talk(talk));
        }
        JsonObject talkList = new JsonObject();
        talkList.add("talkList", list);
        talkList.addProperty("hasMoreTalks", more);
        return Answer.session(talkList.toString());
    }

    private Model.Talk received(Req r) {
        Model.Talk talk = store.talk(r.getInt("chatId", -1));
        return talk != null && talk.receiverId == r.member.memberId ? talk : null;
    }

    private Answer setMessageReceived(Req r) {
        Model.Talk talk = received(r);
        if (talk == null) {
            return Answer.fail("not_found");
        }
        talk.delivered = true;
        talk.received = true;
        return Answer.ok();
    }

    private Answer setMessageChecked(Req r) {
        Model.Talk talk = received(r);
        if (talk == null) {
            return Answer.fail("not_found");
        }
        talk.delivered = true;
        talk.checked = true;
        return Answer.ok();
    }

    /** success: the buddy has read the member's talk. */
    private Answer isMessageChecked(Req r) {
        Model.Talk talk = store.talk(r.getInt("chatId", -1));
        if (talk == null || (talk.senderId != r.member.memberId && talk.receiverId != r.member.memberId)) {
            return Answer.fail("not_found");
        }
        return talk.checked ? Answer.ok() : Answer.fail("not_checked");
    }

    /** success: talks are waiting for the member. */
    private Answer hasNewTalk(Req r) {
        int count = 0;
        for (Model.Talk talk : store.talks) {
            if (talk.receiverId == r.member.memberId && !talk.delivered) {
                count++;
            }
        }
        Answer a = new Answer();
        a.success = count > 0;
        a.intExtra = count;
        return a;
    }

    /** Sends the caller a system talk "PUSH_TEST". */
    private Answer testPushNotifications(Req r) {
        store.addTalk(0, r.member.memberId, 2, "PUSH_TEST", 0);
        return Answer.ok();
    }

    /**
     * A photo sent in a talk (multipart: memberId, admin, photo). The buddy gets a talk
     * "TALK_GOT_FILE,&lt;sender&gt;,&lt;url&gt;"; extra: the photo's url.
     */
    private Answer attachPhoto(Req r) {
        byte[] photo = r.files.get("photo");
        if (photo == null || !Png.isImage(photo)) {
            return Answer.fail("not_image_file");
        }
        int senderId = r.member.memberId;
        if (r.getInt("admin", 0) == 1) {
            if (!r.member.admin) {
                return Answer.fail("not_allowed");
            }
            senderId = 0;
        }
        Model.Member to = store.member(r.getInt("memberId", -1));
        if (to == null) {
            return Answer.fail("member_not_found");
        }
        if (to == r.member || to.blocked.contains(senderId)) {
            return Answer.fail("not_allowed");
        }
        String url = server.getPhotoUrl() + store.addFile(photo);
        Model.Talk talk = store.addTalk(senderId, to.memberId, 2, "TALK_GOT_FILE," + senderId + "," + url, 0);
        Answer a = Answer.ok(url);
        a.intExtra = talk.chatId;
        return a;
    }
}
