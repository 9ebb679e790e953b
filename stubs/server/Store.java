// Stand-in for the app's backend server: the in-memory data and the work several actions share.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every record the server holds. Callers lock the store while they use it.
 */
class Store {
    static final int MAX_PHOTOS = 5;
    static final int MAX_PHOTOS_WITH_ITEM = 10;

    BackendServer server;
    final Map<Integer, Model.Member> members = new LinkedHashMap<Integer, Model.Member>();
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final Map<String, String> pushIds = new HashMap<String, String>();
    final List<Model.Talk> talks = new ArrayList<Model.Talk>();
    final Map<Long, Model.Ttime> ttimes = new LinkedHashMap<Long, Model.Ttime>();
    final Map<Long, Model.Fun> funs = new LinkedHashMap<Long, Model.Fun>();
    final Map<Long, Model.Comment> comments = new LinkedHashMap<Long, Model.Comment>();
    final List<Model.Item> items = new ArrayList<Model.Item>();
    final List<Model.Product> products = new ArrayList<Model.Product>();
    final Map<String, Model.Order> orders = new HashMap<String, Model.Order>();
    final List<Model.Notice> notices = new ArrayList<Model.Notice>();
    final List<Model.Region> regions = new ArrayList<Model.Region>();
    final List<String> guideImages = new ArrayList<String>();
    final Map<String, String> pages = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> mails = new ArrayList<String>();
    final List<String> parseObjects = new ArrayList<String>();
    final List<String> reports = new ArrayList<String>();
    // pairs of members who got in touch other than by a talk (a comment addressed to a member), "a,b" with a < b
    final java.util.Set<String> contacts = new java.util.HashSet<String>();
    private int nextMemberId = 1;
    private int nextPhotoId = 1;
    private int nextChatId = 1;
    private long nextTtimeId = 1;
    private long nextFunId = 1;
    private long nextCommentId = 1;
    private int nextNoticeId = 1;
    private int nextFileId = 1;
    private int nextPageId = 1;

    /**
     * The shop: items bought with cubes (CHAT: a first talk to a member; T-TIME: a new ttime;
     * AUTO-GREET: one's greeting answers a first talk; PHOTO: more profile photos), and the cube
     * packages sold through in-app billing.
     */
    void init(BackendServer server) {
        this.server = server;
        addItem(1, "CHAT", "Chat", "f086", 10, 0, true);
        addItem(2, "T-TIME", "T-time", "f017", 30, 0, true);
        addItem(3, "AUTO-GREET", "Auto greeting", "f0e0", 50, 0, false);
        addItem(4, "PHOTO", "Photos", "f030", 50, 0, false);
        addProduct("cube_100", 100, "USD", 0.99);
        addProduct("cube_550", 550, "USD", 4.99);
        addProduct("cube_1200", 1200, "USD", 9.99);
        int[] colors = {0x3a6abc, 0xe64a19, 0x0b7e07};
        for (int color : colors) {
            guideImages.add(addFile(Png.solid(360, 640, color)));
        }
    }

    private void addItem(int itemId, String name, String displayName, String icon, int cube, int discount,
            boolean consumable) {
        Model.Item item = new Model.Item();
        item.itemId = itemId;
        item.itemName = name;
        item.displayName = displayName;
        item.icon = icon;
        item.cube = cube;
        item.discount = discount;
        item.consumable = consumable;
        items.add(item);
    }

    private void addProduct(String sku, int amount, String unit, double price) {
        Model.Product product = new Model.Product();
        product.productId = products.size() + 1;
        product.sku = sku;
        product.amount = amount;
        product.unit = unit;
        product.price = price;
        products.add(product);
    }

    static String now() {
        return utc(new Date());
    }

    static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // ---------------------------------------------------------------------------------------------
    // members and sessions
    // ---------------------------------------------------------------------------------------------

    Model.Member member(int memberId) {
        Model.Member m = members.get(memberId);
        return m == null || m.out ? null : m;
    }

    /** The member an auth token names, else the member logged in on the session. */
    Model.Member memberOf(String authToken, String sessionId) {
        Integer id = authToken == null || authToken.isEmpty() ? null : tokens.get(authToken);
        if (id == null && sessionId != null) {
            id = sessions.get(sessionId);
        }
        return id == null ? null : member(id);
    }

    Model.Member newMember(String email) {
        Model.Member m = new Model.Member();
        m.memberId = nextMemberId++;
        m.email = email;
        m.created = now();
        members.put(m.memberId, m);
        return m;
    }

    Model.Auth addAuth(Model.Member m, int authType) {
        Model.Auth auth = new Model.Auth();
        auth.authType = authType;
        auth.email = m.email;
        auth.created = now();
        m.auths.add(auth);
        return auth;
    }

    Model.Auth auth(Model.Member m, int authType) {
        for (Model.Auth auth : m.auths) {
            if (auth.authType == authType) {
                return auth;
            }
        }
        return null;
    }

    Model.Member memberByEmail(String email) {
        for (Model.Member m : members.values()) {
            if (!m.out && m.email != null && m.email.equalsIgnoreCase(email)) {
                return m;
            }
        }
        return null;
    }

    Model.Member addPasswordMember(String email, String password, String nick) {
        Model.Member m = newMember(email);
        m.nick = nick;
        addAuth(m, 0).passwordHash = Crypto.sha256Hex(password);
        return m;
    }

    /** Logs a member in on this request's session and hands out a new auth token. */
    String login(Model.Member m, Req r) {
        String token = Crypto.randomHex(48);
        tokens.put(token, m.memberId);
        sessions.put(r.sessionId, m.memberId);
        r.member = m;
        return token;
    }

    void logout(Req r) {
        if (r.authToken != null) {
            tokens.remove(r.authToken);
        }
        sessions.remove(r.sessionId);
    }

    /** Ends every session of a member (withdrawal). */
    void logoutEverywhere(int memberId) {
        tokens.values().removeIf(id -> id == memberId);
        sessions.values().removeIf(id -> id == memberId);
    }

    static int age(String birthday) {
        if (birthday == null) {
            return -1;
        }
        String[] parts = birthday.trim().split("[-/.]");
        try {
            int year = Integer.parseInt(parts[0]);
            int month = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            int day = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
            java.util.Calendar now = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int age = now.get(java.util.Calendar.YEAR) - year;
            int m = now.get(java.util.Calendar.MONTH) + 1;
            if (m < month || (m == month && now.get(java.util.Calendar.DAY_OF_MONTH) < day)) {
                age--;
            }
            return age;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    boolean hasItem(Model.Member m, String itemName) {
        Model.Item item = item(itemName);
        return item != null && count(m, item) > 0;
    }

    int count(Model.Member m, Model.Item item) {
        Integer count = m.items.get(item.itemId);
        return count == null ? 0 : count;
    }

    Model.Item item(String itemName) {
        for (Model.Item item : items) {
            if (item.itemName.equals(itemName)) {
                return item;
            }
        }
        return null;
    }

    Model.Item item(int itemId) {
        for (Model.Item item : items) {
            if (item.itemId == itemId) {
                return item;
            }
        }
        return null;
    }

    /** Takes one of a consumable item; false when the member has none. */
    boolean consume(Model.Member m, String itemName) {
        Model.Item item = item(itemName);
        int count = count(m, item);
        if (count <= 0) {
            return false;
        }
        m.items.put(item.itemId, count - 1);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // talks
    // ---------------------------------------------------------------------------------------------

    Model.Talk addTalk(int senderId, int receiverId, int chatType, String message, int clientKey) {
        Model.Talk talk = new Model.Talk();
        talk.chatId = nextChatId++;
        talk.senderId = senderId;
        talk.receiverId = receiverId;
        talk.chatType = chatType;
        talk.message = message;
        talk.clientKey = clientKey;
        talk.createDate = now();
        Model.Member sender = members.get(senderId);
        talk.lang = sender == null ? null : language(sender.language);
        talks.add(talk);
        return talk;
    }

    static String language(String locale) {
        if (locale == null) {
            return null;
        }
        int bar = locale.indexOf('_');
        return bar < 0 ? locale : locale.substring(0, bar);
    }

    Model.Talk talk(int chatId) {
        for (Model.Talk talk : talks) {
            if (talk.chatId == chatId) {
                return talk;
            }
        }
        return null;
    }

    /** True when a talk went either way between the two members, or they got in touch by a comment. */
    boolean talked(int a, int b) {
        if (contacts.contains(Math.min(a, b) + "," + Math.max(a, b))) {
            return true;
        }
        for (Model.Talk talk : talks) {
            if ((talk.senderId == a && talk.receiverId == b) || (talk.senderId == b && talk.receiverId == a)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // files and photos
    // ---------------------------------------------------------------------------------------------

    /** Keeps an uploaded file; returns its name under the photo URL. */
    String addFile(byte[] data) {
        String name = "a" + (nextFileId++);
        files.put(name, data);
        return name;
    }

    /** A file by name; a profile photo is also served with the "t" (thumbnail) and "o" (original) suffixes. */
    byte[] file(String name) {
        byte[] data = files.get(name);
        if (data == null && name.length() > 1 && (name.endsWith("t") || name.endsWith("o"))) {
            String base = name.substring(0, name.length() - 1);
            if (base.startsWith("p")) {
                data = files.get(base);
            }
        }
        return data;
    }

    String photoUrl(Model.Photo photo) {
        return server.getPhotoUrl() + photo.name;
    }

    Model.Photo defaultPhoto(Model.Member m) {
        for (Model.Photo photo : m.photos) {
            if (photo.photoId == m.defaultPhotoId) {
                return photo;
            }
        }
        return m.photos.isEmpty() ? null : m.photos.get(0);
    }

    String photoOf(Model.Member m) {
        Model.Photo photo = defaultPhoto(m);
        return photo == null ? null : photoUrl(photo);
    }

    /** A photo of the member by id, or by its url (with or without the photo URL in front). */
    Model.Photo photo(Model.Member m, int photoId, String url) {
        for (Model.Photo photo : m.photos) {
            if (photoId > 0 ? photo.photoId == photoId
                    : url != null && (url.equals(photoUrl(photo)) || url.equals(photo.name))) {
                return photo;
            }
        }
        return null;
    }

    Answer uploadProfilePhoto(Model.Member m, byte[] data) {
        if (data == null || !Png.isImage(data)) {
            return Answer.fail("not_image_file");
        }
        int max = hasItem(m, "PHOTO") ? MAX_PHOTOS_WITH_ITEM : MAX_PHOTOS;
        if (m.photos.size() >= max) {
            Answer a = Answer.fail("exceeded");
            a.intExtra = max;
            return a;
        }
        Model.Photo photo = new Model.Photo();
        photo.photoId = nextPhotoId++;
        photo.memberId = m.memberId;
        // ends with a mark, so that no photo's URL holds another's (p1_ is not in p10_)
        photo.name = "p" + photo.photoId + "_";
        files.put(photo.name, data);
        m.photos.add(photo);
        if (m.photos.size() == 1) {
            m.defaultPhotoId = photo.photoId;
        }
        Answer a = Answer.ok(photoUrl(photo));
        a.intExtra = photo.photoId;
        return a;
    }

    // ---------------------------------------------------------------------------------------------
    // ttimes, funs, comments
    // ---------------------------------------------------------------------------------------------

    Model.Ttime newTtime() {
        Model.Ttime t = new Model.Ttime();
        t.ttimeId = nextTtimeId++;
        t.created = now();
        ttimes.put(t.ttimeId, t);
        return t;
    }

    Model.Ttime ttime(long ttimeId) {
        Model.Ttime t = ttimes.get(ttimeId);
        return t == null || t.removed ? null : t;
    }

    Model.Fun newFun() {
        Model.Fun f = new Model.Fun();
        f.funId = nextFunId++;
        f.created = now();
        funs.put(f.funId, f);
        return f;
    }

    Model.Fun fun(long funId) {
        Model.Fun f = funs.get(funId);
        return f == null || f.removed ? null : f;
    }

    Model.Comment newComment() {
        Model.Comment c = new Model.Comment();
        c.commentId = nextCommentId++;
        c.created = now();
        comments.put(c.commentId, c);
        return c;
    }

    int commentCount(int commentType, long parent) {
        int count = 0;
        for (Model.Comment c : comments.values()) {
            if (!c.removed && c.commentType == commentType && c.parent == parent) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------------
    // notices, regions, pages
    // ---------------------------------------------------------------------------------------------

    Model.Notice addNotice(String lang, String title, String contents) {
        Model.Notice n = new Model.Notice();
        n.noticeId = nextNoticeId++;
        n.lang = lang;
        n.title = title;
        n.contents = contents;
        n.date = now();
        notices.add(n);
        return n;
    }

    void addRegion(String province, String city, double lat, double lng) {
        Model.Region region = new Model.Region();
        region.province = province;
        region.city = city;
        region.lat = lat;
        region.lng = lng;
        regions.add(region);
    }

    String addPage(String title, String description, String imageUrl, String siteName) {
        String id = Integer.toString(nextPageId++);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n");
        html.append("<title>").append(Html.escape(title)).append("</title>\n");
        meta(html, "og:title", title);
        meta(html, "og:description", description);
        meta(html, "og:image", imageUrl);
        meta(html, "og:site_name", siteName);
        meta(html, "og:url", server.getPageUrl() + id);
        html.append("</head><body><h1>").append(Html.escape(title)).append("</h1><p>")
                .append(Html.escape(description)).append("</p></body></html>\n");
        pages.put(id, html.toString());
        return id;
    }

    private static void meta(StringBuilder html, String property, String content) {
        if (content != null) {
            html.append("<meta property=\"").append(property).append("\" content=\"")
                    .append(Html.escape(content)).append("\">\n");
        }
    }
}
