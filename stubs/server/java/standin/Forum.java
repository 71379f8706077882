// Stand-in for the app's forum server (part of StandInServer): users and their logins (/login, /fblogin), the forum
// kept in memory from the posts of data/server.json (/blog pages, /br ratings, /bp posts with their uploaded
// attachments, served again under /att/), and the feedback hosts' SaveFeedback.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Forum {
    static final String ATT = "http://app.example/att/";
    /** Rating kinds in the order of the post's Num…/Det… keys, and the /br Type of each (Namaste has none). */
    static final String[] KINDS = {"Thanks", "Great", "Useful", "Namaste", "Agree", "HappyJourney"};
    static final int[] KIND_TYPE = {1, 2, 3, 4, 6, 8};
    static final int PAGE = 3;

    static class User {
        int id;
        String name, email, pwd, fb, color, iric;
    }

    static class Post {
        int blog, reply, group, user, to = -1;
        long at;
        String text, news = "", history = "", video = "", train = "", station = "";
        List<String> att = new ArrayList<String>();
        List<long[]> ratings = new ArrayList<long[]>();
        List<Integer> pvt = new ArrayList<Integer>();
        JSONObject tripLog;
        int tripTrain, tripFrom, tripTo;
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, List<Post>> threads = new LinkedHashMap<Integer, List<Post>>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final Map<Integer, Set<String>> delivered = new HashMap<Integer, Set<String>>();
    final Map<String, byte[][]> chunks = new HashMap<String, byte[][]>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> feedback = new ArrayList<String>();
    final Rail rail;

    Forum(JSONObject data, Rail rail) throws Exception {
        this.rail = rail;
        JSONArray ua = data.getJSONArray("users");
        for (int i = 0; i < ua.length(); i++) {
            JSONObject o = ua.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.name = o.getString("name");
            u.email = o.getString("email");
            u.pwd = o.getString("pwd");
            u.fb = o.optString("fb");
            u.color = o.getString("color");
            u.iric = Long.toHexString((u.email + u.id).hashCode() * 0x9E3779B97F4A7C15L);
            users.put(u.id, u);
        }
        files.put("data/rake.png", Media.picture(160, 96));
        files.put("data/rake_thumbnail.png", Media.picture(80, 48));
        files.put("data/horn.mp4", Media.mp4(16));
        JSONArray pa = data.getJSONArray("posts");
        for (int i = 0; i < pa.length(); i++) {
            JSONObject th = pa.getJSONObject(i);
            JSONArray ps = th.getJSONArray("posts");
            List<Post> list = new ArrayList<Post>();
            for (int k = 0; k < ps.length(); k++) {
                JSONObject o = ps.getJSONObject(k);
                Post p = new Post();
                p.blog = th.getInt("id");
                p.reply = k;
                p.group = th.getInt("group");
                p.user = o.getInt("user");
                p.to = o.optInt("to", -1);
                p.at = rail.started - o.getLong("ago");
                p.text = html(o.getString("text"));
                p.news = o.optString("news");
                p.history = o.optString("history");
                p.video = o.optString("video");
                if (o.has("train")) p.train = rail.trains.get(o.getInt("train")).number + "/" + rail.trains.get(o.getInt("train")).name;
                if (o.has("station")) p.station = Rail.desc(rail.stations.get(o.getInt("station")));
                JSONArray at = o.optJSONArray("att");
                for (int a = 0; at != null && a < at.length(); a++) {
                    String f = at.getString(a);
                    p.att.add(ATT + "data/" + (f.endsWith(".png") ? f.replace(".png", "_thumbnail.png") : f));
                }
                JSONArray ra = o.optJSONArray("ratings");
                for (int r = 0; ra != null && r < ra.length(); r++)
                    p.ratings.add(new long[]{ra.getJSONArray(r).getInt(0), ra.getJSONArray(r).getInt(1), rail.started - ra.getJSONArray(r).getLong(2)});
                JSONArray pv = th.optJSONArray("pvt");
                for (int r = 0; pv != null && r < pv.length(); r++) p.pvt.add(pv.getInt(r));
                list.add(p);
            }
            threads.put(th.getInt("id"), list);
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br />");
    }

    String userName(int id) {
        User u = users.get(id);
        return u == null ? "" : u.name;
    }

    /** The user of a request: its iric cookie, else its session. */
    synchronized User user(Map<String, String> cookies) {
        for (User u : users.values()) if (u.iric.equals(cookies.get("iric"))) return u;
        Integer id = sessions.get(cookies.get("JSESSIONID"));
        return id == null ? null : users.get(id);
    }

    synchronized String session(User u, Map<String, String> cookies) {
        String sid = cookies.get("JSESSIONID");
        if (sid == null || !Integer.valueOf(u.id).equals(sessions.get(sid))) {
            sid = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
            sessions.put(sid, u.id);
        }
        return sid;
    }

    /** Login reply; cookie[0] gets the Set-Cookie value (session and login cookie in the first header). */
    String loggedIn(User u, Map<String, String> cookies, String[] cookie) throws Exception {
        if (u == null) return new JSONObject().put("Error", 1).put("Message", "Wrong e-mail or password.").toString();
        cookie[0] = "JSESSIONID=" + session(u, cookies) + "; iric=" + u.iric + "; Path=/";
        return new JSONObject().put("Error", 0).put("iric", u.iric).put("userID", u.id).put("User", u.name).toString();
    }

    synchronized String login(Map<String, String> form, Map<String, String> cookies, String[] cookie) throws Exception {
        User found = null;
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(String.valueOf(form.get("e"))) && u.pwd.equals(form.get("p"))) found = u;
        return loggedIn(found, cookies, cookie);
    }

    synchronized String fblogin(String token, Map<String, String> cookies, String[] cookie) throws Exception {
        User found = null;
        for (User u : users.values()) if (!u.fb.isEmpty() && u.fb.equals(token)) found = u;
        if (found == null) return new JSONObject().put("Error", 1).put("Message", "Facebook login was not accepted.").toString();
        return loggedIn(found, cookies, cookie);
    }

    static JSONObject error(int e, String msg) throws Exception {
        return new JSONObject().put("Error", e).put("Message", msg);
    }

    boolean visible(List<Post> th, User u) {
        Post first = th.get(0);
        return first.group != 2 || first.user == u.id || first.pvt.contains(u.id);
    }

    static long latest(List<Post> th) {
        long m = 0;
        for (Post p : th) m = Math.max(m, p.at);
        return m;
    }

    JSONObject record(Post p, User u) throws Exception {
        JSONObject c = new JSONObject();
        c.put("TrainBlog", p.text).put("GridColor", p.group == 3 ? "#FFF3E0" : "");
        List<Post> th = threads.get(p.blog);
        Post to = p.to >= 0 && p.to < th.size() ? th.get(p.to) : null;
        User tu = to == null ? null : users.get(to.user), au = users.get(p.user);
        c.put("ToReplyNum", to == null ? 0 : to.reply).put("ToUserID", tu == null ? 0 : tu.id)
                .put("ToUser", tu == null ? "" : tu.name).put("ToUserColor", tu == null ? "" : tu.color);
        c.put("UserID", au.id).put("thisUserID", u.id).put("User", au.name).put("UserColor", au.color);
        StringBuilder pvt = new StringBuilder();
        for (int id : th.get(0).pvt) pvt.append(pvt.length() > 0 ? ", " : "").append(userName(id));
        c.put("PvtRecipients", pvt.toString()).put("UpdatedOnNum", p.at);
        if (p.tripLog != null) c.put("TripLog", p.tripLog);
        if (p.reply == 0 && th.get(0).tripTrain != 0) c.put("TripID", p.blog);
        if (!p.train.isEmpty()) c.put("Train", p.train);
        if (!p.station.isEmpty()) c.put("Station", p.station);
        if (!p.news.isEmpty()) c.put("NewsTitle", p.news);
        if (!p.history.isEmpty()) c.put("HistoryTitle", p.history);
        if (!p.video.isEmpty()) c.put("VideoLink", p.video);
        c.put("Attachments", new JSONArray(p.att));
        for (int k = 0; k < KINDS.length; k++) {
            JSONArray det = new JSONArray();
            for (long[] r : p.ratings)
                if (r[1] == KIND_TYPE[k])
                    det.put(new JSONObject().put("UserID", r[0]).put("User", userName((int) r[0])).put("UpdatedOnNum", r[2]));
            c.put("Num" + KINDS[k], det.length()).put("Det" + KINDS[k], det);
        }
        Set<String> seen = delivered.get(u.id);
        if (seen == null) delivered.put(u.id, seen = new HashSet<String>());
        boolean read = p.user == u.id || !seen.add(p.blog + ":" + p.reply);
        return new JSONObject().put("TrainBlogID", p.blog).put("ReplyNum", p.reply).put("Read", read ? 1 : 0)
                .put("GroupTypeID", p.group + (p.user == u.id ? 100 : 0)).put("UpdatedOnNumSort", p.at).put("Content", c);
    }

    /**
     * /blog: with page, one page of threads (newest activity first; pub=1: public threads active after p); without,
     * every visible post after p (notifications).
     */
    synchronized String blog(Map<String, String> q, User u, Map<String, String> cookies, String[] cookie) throws Exception {
        if (u == null) return error(2, "Please log in.").toString();
        cookie[0] = "JSESSIONID=" + session(u, cookies) + "; iric=" + u.iric + "; Path=/";
        long p = parse(q.get("p"));
        JSONArray blogs = new JSONArray();
        List<List<Post>> list = new ArrayList<List<Post>>();
        for (List<Post> th : threads.values())
            if (visible(th, u) && (!"1".equals(q.get("pub")) || (th.get(0).group == 1 && latest(th) > p))) list.add(th);
        java.util.Collections.sort(list, (x, y) -> Long.compare(latest(y), latest(x)));
        if (q.containsKey("page")) {
            int page = (int) parse(q.get("page"));
            for (int i = page * PAGE; i < Math.min(list.size(), page * PAGE + PAGE); i++)
                for (Post post : list.get(i)) blogs.put(record(post, u));
        } else {
            for (List<Post> th : list) for (Post post : th) if (post.at > p) blogs.put(record(post, u));
        }
        return new JSONObject().put("Error", 0).put("Blogs", blogs).toString();
    }

    static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    Post find(long blog, long reply) {
        List<Post> th = threads.get((int) blog);
        return th == null || reply < 0 || reply >= th.size() ? null : th.get((int) reply);
    }

    /** /br: a rating of kind Type by the user; the reply is the post's record. */
    synchronized String rate(Map<String, String> q, User u) throws Exception {
        if (u == null) return error(2, "Please log in.").toString();
        Post p = find(parse(q.get("BlogID")), parse(q.get("ReplyNum")));
        int type = (int) parse(q.get("Type"));
        if (p == null || !visible(threads.get(p.blog), u)) return error(1, "No such post.").toString();
        if (type == 4 || java.util.Arrays.binarySearch(KIND_TYPE, type) < 0) return error(1, "Unknown rating.").toString();
        if (p.user == u.id) return error(1, "You cannot rate your own post.").toString();
        boolean done = false;
        for (long[] r : p.ratings) done |= r[0] == u.id && r[1] == type;
        if (!done) p.ratings.add(new long[]{u.id, type, Rail.now()});
        return record(p, u).put("Error", 0).toString();
    }

    /** /bp: a chunk of an attachment (submittype 2) or the post itself (submittype 0). */
    synchronized String post(Map<String, String> f, byte[] file, User u) throws Exception {
        if (u == null) return error(2, "Please log in.").toString();
        String dir = f.get("RawFileDir");
        if ("2".equals(f.get("submittype"))) {
            String[] n = String.valueOf(f.get("RawFileName")).split("\\.");
            if (n.length < 4 || file == null) return error(1, "Bad chunk.").toString();
            int chunk = Integer.parseInt(n[n.length - 3]), total = Integer.parseInt(n[n.length - 2]);
            String name = String.join(".", java.util.Arrays.copyOf(n, n.length - 3)) + "." + n[n.length - 1];
            String key = u.id + "/" + dir + "/" + name;
            byte[][] parts = chunks.get(key);
            if (parts == null || parts.length != total) chunks.put(key, parts = new byte[total][]);
            if (chunk < 0 || chunk >= total) return error(1, "Bad chunk.").toString();
            parts[chunk] = file;
            return new JSONObject().put("Error", 0).put("Chunk", chunk).toString();
        }
        long blog = parse(f.get("TrainBlogID")), reply = parse(f.get("ReplyNum"));
        Post p = new Post();
        p.user = u.id;
        p.text = html(String.valueOf(f.get("TrainBlog")));
        long at = parse(f.get("UpdatedOnNum")), now = Rail.now();
        p.at = at > now - 172800 && at <= now + 60 ? at : now;
        List<Post> th;
        if (blog == 0) {
            blog = 9000;
            for (int id : threads.keySet()) blog = Math.max(blog, id + 1);
            th = new ArrayList<Post>();
            p.group = f.containsKey("PvtUserIDs") ? 2 : "1".equals(f.get("GroupID")) ? 3 : "3".equals(f.get("GroupID")) ? 4 : 1;
            if (f.containsKey("PvtUserIDs"))
                for (String id : f.get("PvtUserIDs").split("\\D+")) if (!id.isEmpty()) p.pvt.add(Integer.parseInt(id));
            if ("1".equals(f.get("TripDiary"))) {
                Rail.Train t = rail.trains.get((int) parse(f.get("TrainIDBlog")));
                Rail.Station a = rail.stations.get((int) parse(f.get("FromStationIDBlog"))),
                        b = rail.stations.get((int) parse(f.get("ToStationIDBlog")));
                if (t == null || a == null || b == null) return error(1, "Unknown train or station.").toString();
                p.tripTrain = t.id;
                p.tripFrom = a.id;
                p.tripTo = b.id;
                p.train = t.number + "/" + t.name;
                p.station = Rail.desc(a) + " to " + Rail.desc(b);
            }
        } else {
            th = threads.get((int) blog);
            if (th == null || find(blog, reply) == null || !visible(th, u)) return error(1, "No such post.").toString();
            p.to = (int) reply;
            p.group = th.get(0).group;
            p.pvt = th.get(0).pvt;
        }
        p.blog = (int) blog;
        p.reply = th.size();
        if (f.containsKey("TripID") && threads.containsKey((int) parse(f.get("TripID")))) {
            Post trip = threads.get((int) parse(f.get("TripID"))).get(0);
            if (trip.tripTrain != 0)
                p.tripLog = rail.tripLog(rail.trains.get(trip.tripTrain), trip.tripFrom, trip.tripTo,
                        Double.parseDouble(f.get("TripLat")), Double.parseDouble(f.get("TripLng")));
        }
        for (String name : String.valueOf(f.get("RawImageFile")).split("\n")) {
            byte[][] parts = chunks.remove(u.id + "/" + dir + "/" + name);
            if (parts == null) continue;
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            for (byte[] b : parts) if (b != null) all.write(b);
            String path = dir + "/" + name;
            files.put(path, all.toByteArray());
            if (name.matches(".*\\.(jpg|png|jpeg)$")) {
                path = path.replaceFirst("\\.(\\w+)$", "_thumbnail.$1");
                files.put(path, all.toByteArray());
            }
            p.att.add(ATT + path);
        }
        th.add(p);
        threads.put(p.blog, th);
        return record(p, u).put("Error", 0).toString();
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    synchronized String feedback(String host, String text) {
        feedback.add(host + ": " + text);
        return "Thank you. Feedback #" + feedback.size() + " saved.";
    }
}
