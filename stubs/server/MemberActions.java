// Stand-in for the app's backend server: Member.action, Photo.action and Admin.action.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Sign-up and sign-in (e-mail and password, or a social account), sessions, profiles, member
 * lists, photos, linked accounts, locations and the admin commands.
 */
class MemberActions {
    static final int PAGE_SIZE = 20;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] SNS_SIGN_IN = {null, "signInWithGooglePlus", "signInWithFacebook", "signInWithTwitter"};
    private static final String[] SNS_SIGN_UP = {null, "signUpWithGooglePlus", "signUpWithFacebook", "signUpWithTwitter"};

    private final BackendServer server;
    private final Store store;
    private final Views views;

    MemberActions(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Member", "login", false, this::login);
        for (int type = 1; type <= 3; type++) {
            final int authType = type;
            server.on("Member", SNS_SIGN_IN[type], false, r -> signIn(r, authType));
            server.on("Member", SNS_SIGN_UP[type], false, r -> signUpWithSns(r, authType));
        }
        server.on("Member", "logout", false, this::logout);
        server.on("Member", "signUp", false, this::signUp);
        server.on("Member", "getMembers", true, this::getMembers);
        server.on("Member", "searchMembers", true, this::searchMembers);
        server.on("Member", "getMemberInfo", false, this::getMemberInfo);
        server.on("Member", "getMemberDetails", true, this::getMemberDetails);
        server.on("Member", "getMyInfo", true, this::getMyInfo);
        server.on("Member", "setMemberInfo", true, this::setMemberInfo);
        server.on("Member", "requestNewPassword", false, this::requestNewPassword);
        server.on("Member", "setDefaultPhoto", true, this::setDefaultPhoto);
        server.on("Member", "deleteAccount", true, this::deleteAccount);
        server.on("Member", "getAuthTypeList", true, this::getAuthTypeList);
        server.on("Member", "setLocation", true, this::setLocation);
        server.on("Member", "getProvince", false, this::getProvince);
        server.on("Member", "searchRegion", false, this::searchRegion);
        server.on("Member", "getCity", false, this::getCity);
        server.on("Member", "reloadCache", true, this::reloadCache);
        server.on("Member", "kickout", true, this::kickout);
        server.on("Member", "toggleGender", true, this::toggleGender);
        server.on("Member", "deleteProfile", true, this::deleteProfile);
        server.on("Member", "sendCube", true, this::sendCube);
        server.on("Photo", "deletePhoto", true, this::deletePhoto);
        server.on("Admin", "requestAdmin", true, this::requestAdmin);
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /** invalid_parameter with the list of ValidationErrorInfo {key, value, message} the app reads. */
    static Answer invalid(String key, String value, String message) {
        JsonArray list = new JsonArray();
        JsonObject error = new JsonObject();
        error.addProperty("key", key);
        error.addProperty("value", value);
        error.addProperty("message", message);
        list.add(error);
        return Answer.fail("invalid_parameter", list.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // sign-in and sign-up
    // ---------------------------------------------------------------------------------------------

    private Answer loggedIn(Model.Member m, Req r) {
        if (r.get("lang") != null) {
            m.language = r.get("lang");
        }
        String token = store.login(m, r);
        return Answer.session(views.memberDetails(m, m, token).toString());
    }

    /** nick: the e-mail or the nick; password: enc(sha256hex(password)). */
    private Answer login(Req r) {
        String id = r.get("nick");
        if (id == null) {
            return invalid("email", null, "The e-mail is required.");
        }
        String hash = r.decrypted("password");
        if (hash == null) {
            return Answer.fail("no_password");
        }
        for (Model.Member m : store.members.values()) {
            Model.Auth auth = store.auth(m, 0);
            if (m.out || auth == null) {
                continue;
            }
            boolean named = (m.email != null && m.email.equalsIgnoreCase(id)) || id.equals(m.nick);
            if (named && hash.equals(auth.passwordHash)) {
                return loggedIn(m, r);
            }
        }
        return Answer.fail("error_not_found");
    }

    /** nick: the account's e-mail; password: enc(the id or token the app keeps for the account). */
    private Answer signIn(Req r, int authType) {
        String email = r.get("nick");
        String secret = r.decrypted("password");
        if (email == null || secret == null) {
            return Answer.fail("no_password");
        }
        for (Model.Member m : store.members.values()) {
            Model.Auth auth = store.auth(m, authType);
            if (m.out || auth == null || auth.email == null || !auth.email.equalsIgnoreCase(email)) {
                continue;
            }
            if (secret.equals(auth.authId) || secret.equals(auth.authPassword)) {
                return loggedIn(m, r);
            }
        }
        return Answer.fail("error_not_found");
    }

    private Answer logout(Req r) {
        store.logout(r);
        return Answer.ok();
    }

    /** email, password = enc(sha256hex(password)), force: sign up by e-mail even when the e-mail has a social account. */
    private Answer signUp(Req r) {
        String email = r.get("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Answer.fail("invalid_email");
        }
        String hash = r.decrypted("password");
        if (hash == null) {
            return Answer.fail("no_password");
        }
        Set<Integer> types = new LinkedHashSet<Integer>();
        for (Model.Member m : store.members.values()) {
            if (!m.out && m.email != null && m.email.equalsIgnoreCase(email)) {
                for (Model.Auth auth : m.auths) {
                    types.add(auth.authType);
                }
            }
        }
        if (types.contains(0) || (!types.isEmpty() && !"true".equals(r.get("force")))) {
            StringBuilder list = new StringBuilder();
            for (int type : types) {
                list.append(list.length() == 0 ? "" : ",").append(type);
            }
            return Answer.fail("exists_email", list.toString());
        }
        Model.Member m = store.newMember(email);
        m.language = r.get("lang");
        store.addAuth(m, 0).passwordHash = hash;
        return Answer.ok();
    }

    /**
     * Signs up with a social account, or signs in again when the account is known. An account
     * with the e-mail of a member is linked to that member. extra: the new auth token;
     * int2Extra: the member's photo count.
     */
    private Answer signUpWithSns(Req r, int authType) {
        String email = r.get("email");
        String authId = r.decrypted("authId");
        if (email == null || authId == null) {
            return Answer.fail("invalid_parameter", "[]");
        }
        Model.Member member = null;
        Model.Auth auth = null;
        for (Model.Member m : store.members.values()) {
            Model.Auth a = store.auth(m, authType);
            if (!m.out && a != null && authId.equals(a.authId)) {
                member = m;
                auth = a;
            }
        }
        if (member == null) {
            member = store.memberByEmail(email);
            if (member == null) {
                member = store.newMember(email);
                String nick = r.get("nick");
                if (nick != null && memberByNick(nick) == null) {
                    member.nick = nick;
                }
                member.intro = r.get("intro");
                member.birthday = r.decrypted("birthday");
                member.gender = r.getInt("gender", -1);
            }
            auth = store.auth(member, authType);
            if (auth == null) {
                auth = store.addAuth(member, authType);
            }
            auth.email = email;
            auth.authId = authId;
        }
        auth.authPassword = r.decrypted("authPassword");
        if (r.get("lang") != null) {
            member.language = r.get("lang");
        }
        Answer a = Answer.ok(store.login(member, r));
        a.int2Extra = member.photos.size();
        return a;
    }

    private Model.Member memberByNick(String nick) {
        for (Model.Member m : store.members.values()) {
            if (!m.out && m.nick != null && m.nick.equalsIgnoreCase(nick)) {
                return m;
            }
        }
        return null;
    }

    /** A new password for an e-mail account, sent by mail. */
    private Answer requestNewPassword(Req r) {
        String email = r.get("email");
        Set<Integer> types = new LinkedHashSet<Integer>();
        Model.Member member = null;
        for (Model.Member m : store.members.values()) {
            if (!m.out && email != null && m.email != null && m.email.equalsIgnoreCase(email)) {
                for (Model.Auth auth : m.auths) {
                    types.add(auth.authType);
                    if (auth.authType == 0) {
                        member = m;
                    }
                }
            }
        }
        if (types.isEmpty()) {
            return Answer.fail("not_found");
        }
        if (member == null) {
            StringBuilder list = new StringBuilder();
            for (int type : types) {
                list.append(list.length() == 0 ? "" : ",").append(type);
            }
            return Answer.fail("sns_account", list.toString());
        }
        String password = Crypto.randomHex(10);
        store.auth(member, 0).passwordHash = Crypto.sha256Hex(password);
        store.mails.add(member.email + "\nNew password\nYour new password: " + password);
        return Answer.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // members
    // ---------------------------------------------------------------------------------------------

    /**
     * sex 0/1 filters by gender (2: both), ageMin/ageMax by age where it is known; region
     * "lat,lng" orders by distance from there, "1" keeps the members of the caller's region,
     * none orders by distance from the caller.
     */
    private Answer getMembers(Req r) {
        final Model.Member me = r.member;
        int sex = r.getInt("sex", 2);
        int ageMin = r.getInt("ageMin", 0);
        int ageMax = r.getInt("ageMax", 0);
        String region = r.get("region");
        List<Model.Member> list = new ArrayList<Model.Member>();
        for (Model.Member m : listed(me)) {
            if ((sex == 0 || sex == 1) && m.gender != sex) {
                continue;
            }
            int age = Store.age(m.birthday);
            if (age > 0 && ((ageMin > 0 && age < ageMin) || (ageMax > 0 && age > ageMax))) {
                continue;
            }
            if ("1".equals(region) && (me.address == null || !me.address.equals(m.address))) {
                continue;
            }
            list.add(m);
        }
        Double lat = me.lat;
        Double lng = me.lng;
        if (region != null && region.contains(",")) {
            double[] point = parsePoint(region);
            if (point != null) {
                lat = point[0];
                lng = point[1];
            }
        }
        if (lat != null && lng != null) {
            final double la = lat;
            final double ln = lng;
            Collections.sort(list, new Comparator<Model.Member>() {
                @Override
                public int compare(Model.Member a, Model.Member b) {
                    return Double.compare(distance(a, la, ln), distance(b, la, ln));
                }
            });
        }
        return Answer.ok(views.memberInfos(page(list, r.getInt("page", 1))).toString());
    }

    /** The members a member's lists show: newest first, without the member and those it blocked. */
    private List<Model.Member> listed(Model.Member me) {
        List<Model.Member> list = new ArrayList<Model.Member>();
        for (Model.Member m : store.members.values()) {
            if (!m.out && m.memberId != me.memberId && !me.blocked.contains(m.memberId)) {
                list.add(0, m);
            }
        }
        return list;
    }

    private static double distance(Model.Member m, double lat, double lng) {
        if (m.lat == null || m.lng == null) {
            return Double.MAX_VALUE;
        }
        double dLat = m.lat - lat;
        double dLng = (m.lng - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    /** "lat,lng", also in a locale with decimal commas ("37,5665,126,9780"). */
    static double[] parsePoint(String text) {
        String[] parts = text.trim().split(",");
        try {
            if (parts.length == 2) {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            }
            if (parts.length == 4) {
                return new double[]{Double.parseDouble(parts[0].trim() + "." + parts[1].trim()),
                        Double.parseDouble(parts[2].trim() + "." + parts[3].trim())};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private Answer searchMembers(Req r) {
        String keyword = r.get("keyword");
        List<Model.Member> list = new ArrayList<Model.Member>();
        for (Model.Member m : listed(r.member)) {
            if (keyword == null || (m.nick != null && m.nick.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
                list.add(m);
            }
        }
        return Answer.ok(views.memberInfos(page(list, r.getInt("page", 1))).toString());
    }

    private Answer getMemberInfo(Req r) {
        Model.Member m = store.members.get(r.getInt("memberId", -1));
        if (m == null) {
            return Answer.fail("not_found");
        }
        if (m.out) {
            return Answer.fail("out");
        }
        return Answer.ok(views.memberInfo(m).toString());
    }

    private Answer getMemberDetails(Req r) {
        Model.Member m = store.members.get(r.getInt("memberId", -1));
        if (m == null) {
            return Answer.fail("not_found");
        }
        if (m.out) {
            return Answer.fail("out");
        }
        return Answer.session(views.memberDetails(m, r.member, null).toString());
    }

    private Answer getMyInfo(Req r) {
        return Answer.session(views.memberDetails(r.member, r.member, null).toString());
    }

    /**
     * Sets the profile fields the app sent; birthday, hobby, interest and occupation come encrypted, and an emptied
     * one comes as no parameter at all (the app encrypts "" to nothing): stored as empty.
     */
    private Answer setMemberInfo(Req r) {
        Model.Member m = r.member;
        String nick = r.get("nick");
        if (nick != null) {
            Model.Member other = memberByNick(nick);
            if (other != null && other != m) {
                return Answer.fail("exists_nick");
            }
            m.nick = nick;
        }
        m.gender = r.getInt("gender", m.gender);
        m.genderFavorite = r.getInt("genderFavorite", m.genderFavorite);
        m.birthday = r.get("birthday") == null ? "" : r.decrypted("birthday");
        m.ethnicity = r.getInt("ethnicity", m.ethnicity);
        m.bodyType = r.getInt("bodyType", m.bodyType);
        m.height = r.getInt("height", m.height);
        m.personality = r.getInt("personality", m.personality);
        m.hobby = r.get("hobby") == null ? "" : r.decrypted("hobby");
        m.interest = r.get("interest") == null ? "" : r.decrypted("interest");
        m.education = r.getInt("education", m.education);
        m.occupation = r.get("occupation") == null ? "" : r.decrypted("occupation");
        if (r.get("intro") != null) {
            m.intro = r.get("intro");
        }
        m.matchingAge = r.getInt("matchingAge", m.matchingAge);
        m.matchingBodyType = r.getInt("matchingBodyType", m.matchingBodyType);
        m.matchingHeight = r.getInt("matchingHeight", m.matchingHeight);
        m.matchingPersonality = r.getInt("matchingPersonality", m.matchingPersonality);
        m.purpose = r.getInt("purpose", m.purpose);
        if (r.get("greeting") != null) {
            m.greeting = r.get("greeting");
        }
        if (r.get("referrer") != null) {
            m.referrer = r.get("referrer");
        }
        return Answer.session(views.memberDetails(m, m, null).toString());
    }

    /** location = enc("lat,lng"), address: the region text. */
    private Answer setLocation(Req r) {
        String location = r.decrypted("location");
        double[] point = location == null ? null : parsePoint(location);
        if (point == null) {
            return Answer.fail("invalid_parameter", "[]");
        }
        r.member.lat = point[0];
        r.member.lng = point[1];
        if (r.get("address") != null) {
            r.member.address = r.get("address");
        }
        return Answer.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // photos and accounts
    // ---------------------------------------------------------------------------------------------

    /** The member's photo by photoId, or by photoUrl when photoId is -1; an admin reaches every member's. */
    private Model.Photo photoOf(Req r) {
        int photoId = r.getInt("photoId", -1);
        String url = r.get("photoUrl");
        Model.Photo photo = store.photo(r.member, photoId, url);
        if (photo == null && r.member.admin) {
            for (Model.Member m : store.members.values()) {
                photo = store.photo(m, photoId, url);
                if (photo != null) {
                    break;
                }
            }
        }
        return photo;
    }

    private Answer setDefaultPhoto(Req r) {
        Model.Photo photo = photoOf(r);
        if (photo == null) {
            return Answer.fail("not_found");
        }
        store.members.get(photo.memberId).defaultPhotoId = photo.photoId;
        return Answer.ok(store.photoUrl(photo));
    }

    /** Deletes a photo; the last one only with force=1. */
    private Answer deletePhoto(Req r) {
        Model.Photo photo = photoOf(r);
        if (photo == null) {
            return Answer.fail("not_found");
        }
        Model.Member owner = store.members.get(photo.memberId);
        if (owner.photos.size() == 1 && r.getInt("force", 0) != 1) {
            return Answer.fail("last_photo");
        }
        owner.photos.remove(photo);
        store.files.remove(photo.name);
        if (owner.defaultPhotoId == photo.photoId) {
            owner.defaultPhotoId = owner.photos.isEmpty() ? -1 : owner.photos.get(0).photoId;
        }
        return Answer.ok();
    }

    private Answer getAuthTypeList(Req r) {
        JsonArray list = new JsonArray();
        for (Model.Auth auth : r.member.auths) {
            list.add(views.auth(auth));
        }
        return Answer.ok(list.toString());
    }

    /** account: an auth type to unlink, or -1 to withdraw the whole account. */
    private Answer deleteAccount(Req r) {
        int account = r.getInt("account", -2);
        Model.Member m = r.member;
        if (account == -1) {
            m.out = true;
            store.logoutEverywhere(m.memberId);
            return Answer.ok();
        }
        Model.Auth auth = store.auth(m, account);
        if (auth == null) {
            return Answer.fail("not_found");
        }
        if (m.auths.size() == 1) {
            return Answer.fail("account_cannot_delete");
        }
        m.auths.remove(auth);
        return Answer.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // regions (Data: stringValue1 name, intValue1 1 = a province with cities, doubleValue1/2 lat/lng)
    // ---------------------------------------------------------------------------------------------

    /** The provinces; a province added only through its cities takes the place of the first. */
    private Answer getProvince(Req r) {
        JsonArray list = new JsonArray();
        Set<String> seen = new LinkedHashSet<String>();
        for (Model.Region region : store.regions) {
            if (seen.add(region.province)) {
                Model.Region place = region;
                for (Model.Region other : store.regions) {
                    if (other.city == null && other.province.equals(region.province)) {
                        place = other;
                        break;
                    }
                }
                list.add(Views.data(region.province, null, null, hasCities(region.province) ? 1 : 0,
                        place.lat, place.lng));
            }
        }
        return Answer.ok(list.toString());
    }

    private boolean hasCities(String province) {
        for (Model.Region region : store.regions) {
            if (region.city != null && region.province.equals(province)) {
                return true;
            }
        }
        return false;
    }

    private Answer searchRegion(Req r) {
        String text = r.get("region");
        JsonArray list = new JsonArray();
        for (Model.Region region : store.regions) {
            String name = region.city == null ? region.province : region.city;
            if (text == null || name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                list.add(Views.data(name, region.city == null ? null : region.province, null,
                        region.city == null && hasCities(region.province) ? 1 : 0, region.lat, region.lng));
            }
        }
        return Answer.ok(list.toString());
    }

    private Answer getCity(Req r) {
        String province = r.get("keyword");
        JsonArray list = new JsonArray();
        for (Model.Region region : store.regions) {
            if (region.city != null && region.province.equals(province)) {
                list.add(Views.data(region.city, region.province, null, 0, region.lat, region.lng));
            }
        }
        return Answer.ok(list.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // cubes and admin commands
    // ---------------------------------------------------------------------------------------------

    /** Gives cubes to a member, who gets a CUBE_GIFT talk. */
    private Answer sendCube(Req r) {
        Model.Member to = store.member(r.getInt("memberId", -1));
        int amount = r.getInt("amount", 0);
        if (to == null) {
            return Answer.fail("not_found");
        }
        if (amount <= 0 || to == r.member) {
            return Answer.fail("invalid_parameter", "[]");
        }
        if (r.member.cube < amount) {
            return Answer.fail("cube_not_enough", "cube_not_enough");
        }
        r.member.cube -= amount;
        to.cube += amount;
        store.addTalk(r.member.memberId, to.memberId, 2,
                "CUBE_GIFT," + amount + "," + r.member.memberId + "," + (r.member.nick == null ? "" : r.member.nick), 0);
        Answer a = Answer.ok();
        a.intExtra = amount;
        return a;
    }

    private Answer requestAdmin(Req r) {
        return r.member.admin ? Answer.ok() : Answer.fail("not_allowed");
    }

    private Model.Member adminTarget(Req r) {
        return r.member.admin ? store.member(r.getInt("memberId", -1)) : null;
    }

    private Answer reloadCache(Req r) {
        if (!r.member.admin) {
            return Answer.fail("not_allowed");
        }
        return adminTarget(r) == null ? Answer.fail("not_found") : Answer.ok();
    }

    /** Withdraws a member (admin). */
    private Answer kickout(Req r) {
        if (!r.member.admin) {
            return Answer.fail("not_allowed");
        }
        Model.Member m = adminTarget(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        m.out = true;
        store.logoutEverywhere(m.memberId);
        return Answer.ok();
    }

    /** Turns a female profile male and a male one female (admin). */
    private Answer toggleGender(Req r) {
        if (!r.member.admin) {
            return Answer.fail("not_allowed");
        }
        Model.Member m = adminTarget(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        if (m.gender == 0 || m.gender == 1) {
            m.gender = 1 - m.gender;
        }
        Answer a = Answer.ok();
        a.intExtra = m.gender;
        return a;
    }

    /** Clears a member's profile texts (admin). */
    private Answer deleteProfile(Req r) {
        if (!r.member.admin) {
            return Answer.fail("not_allowed");
        }
        Model.Member m = adminTarget(r);
        if (m == null) {
            return Answer.fail("not_found");
        }
        m.intro = null;
        m.hobby = null;
        m.interest = null;
        m.occupation = null;
        m.greeting = null;
        return Answer.ok();
    }
}
