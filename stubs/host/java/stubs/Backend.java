// Replacement for the chat backend (the real one can't be reached from here), kept in memory.
// Users register by address and are known by the address hash (upper-case md5 of the trimmed,
// lower-cased address); no mail is sent, so GET /verify?address=... verifies an address. It keeps
// conversations, members, messages and attachments, and /query hands each device what changed
// since its filterDate.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every user, device registration, conversation and message in maps and serves them over
 * HTTP through handle, which takes one request at a time because it is synchronized. /verify,
 * /upload and /retrieveAttachment read query parameters; every other path reads a JSON body, and
 * each of those but /register must name an app whose userId and deviceId match before call
 * dispatches on the path. A Failure thrown on the JSON paths becomes a 200 reply with success
 * false, its error and any extra fields. No user, conversation, member or message is ever removed:
 * leaving, removing and deleting only set deleted and stamp updated from clock. /query compares
 * each stamp with the device's filterDate to report the change, then hands back a fresh stamp as
 * the next filterDate. File messages wait for a token-guarded /upload, and visible hides them from
 * other members until the data arrives.
 */
public class Backend {

    // New users get this much subscription time
    static final long TRIAL = 30L * 24 * 3600 * 1000;

    static class Address { String address, hash; boolean verified; }
    public static class User { String id, displayName; List<Address> addresses = new ArrayList<>(); public long subscriptionEnd; public boolean publicChatNotifications = true; }
    public static class App { String id, userId, deviceId; public String pushToken; }
    static class Member { String id; User user; boolean deleted; long updated; }
    static class Msg {
        String id, text = "", filename = "", attachmentId = "", uploadToken; int type; User from;
        boolean masked, anonymous, deleted, received; int autodestruct; long date, updated;
        byte[] data; Set<String> readBy = new HashSet<>();
    }
    static class Conv {
        String id, title, verify; boolean isPublic, deleted; User owner; long updated;
        List<Member> members = new ArrayList<>(); List<Msg> messages = new ArrayList<>();
    }

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, App> apps = new HashMap<>();
    public final Map<String, Conv> conversations = new HashMap<>();
    final Map<String, Integer> widgetStatus = new HashMap<>();
    public final List<String> invitedEmails = new ArrayList<>();
    long lastTime = 0;

    // Strictly increasing time stamps, so each change is after the filterDate handed out before it
    long clock() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String id() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    static String hash(String address) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(address.trim().toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User userWithHash(String hash, boolean verifiedOnly) {
        for (User u : users.values())
            for (Address a : u.addresses)
                if (a.hash.equalsIgnoreCase(hash) && (a.verified || !verifiedOnly))
                    return u;
        return null;
    }

    List<String> verifiedHashes(User u) {
        List<String> l = new ArrayList<>();
        for (Address a : u.addresses)
            if (a.verified)
                l.add(a.hash);
        return l;
    }

    static Member memberOf(Conv c, User u) {
        for (Member m : c.members)
            if (m.user == u)
                return m;
        return null;
    }

    static boolean isActiveMember(Conv c, User u) {
        Member m = memberOf(c, u);
        return m != null && !m.deleted;
    }

    Member addMember(Conv c, User u) {
        Member m = memberOf(c, u);
        if (m == null) {
            m = new Member();
            m.id = id();
            m.user = u;
            c.members.add(m);
        }
        m.deleted = false;
        m.updated = clock();
        return m;
    }

    static class Failure extends Exception {
        final JSONObject extra;
        Failure(String error) { this(error, new JSONObject()); }
        Failure(String error, JSONObject extra) { super(error); this.extra = extra; }
    }

    // Handles one request; every reply but an attachment is JSON
    synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);

        if (path.equals("/verify")) {
            boolean found = false;
            for (User u : users.values())
                for (Address a : u.addresses)
                    if (a.hash.equals(hash(q.getOrDefault("address", "")))) {
                        a.verified = true;
                        found = true;
                    }
            Http.reply(ex, found ? 200 : 404, "text/plain", found ? "verified" : "unknown address");
            return;
        }
        if (path.equals("/upload")) {
            upload(ex, q);
            return;
        }
        if (path.equals("/retrieveAttachment")) {
            User u = auth(q.get("d"), q.get("u"), q.get("a"));
            Conv c = u == null ? null : conversations.get(q.get("c"));
            Msg m = c == null || !isActiveMember(c, u) ? null : findMessage(c, q.get("m"));
            if (m == null || m.data == null || m.deleted)
                Http.reply(ex, 404, "text/plain", "not found");
            else
                Http.reply(ex, 200, "application/octet-stream", m.data);
            return;
        }

        JSONObject req = new JSONObject(new String(Http.body(ex), StandardCharsets.UTF_8));
        JSONObject res = new JSONObject();
        try {
            if (path.equals("/register"))
                register(req, res);
            else {
                User u = auth(req.optString("deviceId"), req.optString("userId"), req.optString("appId"));
                if (u == null)
                    throw new Failure("invalid_appid");
                call(path, u, req, res, ex);
            }
            res.put("success", true);
        } catch (Failure f) {
            res = f.extra;
            res.put("success", false);
            res.put("error", f.getMessage());
        }
        Http.reply(ex, 200, "text/json", res.toString());
    }

    User auth(String deviceId, String userId, String appId) {
        App app = appId == null ? null : apps.get(appId);
        if (app == null || !app.userId.equals(userId) || !app.deviceId.equals(deviceId))
            return null;
        return users.get(userId);
    }

    void register(JSONObject req, JSONObject res) throws Exception {
        String address = req.getString("address");
        User u = userWithHash(hash(address), false);
        if (u == null) {
            u = new User();
            u.id = id();
            u.subscriptionEnd = System.currentTimeMillis() + TRIAL;
            Address a = new Address();
            a.address = address;
            a.hash = hash(address);
            u.addresses.add(a);
            users.put(u.id, u);
        }
        u.displayName = req.optString("displayName");
        App app = new App();
        app.id = id();
        app.userId = u.id;
        app.deviceId = req.getString("deviceId");
        apps.put(app.id, app);
        System.out.println("Backend: verify " + address + " at /verify?address=" + address);
        res.put("userId", u.id);
        res.put("appId", app.id);
    }

    Conv conversation(User u, JSONObject req) throws Failure {
        Conv c = conversations.get(req.optString("conversationId"));
        if (c == null || c.deleted)
            throw new Failure("invalid_conversation");
        if (!isActiveMember(c, u))
            throw new Failure("not_member");
        return c;
    }

    static Msg findMessage(Conv c, String id) {
        for (Msg m : c.messages)
            if (m.id.equals(id))
                return m;
        return null;
    }

    void call(String path, User u, JSONObject req, JSONObject res, HttpExchange ex) throws Exception {
        switch (path) {
            case "/query": query(u, req, res); break;
            case "/createConversation": create(u, req, res); break;
            case "/join": join(u, req, res); break;
            case "/leave": {
                Conv c = conversation(u, req);
                if (c.owner == u) {
                    c.deleted = true;
                    c.updated = clock();
                }
                Member m = memberOf(c, u);
                m.deleted = true;
                m.updated = clock();
                break;
            }
            case "/invite": {
                Conv c = conversation(u, req);
                JSONArray failed = new JSONArray();
                JSONArray people = req.getJSONArray("members");
                for (int i = 0; i < people.length(); i++) {
                    User found = findUser(people.getJSONArray(i));
                    if (found == null)
                        failed.put(people.getJSONArray(i));
                    else
                        addMember(c, found);
                }
                c.updated = clock();
                res.put("failedPeople", failed);
                break;
            }
            case "/removeMember": {
                Conv c = conversation(u, req);
                if (c.owner != u)
                    throw new Failure("not_owner");
                for (Member m : c.members)
                    if (m.id.equals(req.optString("memberId")) && !m.deleted) {
                        m.deleted = true;
                        m.updated = clock();
                    }
                break;
            }
            case "/send": send(u, req, res, ex); break;
            case "/markRead": {
                Msg m = findMessage(conversation(u, req), req.optString("msgId"));
                if (m != null && m.readBy.add(u.id))
                    m.updated = clock();
                break;
            }
            case "/deleteMessage": {
                Conv c = conversation(u, req);
                Msg m = findMessage(c, req.optString("messageId"));
                if (m == null || (m.from != u && c.owner != u))
                    throw new Failure("not_allowed");
                deleteMessage(m);
                break;
            }
            case "/deleteMessages": {
                Conv c = conversation(u, req);
                boolean all = req.optBoolean("allMessages") && c.owner == u;
                for (Msg m : c.messages)
                    if (!m.deleted && (all || m.from == u))
                        deleteMessage(m);
                break;
            }
            case "/publicSearch": {
                JSONArray results = new JSONArray();
                String text = req.optString("query").toLowerCase(Locale.ENGLISH);
                for (Conv c : conversations.values())
                    if (c.isPublic && !c.deleted && c.title.toLowerCase(Locale.ENGLISH).contains(text))
                        results.put(new JSONObject().put("id", c.id).put("title", c.title));
                res.put("results", results);
                break;
            }
            case "/inviteToApp": {
                JSONArray people = req.getJSONArray("people");
                for (int i = 0; i < people.length(); i++)
                    invitedEmails.add(people.getJSONObject(i).getString("email"));
                res.put("emailsSent", people.length());
                break;
            }
            case "/getSettings": {
                JSONArray addrs = new JSONArray();
                for (Address a : u.addresses)
                    addrs.put(new JSONObject().put("addressHash", a.hash).put("verified", a.verified));
                res.put("displayName", u.displayName);
                res.put("publicChatNotifications", u.publicChatNotifications);
                res.put("addresses", addrs);
                res.put("unlimitedSubscription", false);
                res.put("subscriptionLeft", Math.max(0, u.subscriptionEnd - System.currentTimeMillis()));
                break;
            }
            case "/setSettings":
                u.publicChatNotifications = req.optBoolean("publicChatNotifications", u.publicChatNotifications);
                if (req.has("displayName")) {
                    u.displayName = req.getString("displayName");
                    for (Conv c : conversations.values()) {
                        Member m = memberOf(c, u);
                        if (m != null && !m.deleted)
                            m.updated = clock();
                    }
                }
                break;
            case "/addAddress": {
                String address = req.getString("address");
                if (userWithHash(hash(address), false) != null)
                    throw new Failure("address_taken");
                Address a = new Address();
                a.address = address;
                a.hash = hash(address);
                u.addresses.add(a);
                System.out.println("Backend: verify " + address + " at /verify?address=" + address);
                break;
            }
            // The receipts come from a store that can't be reached here, so none is valid
            case "/validateSubscription": throw new Failure("invalid_receipt");
            case "/widget": widget(req, res); break;
            default: throw new Failure("unknown_endpoint");
        }
    }

    void deleteMessage(Msg m) {
        m.deleted = true;
        m.data = null;
        m.updated = clock();
    }

    User findUser(JSONArray hashes) throws Exception {
        for (int x = 0; x < hashes.length(); x++) {
            User found = userWithHash(hashes.getString(x), true);
            if (found != null)
                return found;
        }
        return null;
    }

    void create(User u, JSONObject req, JSONObject res) throws Exception {
        String title = req.optString("title");
        boolean isPublic = req.optBoolean("public");
        if (isPublic)
            for (Conv other : conversations.values())
                if (other.isPublic && !other.deleted && other.title.equalsIgnoreCase(title))
                    throw new Failure("name_taken");

        List<User> found = new ArrayList<>();
        JSONArray failedHashes = new JSONArray();
        JSONArray people = req.getJSONArray("members");
        for (int i = 0; i < people.length(); i++) {
            User m = findUser(people.getJSONArray(i));
            if (m == null)
                for (int x = 0; x < people.getJSONArray(i).length(); x++)
                    failedHashes.put(people.getJSONArray(i).getString(x));
            else
                found.add(m);
        }
        if (failedHashes.length() > 0)
            throw new Failure("member_not_found", new JSONObject().put("hashes", failedHashes));

        Conv c = new Conv();
        c.id = id();
        c.title = title;
        c.verify = req.optString("verify");
        c.isPublic = isPublic;
        c.owner = u;
        addMember(c, u);
        for (User m : found)
            addMember(c, m);
        c.updated = clock();
        conversations.put(c.id, c);
        res.put("conversationId", c.id);
    }

    void join(User u, JSONObject req, JSONObject res) throws Exception {
        Conv c = conversations.get(req.optString("conversationId"));
        if (c == null || c.deleted)
            throw new Failure("invalid_conversation");
        if (!isActiveMember(c, u)) {
            addMember(c, u);
            c.updated = clock();
        }
        JSONArray members = new JSONArray(), messages = new JSONArray();
        for (Member m : c.members)
            if (!m.deleted && m.user != u)
                members.put(memberJSON(c, m));
        for (Msg m : c.messages)
            if (!m.deleted && visible(m, u))
                messages.put(messageJSON(c, m, u));
        res.put("members", members);
        res.put("messages", messages);
        res.put("title", c.title);
        res.put("verify", c.verify);
        res.put("public", c.isPublic);
        res.put("owner", c.owner == u);
    }

    void send(User u, JSONObject req, JSONObject res, HttpExchange ex) throws Exception {
        Conv c = conversation(u, req);
        if (u.subscriptionEnd < System.currentTimeMillis())
            throw new Failure("subscription_ended");
        Msg m = new Msg();
        m.id = id();
        m.from = u;
        m.type = req.optString("type").equals("file") ? 2 : 1;
        m.text = req.optString("text", "");
        m.filename = req.optString("filename", "");
        m.masked = req.optBoolean("mask");
        m.anonymous = req.optBoolean("anonymous");
        m.autodestruct = req.optInt("autodestruct");
        m.date = System.currentTimeMillis();
        m.updated = clock();
        c.messages.add(m);
        res.put("id", m.id);
        if (m.type == 2) {
            m.uploadToken = id();
            res.put("upload", Http.base(ex) + "/upload?m=" + m.id + "&t=" + m.uploadToken);
        }
    }

    // Stores the file part of a multipart upload on its message
    void upload(HttpExchange ex, Map<String, String> q) throws Exception {
        Msg target = null;
        for (Conv c : conversations.values())
            for (Msg m : c.messages)
                if (m.id.equals(q.get("m")) && m.uploadToken != null && m.uploadToken.equals(q.get("t")))
                    target = m;
        if (target == null) {
            Http.reply(ex, 404, "text/plain", "unknown upload");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = Http.body(ex);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        target.data = data;
        target.attachmentId = id();
        target.updated = clock();
        Http.reply(ex, 200, "text/json", "{\"success\":true}");
    }

    // Other members see a file message once its file is uploaded
    static boolean visible(Msg m, User u) {
        return m.type != 2 || m.from == u || m.data != null || m.deleted;
    }

    JSONObject memberJSON(Conv c, Member m) throws Exception {
        JSONObject o = new JSONObject().put("id", m.id).put("conversationId", c.id);
        if (m.deleted)
            return o.put("deleted", true);
        return o.put("name", m.user.displayName).put("addressHashes", new JSONArray(verifiedHashes(m.user)));
    }

    JSONObject messageJSON(Conv c, Msg m, User u) throws Exception {
        JSONObject o = new JSONObject().put("id", m.id).put("conversationId", c.id);
        if (m.deleted)
            return o.put("deleted", true);
        List<String> hashes = verifiedHashes(m.from);
        return o.put("text", m.text).put("type", m.type).put("masked", m.masked).put("received", m.received)
                .put("fromUs", m.from == u).put("fromHash", m.anonymous || hashes.isEmpty() ? "" : hashes.get(0))
                .put("autodestruct", m.autodestruct).put("attachmentId", m.attachmentId)
                .put("attachmentFilename", m.filename).put("read", m.readBy.contains(u.id)).put("date", m.date);
    }

    void query(User u, JSONObject req, JSONObject res) throws Exception {
        if (verifiedHashes(u).isEmpty())
            throw new Failure("not_verified");
        long since = req.optLong("filterDate");
        String token = req.optString("pushToken", "");
        if (!token.isEmpty())
            for (App app : apps.values())
                if (app.id.equals(req.optString("appId")))
                    app.pushToken = token;

        JSONArray convos = new JSONArray(), members = new JSONArray(), messages = new JSONArray();
        for (Conv c : conversations.values()) {
            Member me = memberOf(c, u);
            if (me == null)
                continue;
            if (c.deleted || me.deleted) {
                if (Math.max(c.updated, me.updated) > since)
                    convos.put(new JSONObject().put("id", c.id).put("deleted", true));
                continue;
            }
            // A new member gets everything in the conversation
            boolean all = me.updated > since;
            if (all || c.updated > since)
                convos.put(new JSONObject().put("id", c.id).put("title", c.title).put("verify", c.verify)
                        .put("public", c.isPublic).put("owner", c.owner == u));
            // The others in the conversation; this user is not among its own members
            for (Member m : c.members)
                if (m.user != u && (all || m.updated > since))
                    members.put(memberJSON(c, m));
            for (Msg m : c.messages) {
                if (!visible(m, u) || !(all || m.updated > since))
                    continue;
                messages.put(messageJSON(c, m, u));
                if (m.from != u && !m.received) {
                    m.received = true;
                    m.updated = clock();
                }
            }
        }
        res.put("conversations", convos);
        res.put("members", members);
        res.put("messages", messages);
        res.put("filterDate", clock());
    }

    // Payment requests and payments with their status; nothing here is ever paid
    void widget(JSONObject req, JSONObject res) throws Exception {
        switch (req.optString("cmd")) {
            case "createRequest": {
                String id = id();
                widgetStatus.put(id, 0);
                res.put("requestID", id);
                break;
            }
            case "requestGetStatus":
            case "paymentGetStatus": {
                String id = req.has("requestID") ? req.optString("requestID") : req.optString("paymentID");
                res.put("status", widgetStatus.computeIfAbsent(id, k -> 0));
                break;
            }
            default: throw new Failure("unknown_command");
        }
    }
}
