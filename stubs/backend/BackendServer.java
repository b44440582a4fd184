// Stand-in for the PinEvent backend: the app's PHP endpoints and the Twitter REST calls, doing the work on in-memory data.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import backend.Store.Event;
import backend.Store.Msg;
import backend.Store.Photo;
import backend.Store.Question;
import backend.Store.User;

public class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store s;
    /** Each request as path and parameters, for the tests to read what the app sent. */
    public final List<Map<String, String>> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One request: query, form or multipart fields in p, the multipart file part in file. */
    static class Req {
        String path, base, authz;
        Map<String, String> p = new HashMap<>();
        byte[] file;

        String g(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long l(String k) {
            try {
                return Long.parseLong(g(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k) {
            return (int) l(k);
        }

        boolean on(String k) {
            return g(k).equals("1") || g(k).equalsIgnoreCase("true");
        }

        /** An image of the seed is a key served as a generated picture; full URLs pass. */
        String img(String key) {
            return key == null || key.startsWith("http") ? key : base + "/img/" + key + ".png";
        }
    }

    static class Raw {
        int code;
        String type;
        byte[] data;

        Raw(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }
    }

    static Raw json(int code, Object o) {
        return new Raw(code, "application/json; charset=utf-8", GSON.toJson(blanks(GSON.toJsonTree(o))).getBytes(StandardCharsets.UTF_8));
    }

    /** A field the data lacks goes out as "", as the backend sends it; a missing twid stays null, which the app reads as "null". */
    private static JsonElement blanks(JsonElement j) {
        if (j.isJsonArray()) for (JsonElement x : j.getAsJsonArray()) blanks(x);
        if (j.isJsonObject())
            for (Map.Entry<String, JsonElement> x : j.getAsJsonObject().entrySet())
                if (x.getValue().isJsonNull() && !x.getKey().equals("twid")) x.setValue(new JsonPrimitive(""));
                else blanks(x.getValue());
        return j;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, Object> err(int code) {
        return m("error", code);
    }

    private BackendServer(int port, Store s) throws IOException {
        this.s = s;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Seed from the file of property "pinevent.seed" (default stubs/backend/seed.json), else the class-path resource. */
    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File f = new File(System.getProperty("pinevent.seed", "stubs/backend/seed.json"));
        String json;
        if (f.isFile()) json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        else try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found");
            json = new String(readAll(in), StandardCharsets.UTF_8);
        }
        return new BackendServer(port, Store.load(json));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pinevent.port", "8089"));
        BackendServer b = start(port);
        System.out.println("backend listening on http://127.0.0.1:" + b.port());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parse(String q, Map<String, String> p) throws IOException {
        if (q == null) return;
        for (String pair : q.split("&")) {
            int e = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Text parts become fields; the part with a filename is the file. */
    private static void multipart(byte[] body, String type, Req r) {
        byte[] sep = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, sep, 0); at >= 0; ) {
            int next = indexOf(body, sep, at + sep.length);
            int h = indexOf(body, crlf2, at);
            if (next < 0 || h < 0 || h > next) break;
            String head = new String(body, at, h - at, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, h + 4, next - 2);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) r.file = data;
            else r.p.put(name, new String(data, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Raw out;
        try {
            Req r = new Req();
            r.path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            r.authz = x.getRequestHeaders().getFirst("Authorization");
            parse(x.getRequestURI().getRawQuery(), r.p);
            byte[] body = readAll(x.getRequestBody());
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, r);
            else if (body.length > 0) parse(new String(body, StandardCharsets.UTF_8), r.p);
            Map<String, String> logged = new HashMap<>(r.p);
            logged.put("path", r.path);
            Object o;
            try {
                synchronized (s) {
                    o = route(r);
                }
            } finally {
                requests.add(logged); // logged once handled, so a test that sees it sees its effect
            }
            out = o instanceof Raw ? (Raw) o : json(200, o);
        } catch (Exception e) {
            e.printStackTrace();
            out = json(500, err(-100));
        }
        x.getResponseHeaders().set("Content-Type", out.type);
        x.sendResponseHeaders(out.code, out.data.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out.data);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The user as the uid says, for the calls whose token is a salted value taken as sent. */
    private User who(Req r) {
        return s.user(r.i("uid"));
    }

    /** The user only when the token is the one login issued to this uid. */
    private User auth(Req r) {
        User u = who(r);
        return u != null && Integer.valueOf(u.uid).equals(s.tokens.get(r.g("token"))) ? u : null;
    }

    /** Property "pinevent.askPin" overrides the seed's askPin. */
    private int askPin() {
        return Integer.getInteger("pinevent.askPin", s.askPin);
    }

    private boolean codeOk(User u, Req r) {
        if (askPin() == 0 || u.codeOk) return true;
        return u.codeOk = r.g("code").equalsIgnoreCase(s.appCodeHash);
    }

    private static String date(long t, String f) {
        return new SimpleDateFormat(f).format(t);
    }

    private Map<String, Object> profile(User u, String token, Req r) {
        if (!r.g("pushtoken").isEmpty()) u.pushtoken = r.g("pushtoken");
        if (!r.g("udid").isEmpty()) u.udid = r.g("udid");
        return m("error", 0, "uid", "" + u.uid, "token", token, "name", u.name, "surname", u.surname, "company", u.company,
                "role", u.role, "mail", u.mail, "pic", r.img(u.pic), "authFlag", u.authFlag, "geoFlag", u.geoFlag,
                "profileFlag", u.profileFlag, "marketingFlag", u.marketingFlag, "thirdFlag", u.thirdMarketingFlag,
                "push_channels", u.channels, "lkid", u.lkid, "lkauth", u.lkauth,
                "fbid", u.fbid, "fbauth", u.fbauth, "twid", u.twid, "single_eid", singleEid());
    }

    private int singleEid() {
        return Integer.getInteger("pinevent.singleEid", s.singleEid);
    }

    private Map<String, Object> userJson(User p, User viewer, Event e, Req r) {
        boolean checked = e != null && s.checked(p, e), friend = viewer != null && viewer.contacts.contains(p.uid);
        return m("uid", "" + p.uid, "id", "" + p.uid, "name", p.name, "surname", p.surname, "company", p.company, "role", p.role,
                "pic", r.img(p.pic), "fbid", p.fbid, "fburl", p.fburl, "lkurl", p.lkurl, "twid", p.twid,
                "twurl", p.twid == null ? null : "https://twitter.com/intent/user?user_id=" + p.twid,
                "is_checked", checked, "checked", checked, "is_friend", friend ? 1 : 0, "friend", friend, "skills", p.skills);
    }

    /** 0 no poll, 1 questions to answer, 2 answered and results shown. */
    private int pollState(Event e, User u) {
        boolean open = false, results = false;
        for (Question q : e.questions)
            if (q.disabled == 0) {
                open |= u == null || !q.voters.contains(u.uid);
                results |= q.hide == 0;
            }
        return open ? 1 : results ? 2 : 0;
    }

    private Map<String, Object> eventJson(Event e, User u, Req r) {
        List<User> parts = s.participants(e);
        List<String> pics = new ArrayList<>();
        for (User p : parts) if (pics.size() < 6) pics.add(r.img(p.pic));
        List<Object> relators = new ArrayList<>(), sponsors = new ArrayList<>();
        for (int id : e.relators) if (s.user(id) != null) relators.add(userJson(s.user(id), u, e, r));
        for (Map<String, String> sp : e.sponsors) {
            Map<String, String> j = new LinkedHashMap<>(sp);
            j.put("logo", r.img(sp.get("logo")));
            j.put("logoEsteso", sp.get("logoEsteso") == null ? "" : r.img(sp.get("logoEsteso")));
            sponsors.add(j);
        }
        return m("id", e.id, "name", e.name, "desc", e.desc, "city", e.city, "place", e.place, "location", e.location,
                "date", date(e.start, "dd/MM/yyyy HH:mm"), "dateEnd", e.noEndDate ? null : date(e.end, "dd/MM/yyyy HH:mm"),
                "boxA", date(e.start, "dd MMM"), "boxB", date(e.end, "dd MMM"),
                "timestampStart", e.start / 1000, "timestampEnd", e.end / 1000, "latitude", e.latitude, "longitude", e.longitude,
                "type", e.type, "fav", u != null && u.agenda.contains(e.id), "checked", s.checked(u, e), "featured", e.featured,
                "hashtag", e.hashtag, "macro_id", e.macro_id, "img", r.img(e.img), "organizer", e.organizer,
                "screenNameOrganizer", e.screenNameOrganizer, "followOrganizer", u != null && s.twitter.follows(u.twid, e.screenNameOrganizer),
                "eventCategory", e.eventCategory, "paid", e.paid, "numeroPartecipanti", parts.size(), "listaFotoPartecipanti", pics,
                "poll", pollState(e, u), "pdfCount", e.pdfs.size(), "showPdfAfterFollow", e.showPdfAfterFollow, "link", e.link,
                "gallery", e.gallery, "allow_upload_photo", e.allow_upload_photo, "allowModerationPhoto", e.allowModerationPhoto,
                "reserved", e.reserved, "accessCode", e.accessCode, "qrcodeCheckin", e.qrcodeCheckin,
                "checkinOnlyViaQrCodeApp", e.checkinOnlyViaQrCodeApp, "geolocated_checkin", e.geolocated_checkin,
                "isOrganizer", u != null && u.uid == e.organizerUid, "listaRelatori", relators, "sponsors", sponsors);
    }

    private static Set<String> list(String v) {
        Set<String> set = new HashSet<>();
        for (String t : v.split(",")) if (!t.trim().isEmpty()) set.add(t.trim());
        return set;
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    /** The search filters: text, place, categories, types, time window and an optional lat/long box. */
    private boolean match(Event e, Req r) {
        String q = r.g("query").trim().toLowerCase(), loc = r.g("location").trim().toLowerCase();
        String where = (nz(e.city) + " " + nz(e.place) + " " + nz(e.location)).toLowerCase();
        if (!q.isEmpty() && !(nz(e.name) + " " + nz(e.desc) + " " + where + " " + nz(e.hashtag) + " " + nz(e.organizer)).toLowerCase().contains(q))
            return false;
        if (!loc.isEmpty() && !where.contains(loc)) return false;
        Set<String> cats = list(r.g("cat")), types = list(r.g("type"));
        cats.remove("0");
        boolean inCat = cats.isEmpty();
        for (int c : e.eventCategory) inCat |= cats.contains("" + c);
        if (!inCat || !types.isEmpty() && !types.contains("" + e.type)) return false;
        long from = r.l("timeStart") * 1000, to = r.l("timeLimit") * 1000;
        if (from > 0 && e.end < from || to > 0 && e.start > to) return false;
        try {
            double lat = Double.parseDouble(r.g("lat")), lng = Double.parseDouble(r.g("long"));
            double dLat = Double.parseDouble(r.g("deltaLat")), dLng = Double.parseDouble(r.g("deltaLong"));
            return Math.abs(e.latitude - lat) <= dLat && Math.abs(e.longitude - lng) <= dLng;
        } catch (NumberFormatException empty) {
            return true;
        }
    }

    private Map<String, Object> photoJson(Photo p, User u, Req r) {
        String path = p.img.startsWith("up/") ? r.base + "/files/" + p.img : r.img(p.img);
        return m("photo_id", p.photo_id, "eid", p.eid, "path", path, "path_thumb", path,
                "timestamp", date(p.time, "yyyy-MM-dd HH:mm:ss"), "likes", p.likes.size(),
                "like", u != null && p.likes.contains(u.uid), "is_favourite", u != null && u.favPhotos.contains(p.photo_id));
    }

    private List<Object> gallery(Event e, User u, boolean approved, Req r) {
        List<Object> l = new ArrayList<>();
        for (int i = s.photos.size() - 1; i >= 0; i--) {
            Photo p = s.photos.get(i);
            if ((e == null ? u.favPhotos.contains(p.photo_id) : p.eid == e.id) && p.approved == approved) l.add(photoJson(p, u, r));
        }
        return l;
    }

    private Map<String, Object> pdfJson(Store.Pdf p, Req r) {
        return m("pdfId", p.pdfId, "title", p.title, "description", p.description, "relator", p.relator,
                "linkPdf", r.base + "/files/pdf/" + p.pdfId + ".pdf", "downloadPdf", p.downloadPdf, "presale", p.presale,
                "enable", p.enable, "pdfVisibleAlsoWithoutCheckin", p.pdfVisibleAlsoWithoutCheckin,
                "pdfVisibleBeforeStartingEvent", p.pdfVisibleBeforeStartingEvent);
    }

    private List<Object> questions(Event e, boolean all) {
        List<Object> l = new ArrayList<>();
        for (Question q : e.questions) {
            if (!all && q.disabled != 0) continue;
            List<Object> answers = new ArrayList<>();
            for (Store.Answer a : q.answers) answers.add(m("answer_id", a.answer_id, "description", a.description, "counter", a.counter));
            for (String t : q.texts) answers.add(m("description", t, "counter", 1));
            l.add(m("question_id", q.question_id, "description", q.description, "type", q.type, "mandatory", q.mandatory,
                    "max_answers", q.max_answers, "counter", q.voters.size(), "answers", answers, "hide", q.hide, "disabled", q.disabled));
        }
        return l;
    }

    private void notifyParticipants(Event e, int type, String message) {
        for (User p : s.participants(e)) if (p.uid != e.organizerUid) s.notify(p.uid, e.id, type, message);
    }

    private String store(byte[] data, String ext) {
        String name = "up/" + s.next() + ext;
        s.files.put(name, data);
        return name;
    }

    // ---------------------------------------------------------------- messages

    private boolean visible(User u, Msg m) {
        String key = m.eid != 0 ? "e" + m.eid : "u" + (m.from == u.uid ? m.to : m.from);
        Integer cut = u.cleared.get(key);
        return cut == null || m.id > cut;
    }

    private boolean inEvent(User u, Event e) {
        return u.uid == e.organizerUid || u.agenda.contains(e.id) || u.checked.contains(e.id);
    }

    private boolean unread(User u, Msg m) {
        if (m.eid == 0) return m.to == u.uid && !m.read;
        Event e = s.event(m.eid);
        Integer seen = u.bseen.get(m.eid);
        return e != null && m.from != u.uid && inEvent(u, e) && (seen == null || m.id > seen);
    }

    /** Newest first: the app inserts each one at the top of its list. */
    private Map<String, Object> chat(User u, int other, int eid) {
        List<Object> l = new ArrayList<>();
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Msg m = s.messages.get(i);
            boolean in = eid != 0 ? m.eid == eid : m.eid == 0 && (m.from == u.uid && m.to == other || m.from == other && m.to == u.uid);
            if (!in || !visible(u, m)) continue;
            if (eid == 0 && m.to == u.uid) m.read = true;
            if (eid != 0 && m.id > u.bseen.getOrDefault(eid, 0)) u.bseen.put(eid, m.id);
            l.add(m("property", m.from == u.uid, "message", m.text, "date", date(m.time, "dd/MM/yyyy HH:mm"),
                    "timestamp", "" + m.time / 1000, "type", m.type));
        }
        return m("error", 0, "messages", l);
    }

    private Object messages(User u, Req r) {
        String req = r.g("req");
        int to = r.i("receiver"), eid = r.i("eid");
        Event e = s.event(eid);
        switch (req) {
            case "conversations":
                return conversations(u, r);
            case "delete_conversation": {
                String c = r.g("contact_id");
                for (Msg m : s.messages)
                    if (c.equals("-1") ? m.eid != 0 : m.eid == 0 && (m.from == u.uid && ("" + m.to).equals(c) || m.to == u.uid && ("" + m.from).equals(c)))
                        u.cleared.put(m.eid != 0 ? "e" + m.eid : "u" + c, m.id);
                return err(0);
            }
            case "messages": case "send": case "upload":
                if (s.user(to) == null || to == u.uid) return err(-1);
                if (!req.equals("messages") && !post(u, r, to, 0)) return err(-3);
                return chat(u, to, 0);
            case "event": case "broadcast": case "broadcast_upload":
                if (e == null || !inEvent(u, e)) return err(-1);
                if (!req.equals("event") && (u.uid != e.organizerUid || !post(u, r, 0, eid))) return err(-3);
                return chat(u, 0, eid);
            default:
                return err(-1);
        }
    }

    /** A text, or for the uploads the picture sent (else the Twitter picture URL or the user's own picture). */
    private boolean post(User u, Req r, int to, int eid) {
        boolean upload = r.g("req").endsWith("upload");
        String text = !upload ? r.g("message") : r.file != null && r.file.length > 0 ? r.base + "/files/" + store(r.file, ".jpg")
                : !r.g("tw_url").isEmpty() ? r.g("tw_url") : r.img(u.pic);
        if (text == null || text.trim().isEmpty()) return false;
        Msg m = new Msg();
        m.id = s.next();
        m.from = u.uid;
        m.to = to;
        m.eid = eid;
        m.text = text;
        m.type = upload ? 1 : 0;
        m.time = System.currentTimeMillis();
        s.messages.add(m);
        return true;
    }

    private Map<String, Object> conversations(User u, Req r) {
        Map<String, Msg> last = new LinkedHashMap<>();
        Map<String, Integer> count = new HashMap<>();
        for (Msg m : s.messages) {
            Event e = s.event(m.eid);
            if (m.eid != 0 ? e == null || !inEvent(u, e) : m.from != u.uid && m.to != u.uid) continue;
            if (!visible(u, m)) continue;
            String key = m.eid != 0 ? "e" + m.eid : "u" + (m.from == u.uid ? m.to : m.from);
            last.put(key, m);
            if (unread(u, m)) count.merge(key, 1, Integer::sum);
        }
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, Msg> c : last.entrySet()) {
            Msg m = c.getValue();
            int n = count.getOrDefault(c.getKey(), 0);
            Map<String, Object> row;
            if (m.eid != 0) {
                Event e = s.event(m.eid);
                row = m("name", e.name, "surname", "", "company", nz(e.organizer), "role", "", "pic", r.img(e.img));
            } else {
                User o = s.user(Integer.parseInt(c.getKey().substring(1)));
                row = m("uid", "" + o.uid, "name", o.name, "surname", o.surname, "company", o.company, "role", o.role, "pic", r.img(o.pic));
            }
            row.putAll(m("message", m.type == 1 ? "" : m.text, "date", date(m.time, "dd/MM/yyyy HH:mm"), "unseen", n > 0 ? "1" : "0",
                    "unread_counter", n, "broadcast", m.eid, "relator", m.eid != 0, "type", m.type));
            l.add(row);
        }
        return m("error", 0, "conversations", l);
    }

    // ---------------------------------------------------------------- endpoints

    private Object route(Req r) throws IOException {
        String n = r.path.replaceFirst("^/+", "");
        if (n.startsWith("twitter/")) n = n.substring(8);
        if (n.startsWith("1.1/")) return s.twitter.handle(n.substring(4), r);
        if (n.equals("chart")) return chart(r);
        if (n.startsWith("img/") && n.endsWith(".png")) return new Raw(200, "image/png", image(n.substring(4, n.length() - 4)));
        if (n.startsWith("files/pdf/")) {
            for (Event e : s.events)
                for (Store.Pdf p : e.pdfs)
                    if (n.equals("files/pdf/" + p.pdfId + ".pdf")) return new Raw(200, "application/pdf", pdf(p.title, e.name, p.pages));
        }
        if (n.startsWith("files/") && s.files.containsKey(n.substring(6)))
            return new Raw(200, "image/jpeg", s.files.get(n.substring(6)));
        String action = r.g("action").isEmpty() ? r.g("req") : r.g("action");
        User u = auth(r), w = who(r);
        Event e = s.event(r.i("eid"));
        switch (n) {
            case "get_pin.php":
                return m("data", m("ask_pin", askPin()));
            case "check.php":
                if (r.i("uid") == 0) return m("error", 0, "single_eid", singleEid());
                if (u == null) return err(-2);
                return codeOk(u, r) ? profile(u, r.g("token"), r) : err(-5);
            case "login.php": {
                for (String net : new String[]{"facebook", "twitter", "linkedin"}) {
                    String id = r.g("id_" + net);
                    if (id.isEmpty()) continue;
                    u = s.bySocial(net, id);
                    if (u == null) return err(-1);
                    u.link(net, id, r.g("token_" + net));
                    if (!r.g("fburl").isEmpty()) u.fburl = r.g("fburl");
                }
                if (u == null) {
                    u = s.byMail(r.g("mail"));
                    if (u == null) return err(-1);
                    if (!r.g("pass").equals(u.pass)) return err(-2);
                }
                return codeOk(u, r) ? profile(u, s.issue(u), r) : err(-5);
            }
            case "register.php": {
                String mail = r.g("mail").trim(), name = r.p.containsKey("name") ? r.g("name") : r.g("first");
                String surname = r.p.containsKey("surname") ? r.g("surname") : r.g("last");
                if (name.trim().isEmpty() || surname.trim().isEmpty() || !mail.matches(MAIL) || r.p.containsKey("privacy") && !r.on("privacy"))
                    return err(-3);
                if (s.byMail(mail) != null) return err(-1);
                boolean code = r.g("code").equalsIgnoreCase(s.appCodeHash);
                if (askPin() == 1 && !r.g("code").isEmpty() && !code) return err(-5);
                User nu = new User();
                nu.uid = 1;
                for (User o : s.users) nu.uid = Math.max(nu.uid, o.uid + 1);
                nu.mail = mail;
                nu.pass = r.g("pwd");
                nu.name = name.trim();
                nu.surname = surname.trim();
                nu.company = r.g("company");
                nu.role = r.p.containsKey("role") ? r.g("role") : r.g("title");
                nu.pic = r.p.containsKey("pic") ? r.g("pic") : "avatar" + nu.uid;
                nu.geoFlag = r.on("geo") ? 1 : 0;
                nu.profileFlag = r.on("profile") ? 1 : 0;
                nu.marketingFlag = r.on("marketing") ? 1 : 0;
                nu.thirdMarketingFlag = r.on("thirdMarketing") ? 1 : 0;
                nu.codeOk = askPin() == 0 || code;
                for (String net : new String[]{"facebook", "twitter", "linkedin"})
                    if (!r.g("id_" + net).isEmpty()) nu.link(net, r.g("id_" + net), r.g("token_" + net));
                s.users.add(nu);
                return profile(nu, s.issue(nu), r);
            }
            case "recupera_password.php": {
                User o = s.byMail(r.g("mail"));
                if (o == null) return m("status", -2);
                if (System.currentTimeMillis() - o.resetAt < 60000) return m("status", -1);
                o.resetAt = System.currentTimeMillis();
                return m("status", 0);
            }
            case "socialjoin.php": {
                if (w == null) return err(-2);
                for (String net : new String[]{"facebook", "twitter", "linkedin"}) {
                    String id = r.g("id_" + net);
                    if (id.isEmpty()) continue;
                    User o = s.bySocial(net, id);
                    if (o != null && o != w) return err(-1);
                    w.link(net, id, r.g("token_" + net));
                    if (!r.g("lkurl").isEmpty()) w.lkurl = r.g("lkurl");
                    return err(0);
                }
                return err(-3);
            }
            case "update_linkedin.php":
                if (u == null) return err(-2);
                u.lkauth = r.g("token_lk");
                return err(0);
            case "push_channels.php":
                if (u == null) return m("error", -1, "message", "sessione non valida");
                if (!r.g("channels").isEmpty()) u.channels = r.g("channels");
                return err(0);
            case "push.php": {
                if (u == null) return err(-2);
                int badge = 0, push = 0;
                for (Msg m : s.messages) if (visible(u, m) && unread(u, m)) badge++;
                for (Store.Notif x : s.notifications) if (x.uid == u.uid && x.read == 0) push++;
                return m("badge", badge, "push_badge", push);
            }
            case "read_push.php":
                if (u == null) return err(-2);
                for (Store.Notif x : s.notifications) if (x.uid == u.uid && x.id == r.i("push_id")) {
                    x.read = 1;
                    return err(0);
                }
                return err(-1);
            case "get_notifications.php": {
                if (u == null) return err(-2);
                List<Store.Notif> mine = new ArrayList<>();
                for (Store.Notif x : s.notifications) if (x.uid == u.uid) mine.add(x);
                mine.sort((a, b) -> Long.compare(b.time, a.time));
                List<Object> l = new ArrayList<>();
                int limit = r.p.containsKey("limit") ? r.i("limit") : 10;
                for (int i = Math.max(0, r.i("offset")); i < mine.size() && l.size() < limit; i++) {
                    Store.Notif x = mine.get(i);
                    l.add(m("id", x.id, "eid", x.eid, "timestamp", date(x.time, "yyyy-MM-dd HH:mm:ss"), "push_type", x.push_type,
                            "message", x.message, "read", x.read));
                }
                return l;
            }
            case "searchEventsV3.php":
            case "get_history.php": {
                if (r.i("uid") != 0 && u == null) return err(-2);
                List<Event> l = new ArrayList<>();
                if (n.startsWith("get_history")) {
                    if (u != null) for (int id : u.history) if (s.event(id) != null) l.add(s.event(id));
                } else {
                    l.addAll(s.events);
                    l.sort((a, b) -> Long.compare(a.start, b.start));
                }
                List<Object> out = new ArrayList<>();
                for (Event x : l)
                    if (match(x, r) && (!r.on("fav") || u != null && u.agenda.contains(x.id))) out.add(eventJson(x, u, r));
                Map<String, Object> res = m("events", out);
                if (r.on("first") && s.force != null)
                    for (Map.Entry<String, Double> f : s.force.entrySet()) res.put(f.getKey(), "" + f.getValue());
                return res;
            }
            case "eventDetailV2.php":
                if (e == null) return err(-1);
                if (w != null) {
                    w.history.remove(Integer.valueOf(e.id));
                    w.history.add(0, e.id);
                }
                return eventJson(e, w, r);
            case "agenda.php":
                if (u == null) return err(-2);
                if (e == null) return err(-1);
                if (action.equals("remove")) u.agenda.remove(e.id);
                else u.agenda.add(e.id);
                return err(0);
            case "checkin.php": {
                if (u == null) return err(-2);
                if (e == null) return err(-1);
                long now = System.currentTimeMillis();
                if (now < e.start - 3600000 || now > e.end + 3600000) return err(-3);
                u.checked.add(e.id);
                return err(0);
            }
            case "get_partecipants.php": {
                if (e == null) return err(-1);
                List<Object> l = new ArrayList<>();
                for (User p : s.participants(e)) l.add(userJson(p, w, e, r));
                return m("error", 0, "partecipants", l);
            }
            case "get_user.php": {
                User p = s.user(r.i("pid"));
                if (p == null) return err(-1);
                Map<String, Object> j = userJson(p, w, e, r);
                j.put("is_chat", w != null && w != p);
                return j;
            }
            case "contacts.php": {
                if (u == null) return err(-2);
                User c = s.user(r.i("cid"));
                if (r.g("method").equals("list")) {
                    List<Object> l = new ArrayList<>();
                    for (int id : u.contacts) if (s.user(id) != null) l.add(userJson(s.user(id), u, null, r));
                    return m("error", 0, "contacts", l);
                }
                if (c == null || c == u) return err(-1);
                if (r.g("method").equals("add")) u.contacts.add(c.uid);
                else u.contacts.remove(c.uid);
                return err(0);
            }
            case "visitors.php": {
                if (u == null) return err(-2);
                List<Object> l = new ArrayList<>();
                for (int i = s.visits.size() - 1; i >= 0; i--) {
                    Store.Visit v = s.visits.get(i);
                    if (v.to != u.uid || s.user(v.from) == null) continue;
                    Map<String, Object> j = userJson(s.user(v.from), u, null, r);
                    j.putAll(m("type", v.type, "date", date(v.time, "dd/MM/yyyy HH:mm"), "timestamp", "" + v.time / 1000));
                    l.add(j);
                }
                return m("error", 0, "visitors", l);
            }
            case "analyticsV2.php": {
                User c = s.user(r.i("cid"));
                List<String> actions = Arrays.asList("visit_fb", "visit_lk", "msg_send", "visit_tw");
                if (u == null) return err(-2);
                if (c == null || c == u || !actions.contains(r.g("action"))) return err(-1);
                Store.Visit v = new Store.Visit();
                v.from = u.uid;
                v.to = c.uid;
                v.type = actions.indexOf(r.g("action"));
                v.time = System.currentTimeMillis();
                s.visits.add(v);
                s.notify(c.uid, 0, 5, u.name + " " + u.surname + (v.type == 2 ? " ti ha scritto" : " ha visitato il tuo profilo"));
                return err(0);
            }
            case "messages.php":
                return u == null ? err(-2) : messages(u, r);
            case "gallery.php": {
                if (w == null) return m("status", -2);
                Photo p = s.photo(r.g("photo_id"));
                switch (action) {
                    case "get":
                        return e == null ? m("status", -1) : m("status", 0, "gallery", gallery(e, w, true, r));
                    case "get_favourite":
                        return m("status", 0, "gallery", gallery(null, w, true, r));
                    case "set_favourite":
                        if (p == null) return m("status", -1);
                        if (r.on("favourite")) w.favPhotos.add(p.photo_id);
                        else w.favPhotos.remove(p.photo_id);
                        return m("status", 0);
                    case "set_like":
                        if (p == null) return m("status", -1);
                        if (r.p.containsKey("like") ? r.on("like") : !p.likes.contains(w.uid)) p.likes.add(w.uid);
                        else p.likes.remove(w.uid);
                        return m("status", 0, "likes", p.likes.size(), "like", p.likes.contains(w.uid));
                    default:
                        return m("status", -1);
                }
            }
            case "upload_photo_gallery.php": {
                if (u == null) return m("status", -2);
                if (e == null || !e.allow_upload_photo || r.file == null || r.file.length == 0) return m("status", -1);
                Photo p = new Photo();
                p.photo_id = "" + s.next();
                p.eid = e.id;
                p.uid = u.uid;
                p.img = store(r.file, ".jpg");
                p.approved = !e.allowModerationPhoto;
                p.time = System.currentTimeMillis();
                s.photos.add(p);
                return m("status", 0, "photo_id", p.photo_id);
            }
            case "organizer.php":
                return organizer(u, e, action, r);
            case "get_pdf.php": {
                if (u == null) return m("errors", m("status", -2));
                if (e == null) return m("data", m("status", -1));
                if (action.equals("presale")) {
                    boolean known = false;
                    for (Store.Pdf p : e.pdfs) known |= p.pdfId == r.i("pdf_id");
                    if (!known || !r.g("mail").trim().matches(MAIL) || r.g("name").trim().isEmpty()) return m("data", m("status", -1));
                    Map<String, String> req = new HashMap<>(r.p);
                    s.presales.add(req);
                    return m("data", m("status", 0));
                }
                List<Object> l = new ArrayList<>();
                for (Store.Pdf p : e.pdfs) l.add(pdfJson(p, r));
                return m("data", m("status", 0, "pdf", l));
            }
            case "newsletter_status.php": {
                if (u == null) return err(-2);
                if (e == null) return err(-1);
                String key = e.screenNameOrganizer != null ? e.screenNameOrganizer.toLowerCase() : "" + e.organizerUid;
                Set<String> subs = s.newsletter.computeIfAbsent(key, k -> new HashSet<>());
                String mail = r.g("email").trim().toLowerCase();
                if (action.equals("post")) {
                    if (!mail.matches(MAIL)) return err(-1);
                    subs.add(mail);
                    return err(0);
                }
                return m("error", 0, "visibility", subs.contains(mail) || s.twitter.follows(u.twid, e.screenNameOrganizer));
            }
            case "poll.php": {
                if (u == null) return err(-2);
                if (e == null) return err(-1);
                if (action.equals("push")) {
                    Question q = null;
                    for (Question x : e.questions) if (x.question_id == r.i("question_id") && x.disabled == 0) q = x;
                    if (q == null) return err(-1);
                    if (!q.voters.add(u.uid)) return err(-3);
                    Set<String> ids = list(r.g("answer_id"));
                    for (Store.Answer a : q.answers) if (ids.contains("" + a.answer_id)) a.counter++;
                    String text = r.g("description");
                    if (!text.trim().isEmpty()) q.texts.add(text);
                    return err(0);
                }
                return m("data", m("poll", m("questions", questions(e, false), "is_result_available", resultsShown(e) ? 1 : 0)));
            }
            case "share.php": {
                if (u == null) return m("status", -2);
                String lk = r.g("lkauth");
                if (u.lkid == null || lk.isEmpty() || lk.equals("null")) return m("status", 401);
                Map<String, String> req = new HashMap<>(r.p);
                s.shares.add(req);
                return m("status", 0);
            }
            default:
                return json(404, err(-404));
        }
    }

    private boolean resultsShown(Event e) {
        for (Question q : e.questions) if (q.disabled == 0 && q.hide == 0) return true;
        return false;
    }

    private Object organizer(User u, Event e, String action, Req r) {
        boolean dataShape = !action.endsWith("gallery");
        Object denied = dataShape ? m("data", m("status", -2)) : m("status", -2);
        if (u == null || e == null || u.uid != e.organizerUid) return denied;
        switch (action) {
            case "get_gallery":
                return m("status", 0, "gallery", gallery(e, u, false, r));
            case "approve_gallery": {
                Photo p = s.photo(r.g("photo_id"));
                if (p == null || p.eid != e.id) return m("status", -1);
                if (r.on("acceptance")) p.approved = true;
                else s.photos.remove(p);
                return m("status", 0);
            }
            case "get_pdf": {
                List<Object> l = new ArrayList<>();
                for (Store.Pdf p : e.pdfs) l.add(pdfJson(p, r));
                return m("data", m("status", 0, "pdf", l));
            }
            case "put_pdf":
                for (Store.Pdf p : e.pdfs)
                    if (p.pdfId == r.i("pdf_id")) {
                        boolean on = r.i("status") == 1;
                        if (r.i("type") == 1) p.presale = on;
                        else if (r.i("type") == 2) p.downloadPdf = on;
                        else if (r.i("type") == 3) {
                            if (on && !p.enable) notifyParticipants(e, 10, "Nuove slide disponibili: " + p.title);
                            p.enable = on;
                        } else return m("data", m("status", -1));
                        return m("data", m("status", 0));
                    }
                return m("data", m("status", -1));
            case "put_poll":
                for (Question q : e.questions)
                    if (q.question_id == r.i("question_id")) {
                        int v = r.i("status") == 0 ? 0 : 1;
                        if (r.i("type") == 1) q.hide = v;
                        else if (r.i("type") == 2) {
                            if (v == 0 && q.disabled != 0) notifyParticipants(e, 11, "Nuovo sondaggio: " + q.description);
                            q.disabled = v;
                        } else return m("data", m("status", -1));
                        return m("data", m("status", 0));
                    }
                return m("data", m("status", -1));
            case "get_poll":
                return m("data", m("status", 0, "questions", questions(e, true)));
            default:
                return m("data", m("status", -1));
        }
    }

    // ---------------------------------------------------------------- generated files

    private final Map<String, byte[]> images = new HashMap<>();

    /** A picture for a seed key: a colour taken from the key, with a lighter disc. */
    private byte[] image(String key) throws IOException {
        byte[] done = images.get(key);
        if (done != null) return done;
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (key.replace("_normal", "").hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.8f));
        g.fillRect(0, 0, 240, 240);
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
        g.fillOval(60, 60, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put(key, out.toByteArray());
        return out.toByteArray();
    }

    /** Stand-in for the chart service's QR code: chs=WxH, cht=qr, chl=the text (UTF-8); answers a PNG of that size. */
    private static Raw chart(Req r) throws IOException {
        // Only cht, chs and chl are read. The chart service's chld (error correction level and
        // margin) and choe (output encoding) are not read, so every code uses the QR writer's
        // default error correction and margin and is always encoded as UTF-8.
        String[] size = r.g("chs").split("x");
        try {
            if (!r.g("cht").equals("qr") || size.length != 2) throw new WriterException("only cht=qr with chs=WxH");
            BitMatrix m = new QRCodeWriter().encode(r.g("chl"), BarcodeFormat.QR_CODE, Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Raw(200, "image/png", out.toByteArray());
        } catch (WriterException | IllegalArgumentException e) {
            return new Raw(400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A valid PDF of the given pages, each with the title and its page number. */
    static byte[] pdf(String title, String event, int pages) {
        String t = (title == null ? "Slide" : title).replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1");
        String ev = (event == null ? "" : event).replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1");
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String c = "BT /F1 28 Tf 60 740 Td (" + t + ") Tj ET\nBT /F1 16 Tf 60 700 Td (" + ev + ") Tj ET\n"
                    + "BT /F1 14 Tf 60 80 Td (Page " + (i + 1) + " of " + pages + ") Tj ET\n";
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "endstream");
        }
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
