// Stand-in for the Twitter REST API 1.1 calls of com.elnemex.twitter: users, tweets, likes, retweets and follows in memory.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.m;

/**
 * Serves a few Twitter API 1.1 paths from in-memory users, tweets and follows. Unlike Twitter, it
 * takes the caller from the leading digits of the token without checking any OAuth signature. It
 * also creates an account for any caller id it has not seen.
 */
class Twitter {
    static class TUser {
        long id;
        String screen_name, name, pic;
    }

    static class Tweet {
        long id, uid, reply, rt;
        String text, media;
        double ageH;
        Set<Long> likes = new LinkedHashSet<>();
        transient long time;
    }

    List<TUser> users = new ArrayList<>();
    List<Tweet> tweets = new ArrayList<>();
    /** "follower>followed" user ids. */
    Set<String> follows = new LinkedHashSet<>();
    private transient long seq;

    void init(long now) {
        for (Tweet t : tweets) {
            t.time = now - (long) (t.ageH * 3600000);
            seq = Math.max(seq, t.id);
        }
    }

    TUser user(long id) {
        for (TUser u : users) if (u.id == id) return u;
        return null;
    }

    TUser byName(String sn) {
        for (TUser u : users) if (u.screen_name.equalsIgnoreCase(sn == null ? "" : sn.replace("@", ""))) return u;
        return null;
    }

    private Tweet tweet(long id) {
        for (Tweet t : tweets) if (t.id == id) return t;
        return null;
    }

    private Tweet retweetOf(long me, long id) {
        for (Tweet t : tweets) if (t.uid == me && t.rt == id) return t;
        return null;
    }

    boolean following(long a, long b) {
        return follows.contains(a + ">" + b);
    }

    /** Whether the account with id twid follows screen name sn. */
    boolean follows(String twid, String sn) {
        TUser t = byName(sn);
        try {
            return t != null && twid != null && following(Long.parseLong(twid), t.id);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The caller is the user whose id starts the OAuth token ("id-secret", as Twitter's tokens are). */
    private Long caller(String authz) {
        if (authz == null) return null;
        Matcher m = Pattern.compile("oauth_token=\"?(\\d+)-|Bearer (\\d+)-").matcher(authz);
        return m.find() ? Long.valueOf(m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static BackendServer.Raw error(int http, int code, String message) {
        return BackendServer.json(http, m("errors", new Object[]{m("code", code, "message", message)}));
    }

    Object handle(String path, BackendServer.Req r) {
        Long me = caller(r.authz);
        if (me == null) return error(401, 89, "Invalid or expired token.");
        if (user(me) == null) {
            TUser u = new TUser();
            u.id = me;
            u.screen_name = "user" + me;
            u.name = "Twitter User";
            users.add(u);
        }
        Matcher pm = Pattern.compile("statuses/(show|retweet|destroy)/(\\d+)\\.json").matcher(path);
        if (pm.matches()) {
            Tweet t = tweet(Long.parseLong(pm.group(2)));
            if (t == null) return error(404, 144, "No status found with that ID.");
            if (pm.group(1).equals("retweet")) {
                Tweet rt = retweetOf(me, t.id);
                // Retweeting the same tweet twice returns the earlier retweet here, where Twitter
                // answers with an error.
                if (rt == null) {
                    rt = add(me, "RT @" + user(t.uid).screen_name + ": " + t.text, 0);
                    rt.rt = t.id;
                }
                return json(rt, me, r);
            }
            if (pm.group(1).equals("destroy")) {
                Tweet rt = retweetOf(me, t.id);
                if (t.uid == me) tweets.remove(t);
                else if (rt != null) tweets.remove(rt);
                else return error(403, 183, "You may not delete another user's status.");
            }
            return json(t, me, r);
        }
        switch (path) {
            case "search/tweets.json": {
                String q = r.g("q").trim().toLowerCase(), tag = q.startsWith("#") ? q : "#" + q;
                long max = r.l("max_id");
                int count = r.i("count") > 0 ? r.i("count") : 15;
                List<Object> out = new ArrayList<>();
                for (int i = tweets.size() - 1; i >= 0 && out.size() < count; i--) {
                    Tweet t = tweets.get(i);
                    String text = t.text.toLowerCase();
                    // Only text substrings are matched, and retweets never match, whereas
                    // Twitter's search returns retweets unless they are filtered out.
                    if (t.rt == 0 && (max == 0 || t.id <= max) && (text.contains(tag) || !q.isEmpty() && text.contains(q)))
                        out.add(json(t, me, r));
                }
                return m("statuses", out, "search_metadata", m("count", count, "query", r.g("q")));
            }
            case "statuses/update.json": {
                if (r.g("status").trim().isEmpty()) return error(403, 170, "Missing required parameter: status.");
                Tweet parent = tweet(r.l("in_reply_to_status_id"));
                return json(add(me, r.g("status"), parent == null ? 0 : parent.id), me, r);
            }
            case "favorites/create.json":
            case "favorites/destroy.json": {
                Tweet t = tweet(r.l("id"));
                if (t == null) return error(404, 144, "No status found with that ID.");
                // Liking or unliking twice changes nothing and still succeeds here, where Twitter
                // reports an error for a repeated like.
                if (path.contains("create")) t.likes.add(me);
                else t.likes.remove(me);
                return json(t, me, r);
            }
            case "friendships/create.json":
            case "users/show.json": {
                TUser u = r.l("user_id") != 0 ? user(r.l("user_id")) : r.l("id") != 0 ? user(r.l("id")) : byName(r.g("screen_name"));
                if (u == null) return error(404, 50, "User not found.");
                // A request to follow oneself is silently skipped and answered with the user,
                // where Twitter answers with an error.
                if (path.startsWith("friendships") && u.id != me) follows.add(me + ">" + u.id);
                return json(u, me, r);
            }
            case "friendships/show.json": {
                TUser u = r.l("target_id") != 0 ? user(r.l("target_id")) : byName(r.g("target_screen_name"));
                if (u == null) return error(404, 50, "User not found.");
                TUser s = user(me);
                return m("relationship", m(
                        "source", m("id", s.id, "id_str", "" + s.id, "screen_name", s.screen_name, "following", following(s.id, u.id), "followed_by", following(u.id, s.id)),
                        "target", m("id", u.id, "id_str", "" + u.id, "screen_name", u.screen_name, "following", following(u.id, s.id), "followed_by", following(s.id, u.id))));
            }
            default:
                return error(404, 34, "Sorry, that page does not exist.");
        }
    }

    private Tweet add(long uid, String text, long reply) {
        Tweet t = new Tweet();
        t.id = ++seq;
        t.uid = uid;
        t.text = text;
        t.reply = reply;
        t.time = System.currentTimeMillis();
        tweets.add(t);
        return t;
    }

    private Map<String, Object> json(TUser u, long me, BackendServer.Req r) {
        int followers = 0, friends = 0;
        for (String f : follows) {
            if (f.endsWith(">" + u.id)) followers++;
            if (f.startsWith(u.id + ">")) friends++;
        }
        return m("id", u.id, "id_str", "" + u.id, "name", u.name, "screen_name", u.screen_name,
                "profile_image_url", r.img(u.pic == null ? u.screen_name : u.pic).replace(".png", "_normal.png"),
                "following", following(me, u.id), "followers_count", followers, "friends_count", friends);
    }

    private Map<String, Object> json(Tweet t, long me, BackendServer.Req r) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Tweet orig = t.rt != 0 ? tweet(t.rt) : null;
        int retweets = 0;
        for (Tweet o : tweets) if (o.rt == t.id) retweets++;
        Map<String, Object> j = m("id", t.id, "id_str", "" + t.id, "text", t.text, "created_at", f.format(t.time),
                "favorite_count", t.likes.size(), "retweet_count", retweets, "favorited", t.likes.contains(me),
                "retweeted", retweetOf(me, t.id) != null, "in_reply_to_status_id_str", t.reply == 0 ? null : "" + t.reply,
                "user", json(user(t.uid), me, r));
        if (t.media != null)
            j.put("extended_entities", m("media", new Object[]{m("type", "photo", "media_url_https", r.img(t.media))}));
        if (orig != null) j.put("retweeted_status", json(orig, me, r));
        return j;
    }
}
