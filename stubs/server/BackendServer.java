// Stand-in for the app's backend server: a small working server on the JDK's HTTP server with in-memory data.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend the app talks to: POST &lt;serviceUrl&gt;&lt;Name&gt;.action?&lt;action&gt; with a form body, JSON answers,
 * RSA-encrypted params and session-encrypted answers as the app's BaseApi and DesCipher use them.
 * Photos are uploaded to and served from the photo URL; link-preview pages are served under /page/.
 */
public class BackendServer {

    interface Action {
        Answer run(Req r) throws Exception;
    }

    private static final Pattern ACTION_PATH = Pattern.compile("^/(service|purchase)/([A-Za-z]+)\\.action$");

    // Params the app gives to the EncodedParams(key, value) constructor: URL-encoded once on the
    // wire. Every other form param is put with add() and arrives URL-encoded twice.
    private static final Set<String> ENCODED_ONCE = new HashSet<String>(Arrays.asList(
            "Buddy.getBuddies.page", "Buddy.getBlockedBuddies.page", "Buddy.addBuddy.memberId",
            "Buddy.removeBuddy.memberId", "Buddy.blockMember.memberId", "Buddy.likeMember.memberId",
            "Member.getMemberInfo.memberId", "Member.getMemberDetails.memberId", "Member.requestNewPassword.email",
            "Member.deleteAccount.account", "Member.searchRegion.region", "Member.getCity.keyword",
            "Item.getProductList.lang", "Talk.registerPushId.pushId", "Talk.setMessageReceived.chatId",
            "Talk.setMessageChecked.chatId", "Talk.isMessageChecked.chatId"));

    private final Gson gson = new Gson();
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Set<String> openActions = new HashSet<String>();
    final Store store = new Store();
    private HttpServer http;
    private ExecutorService executor;
    private String base;

    private BackendServer() {
        new MemberActions(this);
        new BuddyActions(this);
        new TalkActions(this);
        new TtimeActions(this);
        new FunActions(this);
        new CommentActions(this);
        new ItemActions(this);
        new CommonActions(this);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static BackendServer start() {
        BackendServer server = new BackendServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.base = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        server.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.http.setExecutor(server.executor);
        final BackendServer s = server;
        server.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        server.store.init(server);
        server.http.start();
        return server;
    }

    public String getServiceUrl() {
        return base + "service/";
    }

    public String getPhotoUrl() {
        return base + "photo/";
    }

    public String getPurchaseUrl() {
        return base + "purchase/";
    }

    String getPageUrl() {
        return base + "page/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println("service: " + server.getServiceUrl());
        System.out.println("photo:   " + server.getPhotoUrl());
        System.out.println("purchase: " + server.getPurchaseUrl());
        Thread.currentThread().join();
    }

    void on(String name, String action, boolean needsLogin, Action handler) {
        actions.put(name + "." + action, handler);
        if (!needsLogin) {
            openActions.add(name + "." + action);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls for tests and the start: set up what the app itself cannot.
    // ---------------------------------------------------------------------------------------------

    /** Adds a member who signs in by e-mail (or nick) and password; returns the member id. */
    public int addMember(String email, String password, String nick) {
        synchronized (store) {
            return store.addPasswordMember(email, password, nick).memberId;
        }
    }

    /** Marks a member as admin, so that Admin.action?requestAdmin succeeds for them. */
    public void setAdmin(int memberId, boolean admin) {
        synchronized (store) {
            store.member(memberId).admin = admin;
        }
    }

    /** Lets one member send a text talk to another (as the app's sendMessage would store it); returns the talk id. */
    public int sendTalk(int fromMemberId, int toMemberId, String message) {
        synchronized (store) {
            return store.addTalk(fromMemberId, toMemberId, 0, message, 0).chatId;
        }
    }

    /** Lets a member read the talks another member sent them (as the app's setMessageChecked marks them). */
    public void readTalks(int readerId, int senderId) {
        synchronized (store) {
            for (Model.Talk talk : store.talks) {
                if (talk.senderId == senderId && talk.receiverId == readerId) {
                    talk.delivered = true;
                    talk.checked = true;
                }
            }
        }
    }

    /** The texts of the talks one member sent another, oldest first. */
    public List<String> getTalks(int fromMemberId, int toMemberId) {
        synchronized (store) {
            List<String> texts = new java.util.ArrayList<String>();
            for (Model.Talk talk : store.talks) {
                if (talk.senderId == fromMemberId && talk.receiverId == toMemberId) {
                    texts.add(talk.message);
                }
            }
            return texts;
        }
    }

    /** The push id a member's app registered last, or null. */
    public String getPushId(int memberId) {
        synchronized (store) {
            return store.members.get(memberId).pushKey;
        }
    }

    /** Adds a notice for a language (null: every language); returns the notice id. */
    public int addNotice(String lang, String title, String contents) {
        synchronized (store) {
            return store.addNotice(lang, title, contents).noticeId;
        }
    }

    /** Adds a region for the location search: a province, or a city of a province when city is given. */
    public void addRegion(String province, String city, double lat, double lng) {
        synchronized (store) {
            store.addRegion(province, city, lat, lng);
        }
    }

    /** Adds a page with og:title/og:description/og:image/og:site_name meta tags; returns its URL. */
    public String addLinkPage(String title, String description, String imageUrl, String siteName) {
        synchronized (store) {
            return getPageUrl() + store.addPage(title, description, imageUrl, siteName);
        }
    }

    /** The mails the server has sent (new passwords), oldest first, as "to\nsubject\nbody". */
    public List<String> getSentMails() {
        synchronized (store) {
            return new java.util.ArrayList<String>(store.mails);
        }
    }

    /** The Parse objects the app saved, oldest first, as "class\njson". */
    public List<String> getParseObjects() {
        synchronized (store) {
            return new java.util.ArrayList<String>(store.parseObjects);
        }
    }

    /** The install referrer the member's app last sent with setMemberInfo, or null. */
    public String getReferrer(int memberId) {
        synchronized (store) {
            return store.member(memberId).referrer;
        }
    }

    /** The plain text of a text the app encrypted with its public key (DesCipher.encrypt), as the server reads it. */
    public String decrypt(String text) {
        return Crypto.decrypt(text);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m = ACTION_PATH.matcher(path);
            if (m.matches()) {
                handleAction(exchange, m.group(2));
            } else if (path.startsWith("/photo/")) {
                handlePhoto(exchange, path.substring("/photo/".length()));
            } else if (path.startsWith("/service/parse/classes/") && "POST".equals(exchange.getRequestMethod())) {
                // the app's Parse objects (error and debug reports), kept as they come
                String object = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String id;
                synchronized (store) {
                    store.parseObjects.add(path.substring("/service/parse/classes/".length()) + "\n" + object);
                    id = Integer.toString(store.parseObjects.size());
                }
                // Parse Server answers a created object with a random alphanumeric objectId, its
                // real creation time and a Location header for the new object. This stub numbers
                // the objects by their count, starting at 1, sends a fixed createdAt and sends no
                // Location header.
                send(exchange, 201, "application/json; charset=UTF-8",
                        ("{\"objectId\":\"" + id + "\",\"createdAt\":\"2026-01-01T00:00:00.000Z\"}")
                                .getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/page/")) {
                String html;
                synchronized (store) {
                    html = store.pages.get(path.substring("/page/".length()));
                }
                send(exchange, html == null ? 404 : 200, "text/html; charset=UTF-8",
                        (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    private void handleAction(HttpExchange exchange, String name) throws Exception {
        Req r = readRequest(exchange, name);
        boolean newSession = r.sessionId == null;
        if (newSession) {
            r.sessionId = Crypto.randomHex(32).toUpperCase();
        }
        String key = name + "." + r.action;
        Action handler = actions.get(key);
        Answer answer;
        synchronized (store) {
            r.member = store.memberOf(r.authToken, r.sessionId);
            if (handler == null) {
                answer = Answer.fail("invalid_parameter", "[]");
            } else if (r.member == null && !openActions.contains(key)) {
                answer = Answer.fail("not_login");
            } else {
                answer = handler.run(r);
            }
            if (r.member != null && !r.member.out) {
                answer.cube = r.member.cube;
            }
        }
        if (answer.html != null) {
            send(exchange, 200, "text/html; charset=UTF-8", answer.html.getBytes(StandardCharsets.UTF_8),
                    newSession ? r.sessionId : null);
            return;
        }
        if (answer.type == Answer.SESSION && answer.extra != null) {
            String keyText = r.authToken != null && !r.authToken.isEmpty() ? r.authToken : r.sessionId;
            answer.extra = Crypto.encrypt3Des(answer.extra, keyText);
        }
        send(exchange, 200, "application/json; charset=UTF-8",
                gson.toJson(answer).getBytes(StandardCharsets.UTF_8), newSession ? r.sessionId : null);
    }

    private void handlePhoto(HttpExchange exchange, String name) throws Exception {
        if ("POST".equals(exchange.getRequestMethod())) {
            Req r = readRequest(exchange, "Photo");
            boolean newSession = r.sessionId == null;
            if (newSession) {
                r.sessionId = Crypto.randomHex(32).toUpperCase();
            }
            Answer answer;
            synchronized (store) {
                r.member = store.memberOf(r.authToken, r.sessionId);
                if (!"profile".equals(name)) {
                    answer = Answer.fail("invalid_parameter", "[]");
                } else if (r.member == null) {
                    answer = Answer.fail("not_login");
                } else {
                    answer = store.uploadProfilePhoto(r.member, r.files.get("photo"));
                }
                if (r.member != null) {
                    answer.cube = r.member.cube;
                }
            }
            send(exchange, 200, "application/json; charset=UTF-8",
                    gson.toJson(answer).getBytes(StandardCharsets.UTF_8), newSession ? r.sessionId : null);
            return;
        }
        byte[] data;
        synchronized (store) {
            data = store.file(name);
        }
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        } else {
            send(exchange, 200, Png.isPng(data) ? "image/png" : "image/jpeg", data, null);
        }
    }

    private Req readRequest(HttpExchange exchange, String name) throws IOException {
        Req r = new Req();
        r.name = name;
        Headers headers = exchange.getRequestHeaders();
        r.authToken = headers.getFirst("authToken");
        String cookies = headers.getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && "JSESSIONID".equals(pair[0]) && !pair[1].isEmpty()) {
                    r.sessionId = pair[1];
                }
            }
        }
        // the action is the first key of the query; a GET page takes its other params from there
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("=", 2);
                String k = decode(kv[0]);
                if (i == 0) {
                    r.action = k;
                } else if (!k.isEmpty()) {
                    r.params.put(k, kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = headers.getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            Multipart.parse(body, contentType, r.params, r.files);
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                String k = decode(kv[0]);
                String v = kv.length > 1 ? decode(kv[1]) : "";
                if (!ENCODED_ONCE.contains(name + "." + r.action + "." + k)) {
                    v = decode(v);
                }
                r.params.put(k, v);
            }
        }
        return r;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, String newSessionId)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (newSessionId != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSessionId + "; Path=/");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
