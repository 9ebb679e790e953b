// Stand-in for the app's backend server: the JSON shapes of the app's domain classes (keys = their bean properties).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

/**
 * Builds the JSON the app reads into com.telderel.domain classes.
 */
class Views {
    static final int LIST_CONTENTS_LENGTH = 200;

    private final Store store;

    Views(Store store) {
        this.store = store;
    }

    /** MemberInfo: the public profile lists and talks show. */
    JsonObject memberInfo(Model.Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.memberId);
        o.addProperty("nick", m.nick);
        o.addProperty("photo", store.photoOf(m));
        o.addProperty("age", Store.age(m.birthday));
        o.addProperty("language", m.language);
        o.addProperty("intro", m.intro);
        o.addProperty("photoCount", m.photos.size());
        JsonArray photos = new JsonArray();
        for (Model.Photo photo : m.photos) {
            photos.add(store.photoUrl(photo));
        }
        o.add("photos", photos);
        return o;
    }

    /** The sender of a system talk (member 0). */
    JsonObject systemMember() {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", 0);
        o.addProperty("age", -1);
        o.add("photos", new JsonArray());
        return o;
    }

    JsonArray memberInfos(Collection<Model.Member> members) {
        JsonArray list = new JsonArray();
        for (Model.Member m : members) {
            list.add(memberInfo(m));
        }
        return list;
    }

    /**
     * MemberDetails. The own details carry the e-mail and push key; password is the auth token
     * handed out at login (null otherwise).
     */
    JsonObject memberDetails(Model.Member m, Model.Member viewer, String authToken) {
        boolean own = viewer != null && viewer.memberId == m.memberId;
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.memberId);
        o.addProperty("nick", m.nick);
        o.addProperty("photo", store.photoOf(m));
        JsonArray photos = new JsonArray();
        Model.Photo defaultPhoto = store.defaultPhoto(m);
        for (Model.Photo photo : m.photos) {
            JsonObject p = new JsonObject();
            p.addProperty("photoId", photo.photoId);
            p.addProperty("url", store.photoUrl(photo));
            p.addProperty("fullUrl", store.photoUrl(photo));
            p.addProperty("defaultPhoto", photo == defaultPhoto);
            photos.add(p);
        }
        o.add("photos", photos);
        if (own) {
            o.addProperty("email", m.email);
            o.addProperty("password", authToken);
            o.addProperty("pushKey", m.pushKey);
        }
        o.addProperty("age", Store.age(m.birthday));
        o.addProperty("gender", m.gender);
        o.addProperty("genderFavorite", m.genderFavorite);
        o.addProperty("birthday", m.birthday);
        o.addProperty("language", m.language);
        o.addProperty("location", m.address);
        o.addProperty("intro", m.intro);
        o.addProperty("ethnicity", m.ethnicity);
        o.addProperty("bodyType", m.bodyType);
        o.addProperty("height", m.height);
        o.addProperty("personality", m.personality);
        o.addProperty("hobby", m.hobby);
        o.addProperty("interest", m.interest);
        o.addProperty("education", m.education);
        o.addProperty("occupation", m.occupation);
        o.addProperty("matchingAge", m.matchingAge);
        o.addProperty("matchingBodyType", m.matchingBodyType);
        o.addProperty("matchingHeight", m.matchingHeight);
        o.addProperty("matchingPersonality", m.matchingPersonality);
        o.addProperty("purpose", m.purpose);
        o.addProperty("greeting", m.greeting);
        o.addProperty("buddy", viewer != null && viewer.buddies.contains(m.memberId));
        return o;
    }

    /** Talk, with its sender as MemberInfo. */
    JsonObject talk(Model.Talk t) {
        JsonObject o = new JsonObject();
        o.addProperty("chatId", t.chatId);
        Model.Member sender = store.members.get(t.senderId);
        o.add("sender", t.senderId == 0 ? systemMember() : sender == null ? null : memberInfo(sender));
        o.addProperty("message", t.message);
        o.addProperty("chatType", t.chatType);
        o.addProperty("createDate", t.createDate);
        o.addProperty("lang", t.lang);
        return o;
    }

    /**
     * Ttime as the viewer sees it: the password only for the host, the guests and a viewer who
     * gave it; "*" marks a private ttime otherwise.
     */
    JsonObject ttime(Model.Ttime t, Model.Member viewer, boolean unlocked) {
        JsonObject o = new JsonObject();
        o.addProperty("ttimeId", t.ttimeId);
        o.addProperty("host", t.host);
        Model.Member host = store.members.get(t.host);
        if (host != null) {
            o.addProperty("nick", host.nick);
            o.addProperty("age", Store.age(host.birthday));
            o.addProperty("photo", store.photoOf(host));
        }
        o.addProperty("title", t.title);
        o.addProperty("description", t.description);
        o.addProperty("timeBegin", t.timeBegin);
        o.addProperty("place", t.place);
        o.addProperty("lat", t.lat);
        o.addProperty("lng", t.lng);
        o.addProperty("category", t.category);
        o.addProperty("memberAllowed", t.memberAllowed);
        o.addProperty("memberJoined", t.guests.size());
        if (t.secret != null) {
            o.addProperty("secret", unlocked || TtimeActions.insider(t, viewer) ? t.secret : "*");
        }
        o.addProperty("attach", t.attach);
        o.addProperty("state", t.state);
        o.addProperty("opened", TtimeActions.isOpened(t) ? 1 : 0);
        o.addProperty("joining", viewer != null && t.guests.contains(viewer.memberId) ? 1 : 0);
        if (!t.guests.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            JsonArray guests = new JsonArray();
            for (int id : t.guests) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
                Model.Member guest = store.members.get(id);
                if (guest != null) {
                    guests.add(memberInfo(guest));
                }
            }
            o.addProperty("members", ids.toString());
            o.add("guests", guests);
        }
        return o;
    }

    /** Fun; lists carry the first LIST_CONTENTS_LENGTH chars of the contents. */
    JsonObject fun(Model.Fun f, Model.Member viewer, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("funId", f.funId);
        boolean mine = viewer != null && viewer.memberId == f.memberId && f.memberId != 0;
        Model.Member author = store.members.get(f.memberId);
        if (f.anonymous) {
            o.addProperty("memberId", -1);
        } else {
            o.addProperty("memberId", f.memberId);
            if (author != null && f.memberId != 0) {
                o.addProperty("nick", author.nick);
                o.addProperty("photo", store.photoOf(author));
            }
        }
        o.addProperty("created", f.created);
        boolean more = !full && f.contents != null && f.contents.length() > LIST_CONTENTS_LENGTH;
        o.addProperty("contents", more ? f.contents.substring(0, LIST_CONTENTS_LENGTH) : f.contents);
        o.addProperty("hasMoreContents", more);
        o.addProperty("link", f.link);
        o.addProperty("attach", f.attach);
        o.addProperty("likes", viewer != null && f.likes.contains(viewer.memberId) ? 1 : 0);
        o.addProperty("likeCount", f.likes.size());
        o.addProperty("messageCount", store.commentCount(CommentActions.FUN, f.funId));
        o.addProperty("state", f.state);
        o.addProperty("mine", mine);
        return o;
    }

    JsonObject comment(Model.Comment c, Model.Member viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("commentId", c.commentId);
        o.addProperty("commentType", c.commentType);
        o.addProperty("parent", c.parent);
        o.addProperty("sender", c.sender);
        Model.Member sender = c.sender == 0 ? null : store.members.get(c.sender);
        if (sender != null) {
            o.addProperty("senderNick", sender.nick);
            o.addProperty("photo", store.photoOf(sender));
        }
        o.addProperty("receiver", c.receiver);
        o.addProperty("receiverNick", c.receiverNick);
        o.addProperty("message", c.message);
        o.addProperty("created", c.created);
        o.addProperty("mine", viewer != null && viewer.memberId == c.author);
        return o;
    }

    /** Item of the shop, with the count the member owns. */
    JsonObject item(Model.Item item, Model.Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("itemId", item.itemId);
        o.addProperty("itemName", item.itemName);
        o.addProperty("displayName", item.displayName);
        o.addProperty("count", m == null ? 0 : store.count(m, item));
        o.addProperty("cube", item.cube);
        o.addProperty("discount", item.discount);
        o.addProperty("consumable", item.consumable ? 1 : 0);
        o.addProperty("icon", item.icon);
        return o;
    }

    /** Product: a cube package; productName is its store SKU. */
    JsonObject product(Model.Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("productId", p.productId);
        o.addProperty("productName", p.sku);
        o.addProperty("cube", p.amount);
        o.addProperty("unit", p.unit);
        o.addProperty("price", p.price);
        return o;
    }

    JsonObject notice(Model.Notice n) {
        JsonObject o = new JsonObject();
        o.addProperty("noticeId", n.noticeId);
        o.addProperty("title", n.title);
        o.addProperty("date", n.date);
        return o;
    }

    JsonObject auth(Model.Auth a) {
        JsonObject o = new JsonObject();
        o.addProperty("authType", a.authType);
        o.addProperty("email", a.email);
        o.addProperty("created", a.created);
        return o;
    }

    /** Data: the app's general holder (regions, the dev server's URLs). */
    static JsonObject data(String s1, String s2, String s3, int i1, double d1, double d2) {
        JsonObject o = new JsonObject();
        o.addProperty("stringValue1", s1);
        o.addProperty("stringValue2", s2);
        o.addProperty("stringValue3", s3);
        o.addProperty("intValue1", i1);
        o.addProperty("doubleValue1", d1);
        o.addProperty("doubleValue2", d2);
        return o;
    }
}
