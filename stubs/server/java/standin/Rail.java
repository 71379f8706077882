// Stand-in for the app's train servers (part of StandInServer): stations and trains from sg70.sql, routes from
// data/server.json, and every train answer computed from them and the clock: train search, train calendar header,
// train details and timetable, seat availability, running status (enquiry host and /reftrn) and PNR status.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Rail {
    static final ZoneOffset IST = ZoneOffset.ofHoursMinutes(5, 30);
    static final String[] CLS = {"II", "2S", "SL", "CC", "EC", "3A", "FC", "2A", "1A", "3E"};
    static final int[] BERTHS = {90, 108, 72, 78, 56, 64, 26, 46, 24, 80};
    static final String[] COACH = {"D", "D", "S", "C", "E", "B", "F", "A", "H", "M"};
    static final double[] RATE = {0.25, 0.3, 0.55, 1.3, 2.7, 1.45, 2.1, 2.15, 3.6, 1.35};
    static final int[] RES = {0, 15, 20, 40, 60, 40, 50, 50, 60, 40};
    static final double[] CLS_LOAD = {0, 0.1, 0.1, 0, -0.2, 0.05, -0.1, -0.05, -0.15, 0.05};
    static final String[] QUOTAS = {"GN", "TQ", "PT", "LD", "DF", "FT", "SS", "HO", "HP", "PH", "DP", "YU"};
    static final String[] TYPES = {"???", "EMU - Chennai", "Rajdhani", "Shatabdi", "Jan Shatabdi", "Garib Rath",
            "Mail/Express", "AC Express", "AC SuperFast", "Special", "", "Passenger", "MEMU", "DEMU", "Hyderabad MMTS",
            "EMU - Delhi", "Hyderabad Suburban", "Hill Train", "Sampark Kranti", "Mail", "EMU - Kolkata", "Duronto",
            "Yuva", "EMU - Mumbai", "SuperFast", "Double Decker", "Suvidha", "Humsafar", "Tejas", "Uday", "Antyodaya",
            "EMU - Pune"};
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter DMYHM = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH);

    static class Station {
        int id;
        String code, name, state, zone;
        double lat, lng;
    }

    static class Stop {
        Station st;
        int idx, arr = -1, dep = -1, km; // arr, dep: minutes from 00:00 of the start day at the origin
        String pf;
        boolean halt;

        int time() {
            return arr >= 0 ? arr : dep;
        }

        int leave() {
            return dep >= 0 ? dep : arr;
        }
    }

    static class Train {
        int id, type, days, ret, pantry, delay;
        Integer runFrom, runTo;
        String number, name, loco, reversals, inaug, ratings, news;
        int[] coaches = new int[10];
        String classes = "";
        List<Stop> route = new ArrayList<Stop>();

        Stop halt(int stationId) {
            for (Stop s : route) if (s.halt && s.st.id == stationId) return s;
            return null;
        }

        Stop halt(String code) {
            for (Stop s : route) if (s.halt && s.st.code.equalsIgnoreCase(code)) return s;
            return null;
        }

        Stop last() {
            return route.get(route.size() - 1);
        }

        boolean runs(LocalDate start) {
            LocalDate today = today();
            if (runFrom != null && start.isBefore(today.plusDays(runFrom))) return false;
            if (runTo != null && start.isAfter(today.plusDays(runTo))) return false;
            return (days & mask(start)) != 0;
        }
    }

    static class Pnr {
        String number, cls;
        int type, day, blog, fromId, toId;
        long bookedAt;
        Train train;
        String[] pax;
        JSONArray preds;
    }

    final Map<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
    final Map<Integer, Train> trains = new LinkedHashMap<Integer, Train>();
    final Map<String, Pnr> pnrs = new HashMap<String, Pnr>();
    // static: a session outlives a restart of the stand-in, as the enquiry host's do
    static final Map<String, Long> ntesSessions = new HashMap<String, Long>();
    final JSONObject data;
    final long started = now();

    Rail(File root, JSONObject data) throws Exception {
        this.data = data;
        Pattern ins = Pattern.compile("^INSERT INTO (SGStations|SGTrains) VALUES \\((.*)\\);$");
        for (String line : Files.readAllLines(new File(root, "src/main/db/sg70.sql").toPath(), StandardCharsets.UTF_8)) {
            Matcher m = ins.matcher(line.trim());
            if (!m.find()) continue;
            List<String> v = sqlValues(m.group(2));
            if (m.group(1).equals("SGStations")) {
                Station s = new Station();
                s.id = Integer.parseInt(v.get(0));
                s.code = v.get(1);
                s.name = v.get(2);
                s.state = v.get(3);
                s.zone = v.get(4);
                stations.put(s.id, s);
            } else {
                Train t = new Train();
                t.id = Integer.parseInt(v.get(0));
                t.number = v.get(1);
                t.name = v.get(2);
                trains.put(t.id, t);
            }
        }
        JSONObject coords = data.getJSONObject("coords");
        for (Station s : stations.values()) {
            JSONArray c = coords.getJSONArray(String.valueOf(s.id));
            s.lat = c.getDouble(0);
            s.lng = c.getDouble(1);
        }
        JSONArray ta = data.getJSONArray("trains");
        for (int i = 0; i < ta.length(); i++) {
            JSONObject o = ta.getJSONObject(i);
            Train t = trains.get(o.getInt("id"));
            t.type = o.getInt("type");
            t.days = o.getInt("days");
            t.ret = o.optInt("return");
            t.pantry = o.getInt("pantry");
            t.delay = o.getInt("delay");
            t.loco = o.getString("loco");
            t.reversals = o.optString("reversals");
            t.inaug = o.optString("inaug");
            t.ratings = o.optString("ratings");
            t.news = o.optString("news");
            if (o.has("runFrom")) t.runFrom = o.getInt("runFrom");
            if (o.has("runTo")) t.runTo = o.getInt("runTo");
            JSONObject co = o.getJSONObject("coaches");
            for (int c = 1; c < 10; c++) {
                t.coaches[c] = co.optInt(String.valueOf(c));
                if (t.coaches[c] > 0) t.classes += c;
            }
            JSONArray r = o.getJSONArray("route");
            int prev = -1;
            for (int k = 0; k < r.length(); k++) {
                JSONArray e = r.getJSONArray(k);
                Stop s = new Stop();
                s.idx = k;
                s.st = stations.get(e.getInt(0));
                s.pf = e.getString(3);
                s.km = e.getInt(4);
                s.halt = k == 0 || k == r.length() - 1 || !e.getString(1).isEmpty();
                s.arr = e.getString(1).isEmpty() ? -1 : (prev = after(prev, e.getString(1)));
                s.dep = e.getString(2).isEmpty() ? -1 : (prev = after(prev, e.getString(2)));
                if (!s.halt) s.arr = s.dep;
                t.route.add(s);
            }
        }
        JSONArray pa = data.getJSONArray("pnrs");
        for (int i = 0; i < pa.length(); i++) {
            JSONObject o = pa.getJSONObject(i);
            Pnr p = new Pnr();
            p.number = o.getString("pnr");
            p.type = o.getInt("type");
            p.train = trains.get(o.getInt("train"));
            p.fromId = o.getInt("from");
            p.toId = o.getInt("to");
            p.cls = o.getString("cls");
            p.day = o.getInt("day");
            p.bookedAt = started - o.getLong("booked");
            p.blog = o.optInt("blog");
            JSONArray px = o.getJSONArray("pax");
            p.pax = new String[px.length()];
            for (int k = 0; k < px.length(); k++) p.pax[k] = px.getString(k);
            p.preds = o.optJSONArray("preds");
            pnrs.put(p.number, p);
        }
    }

    /** The values of one INSERT line: numbers and '…' strings ('' inside a string is a quote). */
    static List<String> sqlValues(String s) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; i < s.length(); i++) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') b.append('\'');
                        else break;
                        i++;
                    } else b.append(s.charAt(i));
                }
                out.add(b.toString());
                i++;
            } else if (c == ',' || c == ' ') {
                i++;
            } else {
                int j = i;
                while (j < s.length() && s.charAt(j) != ',') j++;
                out.add(s.substring(i, j).trim());
                i = j;
            }
        }
        return out;
    }

    /** Minutes of HH:MM on the first day that is not before prev. */
    static int after(int prev, String hhmm) {
        int t = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
        while (t < prev) t += 1440;
        return t;
    }

    // ---- dates and text

    static LocalDate today() {
        return LocalDate.now(IST);
    }

    static int nowMins() {
        LocalDateTime n = LocalDateTime.now(IST);
        return n.getHour() * 60 + n.getMinute();
    }

    /** Epoch seconds (not System.currentTimeMillis(), which Robolectric replaces by its own clock in its sandbox). */
    static long now() {
        return java.time.Instant.now().getEpochSecond();
    }

    static int dateNum(LocalDate d) {
        return (int) (d.toEpochDay() * 864);
    }

    /** Weekday bit: Sun 1, Mon 2 … Sat 64. */
    static int mask(LocalDate d) {
        return 1 << (d.getDayOfWeek().getValue() % 7);
    }

    /** Running days moved k days later. */
    static int shift(int days, int k) {
        k = ((k % 7) + 7) % 7;
        return ((days << k) | (days >>> (7 - k))) & 127;
    }

    static String daysText(int days) {
        String[] n = {"Su", "M", "Tu", "W", "Th", "F", "Sa"};
        StringBuilder on = new StringBuilder(), off = new StringBuilder();
        for (int d = 0; d < 7; d++) ((days >> d & 1) == 1 ? on : off).append(n[d]).append(' ');
        String a = on.toString().trim(), b = off.toString().trim();
        return b.isEmpty() ? "Daily" : !b.contains(" ") ? "Ex " + b : a;
    }

    static String hhmm(int mins) {
        mins = ((mins % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", mins / 60, mins % 60);
    }

    static String dur(int mins) {
        return mins / 60 + "h " + mins % 60 + "m";
    }

    static String delayText(int d) {
        if (d == 0) return "on time";
        int a = Math.abs(d);
        return (a >= 60 ? a / 60 + "h " + a % 60 + "m" : a + "m") + (d < 0 ? " early" : " late");
    }

    static String initials(String s) {
        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) if (!w.isEmpty()) b.append(w.charAt(0));
        return b.toString();
    }

    static String desc(Station s) {
        return s.code + "/" + s.name;
    }

    static double hash01(Object... parts) {
        int h = java.util.Arrays.deepHashCode(parts) * 0x9E3779B1;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65536.0;
    }

    /** Minutes late at a stop on the run that starts on start (negative: early). */
    int delay(Train t, LocalDate start, Stop s) {
        int base = t.delay + (int) (Math.floorMod(start.toEpochDay(), 5) - 2) * Math.max(3, t.delay / 4);
        if (s.idx == 0) return base > 20 ? 5 : 0;
        return (int) Math.round((double) base * s.km / t.last().km);
    }

    int avgDelay(Train t, Stop s) {
        int sum = 0;
        for (int k = 1; k <= 7; k++) sum += delay(t, today().minusDays(k), s);
        return Math.round(sum / 7f);
    }

    String fares(Train t, int km) {
        StringBuilder b = new StringBuilder();
        double mult = t.type == 2 || t.type == 3 || t.type == 21 ? 1.3 : 1;
        for (char c : t.classes.toCharArray()) {
            int k = c - '0';
            int f = (int) Math.ceil((RES[k] + km * RATE[k] * mult) / 5) * 5;
            b.append(b.length() > 0 ? " " : "").append(CLS[k]).append(" Rs").append(f);
        }
        return b.toString();
    }

    int runDate(Train t, boolean to) {
        Integer d = to ? t.runTo : t.runFrom;
        return d == null ? 0 : dateNum(today().plusDays(d));
    }

    /** The run (start date at the origin) that leaves stop s on date d. */
    static LocalDate start(Stop s, LocalDate d) {
        return d.minusDays(s.leave() / 1440);
    }

    // ---- /avblcal/{from}/{to}?via=

    String avblcal(int fromId, int toId, int viaId) throws Exception {
        Station f = stations.get(fromId), to = stations.get(toId), v = stations.get(viaId);
        if (f == null || to == null || (viaId != 0 && v == null)) return "{}";
        JSONArray res = new JSONArray();
        for (Train t : trains.values()) {
            Stop a = t.halt(fromId), b = t.halt(toId), c = viaId == 0 ? null : t.halt(viaId);
            if (a == null || b == null || b.idx <= a.idx || (viaId != 0 && (c == null || c.idx <= a.idx || c.idx >= b.idx)))
                continue;
            JSONObject o = new JSONObject();
            o.put("TrainID", t.id).put("TrainNumber", t.number).put("TrainName", t.name).put("TrainType", t.type);
            o.put("AvlClasses", t.classes).put("FetchClasses", t.classes);
            o.put("RunDateFromNum", runDate(t, false)).put("RunDateToNum", runDate(t, true));
            o.put("Fares", fares(t, b.km - a.km));
            o.put("TrainFromStationID", f.id).put("TrainFromStationCode", f.code).put("TrainFromStationName", f.name);
            o.put("TrainThruStationID", viaId).put("TrainThruStationCode", c == null ? "" : v.code)
                    .put("TrainThruStationName", c == null ? "" : v.name);
            o.put("TrainToStationID", to.id).put("TrainToStationCode", to.code).put("TrainToStationName", to.name);
            o.put("FromDepTime", a.dep).put("FromPFNum", a.pf).put("FromDaysOfWeek", shift(t.days, a.dep / 1440));
            o.put("ThruArrTime", c == null ? 0 : c.arr).put("ThruDepTime", c == null ? 0 : c.dep)
                    .put("ThruPFNum", c == null ? "" : c.pf).put("ThruDaysOfWeek", c == null ? 0 : shift(t.days, c.dep / 1440));
            o.put("ToArrTime", b.arr).put("ToPFNum", b.pf).put("ToDaysOfWeek", shift(t.days, b.arr / 1440));
            o.put("JourneyLegs", c == null ? 1 : 3).put("Km", b.km - a.km).put("TravelTime", b.arr - a.dep)
                    .put("NumHalts", halts(t, a, b));
            res.put(o);
        }
        String d = desc(f) + " to " + desc(to) + (v != null ? " via " + desc(v) : "");
        return new JSONObject().put("searchDescription", d).put("results", res).toString();
    }

    static int halts(Train t, Stop a, Stop b) {
        int n = 0;
        for (int i = a.idx + 1; i < b.idx; i++) if (t.route.get(i).halt) n++;
        return n;
    }

    static String stationList(Train t) {
        StringBuilder b = new StringBuilder();
        for (Stop s : t.route) if (s.halt) b.append(b.length() > 0 ? ";" : "").append(s.st.id).append(':').append(s.st.name);
        return b.toString();
    }

    static int seq(Train t, Stop x) {
        int n = 0;
        for (Stop s : t.route) {
            if (s.halt) n++;
            if (s == x) return n;
        }
        return 0;
    }

    /** The leg asked for: 0/0 is the whole route; null when the stations are not halts in that order. */
    static Stop[] leg(Train t, int fromId, int toId) {
        if (fromId == 0 && toId == 0) return new Stop[]{t.route.get(0), t.last()};
        Stop a = t.halt(fromId), b = t.halt(toId);
        return a == null || b == null || b.idx <= a.idx ? null : new Stop[]{a, b};
    }

    // ---- /train/avblcal/{train}/{from}/{to}

    String trainAvblcal(int trainId, int fromId, int toId) throws Exception {
        Train t = trains.get(trainId);
        Stop[] l = t == null ? null : leg(t, fromId, toId);
        if (l == null) return "{}";
        Stop a = l[0], b = l[1];
        String head = a.st.code + "-" + b.st.code + "-" + a.st.id + "-" + b.st.id + "-" + a.st.name + "-" + b.st.name + "-"
                + hhmm(a.dep) + "/" + hhmm(b.arr) + "-" + (b.km - a.km) + "km " + dur(b.arr - a.dep) + "-"
                + a.dep + "-" + a.pf + "-" + shift(t.days, a.dep / 1440) + "-" + b.arr + "-" + b.pf + "-"
                + shift(t.days, b.arr / 1440) + "-" + (b.arr / 1440 - a.dep / 1440) + "-" + (b.km - a.km) + "-"
                + (b.arr - a.dep) + "-" + halts(t, a, b) + "-" + fares(t, b.km - a.km);
        JSONObject o = new JSONObject();
        o.put("FromStationID", a.st.id).put("ToStationID", b.st.id).put("TrainNumber", t.number).put("TrainName", t.name);
        o.put("FromSeq", seq(t, a)).put("ToSeq", seq(t, b)).put("StationList", stationList(t)).put("ColHeader", head);
        o.put("RunDateFromNum", runDate(t, false)).put("RunDateToNum", runDate(t, true)).put("TrainType", t.type);
        o.put("DepartureDaysOfWeek", shift(t.days, a.dep / 1440)).put("AvlClasses", t.classes).put("FetchClasses", t.classes);
        return o.toString();
    }

    // ---- /train/{train}/{from}/{to}: 59-field record ||| timetable lines

    String train(int trainId, int fromId, int toId) throws Exception {
        Train t = trains.get(trainId);
        Stop[] l = t == null ? null : leg(t, fromId, toId);
        if (l == null) return "";
        Stop a = l[0], b = l[1];
        Train r = trains.get(t.ret);
        List<String> zones = new ArrayList<String>();
        for (Station s : stations.values()) if (!zones.contains(s.zone)) zones.add(s.zone);
        Station o = t.route.get(0).st;
        int mins = b.arr - a.dep, km = b.km - a.km;
        String[] f = {String.valueOf(t.id), t.number, t.name,
                String.valueOf(a.st.id), a.st.code, String.valueOf(seq(t, a)), a.st.name,
                String.valueOf(b.st.id), b.st.code, String.valueOf(seq(t, b)), b.st.name,
                stationList(t), String.valueOf(t.type), "", TYPES[t.type], String.valueOf(zones.indexOf(o.zone) + 1), o.zone,
                dur(mins), String.valueOf(halts(t, a, b)), String.valueOf(b.idx - a.idx + 1), km + " km",
                String.valueOf(Math.round(km * 60f / mins)),
                hhmm(a.dep), a.pf, daysText(shift(t.days, a.dep / 1440)), delayText(avgDelay(t, a)),
                hhmm(b.arr), b.pf, daysText(shift(t.days, b.arr / 1440)), delayText(avgDelay(t, b)),
                "", "", "", "", "", "", "", "", "", "", "", "",
                t.news, t.news.isEmpty() ? "0" : String.valueOf(t.id), rake(t),
                r == null ? "" : "Rake shared with " + r.number + " " + r.name + "!#!", t.inaug,
                String.valueOf(t.pantry), "", t.loco, t.reversals,
                String.valueOf(r == null ? 0 : r.id), r == null ? "" : r.number, r == null ? "" : r.name,
                t.ratings, "0", String.valueOf(runDate(t, false)), String.valueOf(runDate(t, true)), polyline(t, a, b)};
        JSONArray rec = new JSONArray().put(join(f, ","));
        JSONArray tt = new JSONArray();
        int main = 0, sub = 0;
        for (int i = a.idx; i <= b.idx; i++) {
            Stop s = t.route.get(i);
            if (s.halt) {
                main++;
                sub = 0;
            } else sub++;
            tt.put(ttLine(t, s, main, sub));
        }
        return rec.toString() + "|||" + tt.toString();
    }

    static String join(String[] f, String sep) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.length; i++) b.append(i > 0 ? sep : "").append(f[i]);
        return b.toString();
    }

    static String rake(Train t) {
        StringBuilder b = new StringBuilder("LOCO EOG ");
        for (int c = 9; c >= 1; c--) for (int k = 1; k <= t.coaches[c]; k++) b.append(COACH[c]).append(k).append(' ');
        if (t.pantry == 1) b.append("PC ");
        return b.append("EOG").toString();
    }

    String ttLine(Train t, Stop s, int main, int sub) {
        boolean first = s.idx == 0, last = s == t.last();
        int avg = avgDelay(t, s);
        String[] f = {"", s.st.code, String.valueOf(main), String.valueOf(sub), s.st.name,
                first ? "Source" : hhmm(s.arr), first ? "" : "+" + Math.max(0, avg),
                last ? "Dest" : hhmm(s.dep), last ? "" : "+" + Math.max(0, avg),
                first || last ? "--" : s.halt ? (s.dep - s.arr) + "m" : "0m", "Day " + (s.time() / 1440 + 1),
                initials(s.st.zone), s.km + " km", s.halt && !s.pf.isEmpty() ? "PF " + s.pf : "", s.st.state,
                delayText(avg), first ? "Starts here" : last ? "Ends here" : s.halt ? "Halt of " + (s.dep - s.arr) + " min" : "No halt",
                s.st.name + " railway station in " + s.st.state, s.halt ? crossings(t, s) : "",
                String.valueOf(s.st.id), String.valueOf(first || last ? 2 : s.st.name.matches(".*(Junction|Central)$") ? 1 : 0),
                String.format(Locale.ROOT, "%.5f", s.st.lat), String.format(Locale.ROOT, "%.5f", s.st.lng)};
        StringBuilder b = new StringBuilder().append(s.st.id);
        for (String x : f) b.append(',').append(s.halt ? "" : "#").append(x);
        return b.toString();
    }

    /**
     * Other trains at the same station during the halt (time of day), in the other direction (1, crossing) or the same
     * one (3, overtaken by it; 5, overtaking it): type|wait|train|time;…
     */
    String crossings(Train t, Stop s) {
        StringBuilder b = new StringBuilder();
        int tA = s.time() % 1440, tD = tA + s.leave() - s.time();
        Stop next = s.idx + 1 < t.route.size() ? t.route.get(s.idx + 1) : null, prev = s.idx > 0 ? t.route.get(s.idx - 1) : null;
        for (Train u : trains.values()) {
            if (u == t) continue;
            for (Stop x : u.route) {
                if (x.st != s.st) continue;
                int uA = x.time() % 1440, uD = uA + x.leave() - x.time(), dir = 0;
                for (Stop y : u.route) {
                    if (next != null && y.st == next.st) dir = y.idx > x.idx ? 1 : -1;
                    else if (dir == 0 && prev != null && y.st == prev.st) dir = y.idx < x.idx ? 1 : -1;
                }
                int slack = dir < 0 ? 5 : 0;
                for (int k = -1440; k <= 1440 && dir != 0; k += 1440) {
                    if (uA + k > tD + slack || uD + k < tA - slack) continue;
                    int type = dir < 0 ? 1 : uD + k <= tD ? 3 : 5;
                    int wait = Math.max(0, Math.min(tD, uD + k) - Math.max(tA, uA + k));
                    b.append(type).append('|').append(wait).append('|').append(u.number).append(' ').append(u.name)
                            .append('|').append(x.halt ? "Halt " : "Pass ").append(hhmm(x.time())).append(';');
                }
            }
        }
        return b.toString();
    }

    /** Google's encoded polyline (1e-5) of the leg's stations. */
    static String polyline(Train t, Stop a, Stop b) {
        for (int jitter = 0; ; jitter++) {
            StringBuilder out = new StringBuilder();
            long pLat = 0, pLng = 0;
            for (int i = a.idx; i <= b.idx; i++) {
                Station s = t.route.get(i).st;
                // Google's encoded polyline format encodes each rounded coordinate unchanged. Here
                // every latitude is raised by jitter units of 1e-5 degrees, about 1.1 m each, and
                // jitter grows by one on each try. The loop ends only once the text holds no
                // "|||", the separator train() puts between its record and its timetable. So the
                // drawn line can sit a few metres north of the stations.
                long lat = Math.round(s.lat * 1e5) + jitter, lng = Math.round(s.lng * 1e5);
                enc(lat - pLat, out);
                enc(lng - pLng, out);
                pLat = lat;
                pLng = lng;
            }
            if (!out.toString().contains("|||")) return out.toString();
        }
    }

    static void enc(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- seat availability (POST /avail/query)

    String availability(Map<String, String> q) {
        Train t = null;
        for (Train x : trains.values()) if (x.number.equals(q.get("trainNo"))) t = x;
        Stop a = t == null ? null : t.halt(String.valueOf(q.get("from"))), b = t == null ? null : t.halt(String.valueOf(q.get("to")));
        int cls = java.util.Arrays.asList(CLS).indexOf(q.get("cls"));
        String quota = q.get("quota");
        LocalDate today = today(), d = null;
        try {
            int dd = Integer.parseInt(q.get("day")), mm = Integer.parseInt(q.get("month"));
            for (int y = today.getYear(); y <= today.getYear() + 1 && d == null; y++) {
                LocalDate x = LocalDate.of(y, mm, dd);
                if (!x.isBefore(today) && !x.isAfter(today.plusDays(121))) d = x;
            }
        } catch (Exception e) {
            d = null;
        }
        if (a == null || b == null || b.idx <= a.idx || cls < 1 || t.coaches[cls] == 0 || d == null
                || !java.util.Arrays.asList(QUOTAS).contains(quota))
            return "<html><body>\n<p>Facility Not Avbl for this train, class or station.</p>\n</body></html>\n";
        StringBuilder h = new StringBuilder("<html><head><title>Seat Availability</title></head><body>\n");
        h.append("<h3>").append(t.number).append(' ').append(t.name.toUpperCase()).append(" ").append(a.st.code).append(" to ")
                .append(b.st.code).append(' ').append(CLS[cls]).append(' ').append(quota).append("</h3>\n");
        h.append("<table class=\"table_border\">\n");
        // the asked date, then the train's next running dates at the boarding station: 6 rows
        for (int k = 0, n = 0; k < 6 && n < 400; n++, d = d.plusDays(1))
            if (k == 0 || t.runs(start(a, d))) {
                h.append("<tr><td>").append(d.format(DMY)).append("</td><td>").append(status(t, a, b, cls, quota, d)).append("</td></tr>\n");
                k++;
            }
        return h.append("</table>\n</body></html>\n").toString();
    }

    String status(Train t, Stop a, Stop b, int cls, String quota, LocalDate d) {
        LocalDate today = today(), start = start(a, d);
        long ahead = d.toEpochDay() - today.toEpochDay();
        int leave = a.dep % 1440;
        if (!t.runs(start)) return "NOT RUNNING";
        if (ahead < 0 || (ahead == 0 && nowMins() >= leave)) return "DEPARTED";
        if (ahead > 120 || ((quota.equals("TQ") || quota.equals("PT")) && ahead > 1)) return "NOT AVAILABLE";
        if (ahead == 0 && nowMins() >= leave - 240) return "CHART PREPARED";
        int cap = t.coaches[cls] * BERTHS[cls], tq = cap * 12 / 100, pt = cap * 6 / 100;
        int pool = quota.equals("GN") ? cap - tq - pt : quota.equals("TQ") ? tq : quota.equals("PT") ? pt : Math.max(2, cap * 3 / 100);
        int wkd = mask(d) & (1 | 32 | 64);
        double f = 1.0 + 0.12 * hash01(t.number, cls, d.toEpochDay(), quota) + (wkd != 0 ? 0.08 : 0) + CLS_LOAD[cls] - 0.011 * ahead;
        f *= 0.85 + 0.15 * (b.km - a.km) / t.last().km;
        int booked = (int) Math.round(pool * Math.max(0, f));
        if (quota.equals("GN"))
            for (Pnr p : pnrs.values()) {
                Stop pa = p.train == t ? t.halt(p.fromId) : null, pb = pa == null ? null : t.halt(p.toId);
                if (pa != null && p.cls.equals(String.valueOf(cls)) && start(pa, journey(p)).equals(start)
                        && pa.idx < b.idx && pb.idx > a.idx)
                    booked += p.pax.length;
            }
        int avail = pool - booked, rac = quota.equals("GN") && (cls == 2 || cls == 5 || cls == 9) ? t.coaches[cls] * 4 : 0;
        int wlMax = quota.equals("GN") ? Math.max(10, pool / 3) : quota.equals("TQ") ? 30 : 10;
        if (avail > 0) return "AVAILABLE " + avail;
        if (-avail < rac) return "RAC " + (1 - avail);
        int wl = -avail - rac + 1;
        return wl <= wlMax ? "WL " + wl : "REGRET";
    }

    // ---- enquiry host: running data of the train's recent departures

    String ntesTime(String[] cookie) {
        String id = Long.toHexString(Double.doubleToLongBits(Math.random()));
        synchronized (ntesSessions) {
            ntesSessions.put(id, now());
        }
        cookie[0] = "SERVERID=" + id + "; Path=/ntes";
        return LocalDateTime.now(IST).format(DMYHM);
    }

    boolean ntesSession(String cookieHeader) {
        Matcher m = Pattern.compile("SERVERID=(\\w+)").matcher(cookieHeader == null ? "" : cookieHeader);
        synchronized (ntesSessions) {
            return m.find() && ntesSessions.containsKey(m.group(1));
        }
    }

    /** Runs that left their origin today or on the days before and may still be running, newest first, at most 3. */
    List<LocalDate> recentRuns(Train t) {
        List<LocalDate> out = new ArrayList<LocalDate>();
        LocalDate today = today();
        for (int k = 0; k <= t.last().arr / 1440 + 1 && out.size() < 3; k++)
            if (t.runs(today.minusDays(k))) out.add(today.minusDays(k));
        return out;
    }

    String ntes(String trainNo) {
        Train t = null;
        for (Train x : trains.values()) if (x.number.equals(trainNo)) t = x;
        if (t == null) return "var trainRunningDataResponse = [];";
        StringBuilder b = new StringBuilder("var trainRunningDataResponse = [{trainNo:\"").append(t.number)
                .append("\",trainName:\"").append(t.name.toUpperCase()).append("\",trnName:Name(\"")
                .append(t.name.toUpperCase()).append("\"),rakes:[");
        List<LocalDate> runs = recentRuns(t);
        for (int r = 0; r < runs.size(); r++) {
            LocalDate s = runs.get(r);
            LocalDateTime s0 = s.atStartOfDay();
            b.append(r > 0 ? "," : "").append("{startDate:\"").append(s.format(DMY)).append("\",departed:Boolean(")
                    .append(s0.plusMinutes(t.route.get(0).dep + delay(t, s, t.route.get(0))).isBefore(LocalDateTime.now(IST)))
                    .append("),stations:[");
            for (Stop x : t.route) {
                int dl = delay(t, s, x);
                b.append(x.idx > 0 ? "," : "").append("{dayCnt:Number(").append(x.time() / 1440).append("),stnCode:\"")
                        .append(x.st.code).append("\",arr:\"").append(x.arr < 0 || x.idx == 0 ? "" : s0.plusMinutes(x.arr).format(DMYHM))
                        .append("\",dep:\"").append(x.dep < 0 ? "" : s0.plusMinutes(x.dep).format(DMYHM))
                        .append("\",actArr:\"").append(x.arr < 0 || x.idx == 0 ? "" : s0.plusMinutes(x.arr + dl).format(DMYHM))
                        .append("\",actDep:\"").append(x.dep < 0 ? "" : s0.plusMinutes(x.dep + dl).format(DMYHM)).append("\"}");
            }
            b.append("]}");
        }
        return b.append("]}];").toString();
    }

    // ---- /reftrn: the posted rakes turned into the app's live status

    String reftrn(String trainNumber, String status) throws Exception {
        Train t = null;
        for (Train x : trains.values()) if (x.number.equals(trainNumber.replaceAll("\\D", ""))) t = x;
        if (t == null) return new JSONObject().put("error", 1).put("message", "No running data for train " + trainNumber).toString();
        JSONArray rakes = new JSONObject(status).getJSONArray("rakes"), lkls = new JSONArray();
        LocalDateTime now = LocalDateTime.now(IST);
        for (int r = 0; r < rakes.length(); r++) {
            JSONObject rake = rakes.getJSONObject(r);
            LocalDateTime s0 = LocalDate.parse(rake.getString("startDate"), DMY).atStartOfDay();
            JSONArray in = rake.getJSONArray("stations"), stns = new JSONArray();
            JSONObject pos = null;
            int main = 0, sub = 0, posAt = 0;
            Stop lastStop = null;
            for (int i = 0; i < in.length(); i++) {
                JSONObject e = in.getJSONObject(i);
                Stop x = null;
                for (Stop y : t.route) if (y.st.code.equals(e.getString("stnCode"))) x = y;
                if (x == null) continue;
                Integer arr = mins(s0, e.getString("arr")), dep = mins(s0, e.getString("dep"));
                Integer aArr = mins(s0, e.getString("actArr")), aDep = mins(s0, e.getString("actDep"));
                int nowM = (int) java.time.Duration.between(s0, now).toMinutes();
                boolean crossed = (aDep != null ? aDep : aArr) <= nowM;
                JSONObject o = new JSONObject();
                if (x.halt) {
                    main++;
                    sub = 0;
                } else sub++;
                o.put("seqMain", main).put("seqSub", sub).put("code", x.st.code).put("name", x.st.name);
                if (x.halt) o.put("arrTime", arr == null ? 0 : arr).put("depTime", dep == null ? 0 : dep)
                        .put("arrDelay", arr == null ? 0 : aArr - arr).put("depDelay", dep == null ? 0 : aDep - dep);
                else o.put("depTime", dep).put("depDelay", aDep - dep);
                o.put("type", x.idx == 0 || x == t.last() ? 2 : x.st.name.matches(".*(Junction|Central)$") ? 1 : 0)
                        .put("lat", x.st.lat).put("lng", x.st.lng).put("crossed", crossed ? 1 : 0).put("km", x.km);
                stns.put(o);
                if (crossed || (aArr != null && aArr <= nowM)) {
                    int sch = dep != null ? dep : arr, dl = (aDep != null ? aDep : aArr) - sch;
                    String st = x == t.last() ? "Reached " + desc(x.st) : !crossed ? "At " + desc(x.st)
                            : (x.halt ? "Departed " : "Passed ") + desc(x.st) + " at " + hhmm(sch + dl);
                    pos = new JSONObject().put("seqMain", 0).put("seqSub", 0).put("status", st).put("schTime", crossed ? sch : arr)
                            .put("delay", crossed ? dl : aArr - arr).put("lat", x.st.lat).put("lng", x.st.lng);
                    posAt = stns.length();
                    lastStop = x;
                }
            }
            if (pos == null) {
                Stop o = t.route.get(0);
                pos = new JSONObject().put("seqMain", 0).put("seqSub", 0).put("status", "Yet to start from " + desc(o.st))
                        .put("schTime", o.dep).put("delay", delay(t, s0.toLocalDate(), o)).put("lat", o.st.lat).put("lng", o.st.lng);
            } else if (lastStop != t.last() && pos.getString("status").matches("(Departed|Passed).*")) {
                Stop n = t.route.get(lastStop.idx + 1);
                LocalDate sd = s0.toLocalDate();
                double left = lastStop.leave() + delay(t, sd, lastStop), reach = n.time() + delay(t, sd, n);
                double fr = Math.max(0, Math.min(1, ((double) java.time.Duration.between(s0, now).toMinutes() - left) / Math.max(1, reach - left)));
                pos.put("lat", lastStop.st.lat + (n.st.lat - lastStop.st.lat) * fr).put("lng", lastStop.st.lng + (n.st.lng - lastStop.st.lng) * fr);
            }
            JSONArray rows = new JSONArray();
            for (int i = 0; i <= stns.length(); i++) {
                if (i == posAt) rows.put(pos);
                if (i < stns.length()) rows.put(stns.get(i));
            }
            lkls.put(new JSONObject().put("depDay", "Dep " + s0.format(DAY)).put("status", pos.getString("status"))
                    .put("schTime", pos.getInt("schTime")).put("delay", pos.getInt("delay")).put("stns", rows));
        }
        return new JSONObject().put("updatedOnNum", now()).put("lkls", lkls).toString();
    }

    static Integer mins(LocalDateTime s0, String v) {
        if (v == null || v.isEmpty()) return null;
        return (int) java.time.Duration.between(s0, LocalDateTime.parse(v, DMYHM)).toMinutes();
    }

    // ---- PNR status

    /** Journey date at the boarding station: the first day the train leaves it, at least p.day days from today. */
    LocalDate journey(Pnr p) {
        Stop a = p.train.halt(p.fromId);
        LocalDate d = today().plusDays(p.day);
        for (int k = 0; k < 400 && !p.train.runs(start(a, d)); k++) d = d.plusDays(1);
        return d;
    }

    /** A passenger's status t seconds after booking, moved by cancellations every 12 hours until the chart. */
    static String paxStatus(Pnr p, int i, long steps, Train t, int cls) {
        String b = p.pax[i];
        int rac = cls == 2 || cls == 5 || cls == 9 ? t.coaches[cls] * 4 : 0;
        int pos;
        if (b.startsWith("WL")) {
            pos = Integer.parseInt(b.substring(3)) - (int) steps;
            if (pos > 0) return "WL " + pos;
            pos += rac;
            if (pos > 0) return "RAC " + pos;
        } else if (b.startsWith("RAC")) {
            pos = Integer.parseInt(b.substring(4)) - (int) (steps / 2);
            if (pos > 0) return "RAC " + pos;
        }
        int h = (int) (hash01(p.number, i) * 65536);
        return "CNF " + COACH[cls] + (1 + h % t.coaches[cls]) + " " + (1 + h / 7 % BERTHS[cls]);
    }

    String pnrStatusText(Pnr p, long at, boolean chart) {
        Train t = p.train;
        int cls = Integer.parseInt(p.cls);
        long steps = Math.max(0, (at - p.bookedAt) / 43200);
        Stop a = t.halt(p.fromId), b = t.halt(p.toId);
        StringBuilder s = new StringBuilder("<span style=\"color:blue;\">").append(desc(a.st)).append("</span> to <span style=\"color:blue;\">")
                .append(desc(b.st)).append("</span>");
        for (int i = 0; i < p.pax.length; i++) {
            String st = paxStatus(p, i, steps, t, cls);
            String c = st.startsWith("WL") ? "pnrwl" : st.startsWith("RAC") ? "pnrrac" : "pnravl";
            s.append("<br />Passenger ").append(i + 1).append(": <span class=\"").append(c).append("\">").append(st)
                    .append("</span> (Booked: ").append(p.pax[i]).append(")");
        }
        int fare = (int) Math.ceil((RES[cls] + (b.km - a.km) * RATE[cls] * (t.type == 2 || t.type == 3 || t.type == 21 ? 1.3 : 1)) / 5) * 5;
        s.append("<br />Fare: <img src=\"/rs.png\" />&nbsp;").append(fare * p.pax.length);
        return s.append(chart ? "<br /><span class=\"chartprepared\">Chart Prepared</span>"
                : "<br /><span class=\"chartnotprepared\">Chart Not Prepared</span>").toString();
    }

    String pnr(String number, Forum forum) throws Exception {
        Pnr p = pnrs.get(number);
        if (p == null)
            return new JSONObject().put("error", 1).put("message", number.matches("\\d{10}")
                    ? "PNR " + number + ": flushed PNR or PNR not yet generated." : "Please enter a 10-digit PNR number.").toString();
        Train t = p.train;
        Stop a = t.halt(p.fromId), b = t.halt(p.toId);
        LocalDate jd = journey(p);
        long dep = jd.atStartOfDay().plusMinutes(a.dep % 1440).toEpochSecond(IST), chartAt = dep - 4 * 3600, now = now();
        long upTo = Math.min(now, chartAt);
        JSONArray hist = new JSONArray();
        String prev = null;
        for (long at = p.bookedAt; at <= upTo; at += 43200) {
            String s = pnrStatusText(p, at, false);
            if (!s.equals(prev)) hist.put(new JSONObject().put("status", s).put("updatedOnNum", at));
            prev = s;
        }
        String cur = pnrStatusText(p, upTo, now >= chartAt);
        if (!cur.equals(prev)) hist.put(new JSONObject().put("status", cur).put("updatedOnNum", now >= chartAt ? chartAt : now));
        while (hist.length() > 10) hist.remove(0);
        int[] n = new int[4];
        JSONArray preds = new JSONArray();
        for (int i = 0; p.preds != null && i < p.preds.length(); i++) {
            JSONArray e = p.preds.getJSONArray(i);
            n[e.getInt(1)]++;
            preds.put(new JSONObject().put("status", e.getInt(1)).put("user", forum.userName(e.getInt(0)))
                    .put("updatedOnNum", started - e.getLong(2)).put("note", e.getString(3)));
        }
        JSONObject o = new JSONObject();
        o.put("pnrNumber", p.number).put("pnrType", p.type).put("journeyDateNum", dateNum(jd)).put("journeyTime", a.dep % 1440);
        o.put("trainID", t.id).put("fromStationID", a.st.id).put("toStationID", b.st.id);
        o.put("trainNumber", t.number).put("trainName", t.name).put("trainType", t.type).put("trainClass", CLS[Integer.parseInt(p.cls)]);
        o.put("fromStationCode", a.st.code).put("fromStationName", a.st.name).put("toStationCode", b.st.code).put("toStationName", b.st.name);
        o.put("status", new JSONObject().put("status", cur).put("updatedOnNum", now));
        o.put("statusHistory", hist);
        o.put("numWL", n[1]).put("numRAC", n[2]).put("numConf", n[3]).put("trainBlogID", p.blog).put("preds", preds);
        return o.toString();
    }

    /** Nearest point of the train's route to a position: station before, signed distance, station after, delay. */
    JSONObject tripLog(Train t, int fromId, int toId, double lat, double lng) throws Exception {
        Stop[] l = leg(t, fromId, toId);
        if (l == null) l = new Stop[]{t.route.get(0), t.last()};
        Stop best = l[0];
        double bd = Double.MAX_VALUE;
        for (int i = l[0].idx; i <= l[1].idx; i++) {
            Stop s = t.route.get(i);
            double d = km(s.st.lat, s.st.lng, lat, lng);
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        Stop nx = best.idx < l[1].idx ? t.route.get(best.idx + 1) : null;
        boolean before = nx != null && km(nx.st.lat, nx.st.lng, lat, lng) > km(best.st.lat, best.st.lng, nx.st.lat, nx.st.lng);
        int dist = (int) Math.round(bd) * (before ? -1 : 1);
        int sch = best.time() + (int) Math.round(dist * 60.0 / 70), delay = 99999;
        for (int k = 0; k <= best.time() / 1440 + 1; k++) {
            int d = (int) java.time.Duration.between(today().minusDays(k).atStartOfDay(), LocalDateTime.now(IST)).toMinutes() - sch;
            if (Math.abs(d) < Math.abs(delay)) delay = d;
        }
        JSONObject o = new JSONObject().put("Station", desc(best.st)).put("StationDistance", dist);
        o.put("Station2", nx == null ? "" : desc(nx.st)).put("StationDistance2", nx == null ? 0 : (int) Math.round(km(nx.st.lat, nx.st.lng, lat, lng)));
        return o.put("Delay", delay);
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double r = Math.PI / 180, x = (lo2 - lo1) * r * Math.cos((la1 + la2) / 2 * r), y = (la2 - la1) * r;
        return 6371 * Math.sqrt(x * x + y * y);
    }

    String va(int v) throws Exception {
        int min = data.getInt("minVersion");
        return new JSONObject().put("valid", v >= min ? 1 : 0)
                .put("message", v >= min ? "Version " + v + " is supported." : data.getString("upgradeMessage")).toString();
    }

}
