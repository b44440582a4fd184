// Stand-in for the PinEvent backend's database: the data the endpoints work on, loaded from seed.json.
package backend;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
    static class User {
        int uid, authFlag = 1, geoFlag, profileFlag, marketingFlag, thirdMarketingFlag;
        String mail, pass, name, surname, company = "", role = "", pic, fbid, fbauth, fburl, lkid, lkauth, lkurl, twid, twauth,
                channels = "1111111111111111", pushtoken, udid;
        boolean codeOk = true;
        List<String> skills = new ArrayList<>();
        Set<Integer> agenda = new LinkedHashSet<>(), checked = new LinkedHashSet<>(), contacts = new LinkedHashSet<>();
        List<Integer> history = new ArrayList<>();
        Set<String> favPhotos = new LinkedHashSet<>();
        /** Per conversation ("u" + uid or "e" + eid): the last message id deleted from this user's view. */
        transient Map<String, Integer> cleared = new HashMap<>();
        /** Per event: the last broadcast message id this user has read. */
        transient Map<Integer, Integer> bseen = new HashMap<>();
        transient long resetAt;

        String sid(String net) {
            return net.equals("facebook") ? fbid : net.equals("twitter") ? twid : lkid;
        }

        void link(String net, String id, String token) {
            if (net.equals("facebook")) { fbid = id; fbauth = token; }
            else if (net.equals("twitter")) { twid = id; twauth = token; }
            else { lkid = id; lkauth = token; }
        }
    }

    static class Pdf {
        int pdfId, pages = 3;
        String title, description, relator;
        boolean downloadPdf, presale, enable = true, pdfVisibleAlsoWithoutCheckin, pdfVisibleBeforeStartingEvent;
    }

    static class Answer {
        int answer_id, counter;
        String description;
    }

    static class Question {
        int question_id, type, mandatory = 1, max_answers = 1, hide, disabled;
        String description;
        List<Answer> answers = new ArrayList<>();
        Set<Integer> voters = new LinkedHashSet<>();
        List<String> texts = new ArrayList<>();
    }

    static class Event {
        int id, type, macro_id, paid = -1, organizerUid, geolocated_checkin;
        String name, desc, city = "", place = "", location = "", hashtag, link, img, organizer, screenNameOrganizer, accessCode;
        double latitude, longitude, startH, durH = 2;
        boolean featured, reserved, gallery, allow_upload_photo, allowModerationPhoto, showPdfAfterFollow, qrcodeCheckin,
                checkinOnlyViaQrCodeApp, noEndDate;
        List<Integer> eventCategory = new ArrayList<>(), relators = new ArrayList<>();
        List<Map<String, String>> sponsors = new ArrayList<>();
        List<Pdf> pdfs = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
        transient long start, end;
    }

    static class Photo {
        String photo_id, img;
        int eid, uid;
        double ageH;
        boolean approved = true;
        Set<Integer> likes = new LinkedHashSet<>();
        transient long time;
    }

    static class Notif {
        int id, uid, eid, push_type, read;
        String message;
        double ageH;
        transient long time;
    }

    static class Msg {
        int id, from, to, eid, type;
        String text;
        double ageH;
        boolean read;
        transient long time;
    }

    static class Visit {
        int from, to, type;
        double ageH;
        transient long time;
    }

    int askPin, singleEid;
    /** md5 of the app's access code, as check.php and login.php send it. */
    String appCodeHash;
    Map<String, Double> force;
    List<User> users = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Photo> photos = new ArrayList<>();
    List<Notif> notifications = new ArrayList<>();
    List<Msg> messages = new ArrayList<>();
    List<Visit> visits = new ArrayList<>();
    Twitter twitter = new Twitter();
    transient Map<String, Integer> tokens = new HashMap<>();
    transient Map<String, byte[]> files = new HashMap<>();
    transient Map<String, Set<String>> newsletter = new HashMap<>();
    transient List<Map<String, String>> presales = new ArrayList<>(), shares = new ArrayList<>();
    transient int seq = 1000;

    /** Seed offsets are hours from now: events start startH hours from now and last durH; the rest is ageH hours old. */
    static Store load(String json) {
        Store s = new Gson().fromJson(json, Store.class);
        long now = System.currentTimeMillis() / 60000 * 60000;
        for (Event e : s.events) {
            e.start = now + (long) (e.startH * 3600000);
            e.end = e.start + (long) (e.durH * 3600000);
        }
        for (Photo p : s.photos) p.time = now - (long) (p.ageH * 3600000);
        for (Notif n : s.notifications) n.time = now - (long) (n.ageH * 3600000);
        for (Msg m : s.messages) m.time = now - (long) (m.ageH * 3600000);
        for (Visit v : s.visits) v.time = now - (long) (v.ageH * 3600000);
        s.twitter.init(now);
        return s;
    }

    int next() {
        return ++seq;
    }

    User user(int uid) {
        for (User u : users) if (u.uid == uid) return u;
        return null;
    }

    User byMail(String mail) {
        for (User u : users) if (u.mail != null && u.mail.equalsIgnoreCase(mail.trim())) return u;
        return null;
    }

    User bySocial(String net, String id) {
        for (User u : users) if (id.equals(u.sid(net))) return u;
        return null;
    }

    Event event(int id) {
        for (Event e : events) if (e.id == id) return e;
        return null;
    }

    Photo photo(String id) {
        for (Photo p : photos) if (p.photo_id.equals(id)) return p;
        return null;
    }

    /** Those who have the event in their agenda or checked in. */
    List<User> participants(Event e) {
        List<User> l = new ArrayList<>();
        for (User u : users) if (u.agenda.contains(e.id) || u.checked.contains(e.id)) l.add(u);
        return l;
    }

    boolean checked(User u, Event e) {
        if (u == null) return false;
        for (int id : u.checked) {
            Event c = event(id);
            if (id == e.id || c != null && e.macro_id != 0 && c.macro_id == e.macro_id) return true;
        }
        return false;
    }

    void notify(int uid, int eid, int type, String message) {
        Notif n = new Notif();
        n.id = next();
        n.uid = uid;
        n.eid = eid;
        n.push_type = type;
        n.message = message;
        n.time = System.currentTimeMillis();
        notifications.add(n);
    }

    String issue(User u) {
        String t = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
        tokens.put(t, u.uid);
        return t;
    }
}
