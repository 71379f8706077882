/*
 * Robolectric tests of the train screen and the caches behind it. Most tests open TrainActivity
 * through open() and reach each page's fragment through its static sFragment. They read list rows
 * from the cursor's "text" column and drive gestures with tap(), which advances the main looper.
 * Other tests call the Train, TrainStat and TrainAvCal tables directly and use age() to push
 * stored timestamps into the past, so the wall-clock freshness checks can be exercised. The
 * remaining tests build MyRakeView with a Resources that records reads, call StatService, and read
 * cookies from a local HttpServer.
 */
package org.renvolix.railcal;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.renvolix.railcal.db.Base;
import org.renvolix.railcal.db.Train;
import org.renvolix.railcal.db.TrainAvCal;
import org.renvolix.railcal.db.TrainStat;
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.ui.TrainAvCalFragment;
import org.renvolix.railcal.ui.TrainMainFragment;
import org.renvolix.railcal.ui.TrainMapFragment;
import org.renvolix.railcal.ui.TrainStatFragment;
import org.renvolix.railcal.ui.TrainTTFragment;
import org.renvolix.railcal.ui.TrainXOFragment;
import org.renvolix.railcal.ui.mycontrols.MyTrainDateView;
import org.renvolix.railcal.ui.mycontrols.MyTrainHeaderView;
import org.renvolix.railcal.ui.mycontrols.MyTrainListView;
import org.renvolix.railcal.ui.mycontrols.MyRakeView;
import org.renvolix.railcal.ui.mycontrols.TrainXORowView;
import org.renvolix.railcal.services.StatService;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.renvolix.railcal.Host.texts;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {
    /**
     * Runs before every test, so each test starts from Host.boot() rather than from another test's
     * state.
     */
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /** Opens the train screen as the search does, after the launcher has put the app online. */
    static TrainActivity open(int train, int from, int to, int tab) throws Exception {
        MainTest.launch();
        // TrainActivity reads these four extras. In these tests initTab 1 opens the timetable, 2
        // the running status, 3 the map and 4 the train calendar, matching the pager indexes used
        // below.
        Bundle b = new Bundle();
        b.putInt("trainID", train);
        b.putInt("fromStationID", from);
        b.putInt("toStationID", to);
        b.putInt("initTab", tab);
        return (TrainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class).putExtras(b));
    }

    /**
     * The list adapters are cursor-backed, so the item at a position is a Cursor already moved to
     * that row. Rows are compared as the raw "text" string.
     */
    static String row(ListView lv, int i) {
        Cursor c = (Cursor) lv.getItemAtPosition(i);
        return c.getString(c.getColumnIndex("text"));
    }

    /** A finger tap at (x, y) in v, with the time a gesture detector needs to confirm it. */
    static void tap(View v, float x, float y) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP hit the same point 50 ms apart. The 400 ms idle then moves Robolectric's
        // paused main-looper clock past any delayed message the gesture posted, before Host.settle
        // runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.settle();
    }

    /**
     * Searches depth first and returns root itself if it matches. Otherwise it returns the first
     * match in child order, or null.
     */
    static <T extends View> T find(View root, Class<T> c) {
        if (c.isInstance(root)) return c.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), c);
            if (v != null) return v;
        }
        return null;
    }

    /** Keeps the texts drawn on it. */
    static class Rec extends Canvas {
        /**
         * Kept in drawing order, so tests index into this list.
         */
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /**
     * Markers added by taps are appended, so the last overlay is the newest marker.
     */
    static Overlay last(MapView map) {
        return map.getOverlays().get(map.getOverlays().size() - 1);
    }

    static int iconRes(Marker m) {
        // Robolectric's shadow reports the resource id the icon drawable was built from.
        return shadowOf(m.getIcon()).getCreatedFromResId();
    }

    /** J7: details, a timetable whose intermediate stations fold, crossings, another range, the return train. */
    @Test
    public void trainDetailsTimetableCrossingsRangeAndReturn() throws Exception {
        TrainActivity act = open(506, 101, 129, 0);
        String main = texts(TrainMainFragment.sFragment.getView());
        // texts() joins the view's texts with '|'. The check covers the header, both stations and
        // the departure time.
        assertTrue(main, main.startsWith("Rajdhani|From|New Delhi|To|Howrah Junction|Departs: 16:50|"));
        assertTrue(main, main.contains("Pantry Car|Catering|WAP7|Rake shared with 12301 Howrah Rajdhani Express|Ratings|"));

        ListView tt = TrainTTFragment.sFragment.getListView();
        // Row 1 is the folded group between the first two halts. Clicking it inserts its station
        // at row 2, and clicking it again restores the count of 9.
        assertEquals(9, tt.getCount());
        assertEquals("1 intermediate stations", row(tt, 1));
        tt.performItemClick(null, 1, 0);
        Host.settle();
        assertTrue(row(tt, 2), row(tt, 2).contains(",#Etawah Junction,"));
        tt.performItemClick(null, 1, 0);
        Host.settle();
        assertEquals(9, tt.getCount());

        ListView xo = TrainXOFragment.sFragment.getListView();
        assertEquals(5, xo.getCount());
        // The crossing row carries a '|'-separated train entry whose halt part ends in ';'.
        assertTrue(row(xo, 3), row(xo, 3).matches("127,.*,1\\|\\d+\\|12301 Howrah Rajdhani Express\\|Halt \\d\\d:\\d\\d;,.*"));
        TrainXORowView xoRow = find(xo.getChildAt(3), TrainXORowView.class);
        // Removing the halt text leaves "|;", so drawing the row exercises an entry with no halt
        // time.
        xoRow.setText(row(xo, 3).replaceFirst("\\|Halt \\d\\d:\\d\\d;", "|;"));
        xoRow.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));

        Spinner to = (Spinner) TrainMainFragment.sFragment.getView().findViewById(R.id.toStation);
        // Picking another destination opens a new TrainActivity rather than reusing this one,
        // which is why the top activity changes and is reread.
        to.setSelection(1);
        Host.settle();
        assertNotEquals(act, Host.top());
        act = (TrainActivity) Host.top();
        assertEquals(125, act.mToStationID);
        main = texts(TrainMainFragment.sFragment.getView());
        assertTrue(main, main.startsWith("Rajdhani|From|New Delhi|To|Kanpur Central|"));

        // The return action opens train 505 with the current range reversed, from Kanpur Central
        // back to New Delhi.
        act.findViewById(R.id.action_return).performClick();
        Host.settle();
        act = (TrainActivity) Host.top();
        assertEquals(505, act.mTrainID);
        main = texts(TrainMainFragment.sFragment.getView());
        assertTrue(main, main.startsWith("Rajdhani|From|Kanpur Central|To|New Delhi|"));
    }

    /** J8: the refresh button fetches up to three departures with status and delay; a card lists the stations; again. */
    @Test
    public void liveStatusRefreshShowsDeparturesAndFetchesAgain() throws Exception {
        open(502, 101, 117, 2);
        View frag = TrainStatFragment.sFragment.getView(), btn = frag.findViewById(R.id.btnStat);
        // Before any fetch, only the button label is shown.
        assertEquals("Refresh Running Status|", texts(frag));
        tap(btn, 5, 5);
        String s = texts(frag);
        // After one tap, the view shows the update line and then exactly three departure blocks:
        // date, place, time and delay. The hint follows them.
        assertTrue(s, s.matches("Refresh Running Status\\|Status Updated: just now\\|"
                + "(Dep \\w{3} \\d\\d \\w{3}\\|[^|]+\\|\\d\\d:\\d\\d\\|(on time|\\d+m (late|early))\\|){3}Tap a departure.*"));
        Cursor stored = TrainStat.runQuery(502);
        assertNotNull(stored);

        // Overwriting the cache with an empty departure list shows that the second tap fetches
        // again, because the stored row ends up with three departures.
        TrainStat.update(502, "{\"updatedOnNum\":1,\"lkls\":[]}");
        tap(btn, 5, 5);
        stored = TrainStat.runQuery(502);
        stored.moveToFirst();
        assertEquals(3, new JSONObject(stored.getString(0)).getJSONArray("lkls").length());

        // The first card lists its 11 stations. Each station row's text is a JSON object.
        tap(frag.findViewById(R.id.card1), 5, 5);
        ListView stns = TrainStatFragment.sFragment.getListView();
        assertEquals(11, stns.getCount());
        // Before the departure starts, the train's own row leads the stations.
        String first = row(stns, 0).contains("\"code\"") ? row(stns, 0) : row(stns, 1);
        assertEquals("NDLS", new JSONObject(first).getString("code"));
        // Once a card is open, the fragment's texts begin with that departure.
        assertTrue(texts(frag).startsWith("Dep "));
    }

    /** J9: the route line over the tile host's tiles; a timetable row and a status row put their markers on it. */
    @Test
    public void routeMapShowsLineTilesAndMarkers() throws Exception {
        TrainActivity act = open(502, 101, 117, 3);
        MapView map = (MapView) TrainMapFragment.sFragment.getView().findViewById(R.id.mapview);
        // Overlay 1 is the route line. Its 10 points run from New Delhi's latitude to the last
        // station's longitude.
        Polyline line = (Polyline) map.getOverlays().get(1);
        assertEquals(10, line.getActualPoints().size());
        assertEquals(28.6431, line.getActualPoints().get(0).getLatitude(), 1e-4);
        assertEquals(72.8196, line.getActualPoints().get(9).getLongitude(), 1e-4);
        // Drawing the map requests tiles. The loop waits up to 20 s for osmdroid's SQL tile cache
        // to hold at least one row in the "MyTiles" table.
        map.draw(new Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        long end = System.nanoTime() + 20_000_000_000L;
        while (new SqlTileWriter().getRowCount("MyTiles") == 0 && System.nanoTime() < end) Thread.sleep(100);
        assertTrue(new SqlTileWriter().getRowCount("MyTiles") > 0);

        ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
        // The timetable is on page 1. Clicking its row 2 moves the pager to the map, page 3, and
        // appends a station marker with the station's name and its arrival and departure times.
        pager.setCurrentItem(1);
        TrainTTFragment.sFragment.getListView().performItemClick(null, 2, 0);
        Host.settle();
        assertEquals(3, pager.getCurrentItem());
        Marker stn = (Marker) last(map);
        assertEquals("Kota Junction\nArr: 21:35\nDep: 21:45", stn.getTitle());
        assertEquals(25.2227, stn.getPosition().getLatitude(), 1e-4);
        assertEquals(R.drawable.ic_stn1, iconRes(stn));

        View frag = TrainStatFragment.sFragment.getView();
        tap(frag.findViewById(R.id.btnStat), 5, 5);
        tap(frag.findViewById(R.id.card1), 5, 5);
        ListView stns = TrainStatFragment.sFragment.getListView();
        int pos = 0;
        while (!row(stns, pos).contains("\"status\"")) pos++;
        JSONObject at = new JSONObject(row(stns, pos));
        // Clicking a status row from page 2 also moves the pager to the map. The marker's icon is
        // green for a delay of 15 minutes or less and red otherwise.
        pager.setCurrentItem(2);
        stns.performItemClick(null, pos, 0);
        Host.settle();
        assertEquals(3, pager.getCurrentItem());
        Marker trn = (Marker) last(map);
        assertTrue(trn.getTitle(), trn.getTitle().startsWith(at.getString("status") + "\n"));
        assertEquals(at.getDouble("lng"), trn.getPosition().getLongitude(), 1e-6);
        assertEquals(at.getInt("delay") <= 15 ? R.drawable.ic_railgreen : R.drawable.ic_railred, iconRes(trn));
    }

    /** J10: a column per cached leg; a tapped column fills with availability; the date filter and quota reload it. */
    @Test
    public void trainCalendarLegsAvailabilityDateFilterAndQuota() throws Exception {
        open(502, 101, 117, 4);
        View frag = TrainAvCalFragment.sFragment.getView();
        // The calendar starts with one column.
        assertEquals(1, MyTrainListView.sExpanded.size());
        ((Spinner) frag.findViewById(R.id.fromStation)).setSelection(1);
        ((Spinner) frag.findViewById(R.id.toStation)).setSelection(3);
        Host.settle();
        frag.findViewById(R.id.btnAddToCal).performClick();
        Host.settle();
        Rec head = new Rec();
        MyTrainListView.drawPicHeader(0, head);
        MyTrainListView.drawPicHeader(1, head);
        // Each header draws four texts, as the last test shows, so index 4 is the first text of
        // header 1.
        assertEquals("NDLS - BCT", head.texts.get(0));
        assertEquals("KOTA - BRC", head.texts.get(4));

        MyTrainListView list = find(frag, MyTrainListView.class);
        tap(list, 5, 5);
        tap(list, 5, 5);
        assertTrue(MyTrainListView.sExpanded.get(0));
        Rec body = new Rec();
        MyTrainListView.drawPic(0, body);
        // After the taps, column 0 is expanded. Its body draws 122 texts, and the second one holds
        // an availability figure.
        assertEquals(122, body.texts.size());
        assertTrue(body.texts.get(1), body.texts.get(1).matches(".*(WL#|RAC|Avl) \\d+.*"));
        // The last argument 1 returns the legs even if stale. The first leg starts at 101, and its
        // Path is stored as a JSON array of strings.
        Cursor legs = TrainAvCal.runQuery(502, 0, 0, 1);
        legs.moveToFirst();
        assertEquals(101, legs.getInt(legs.getColumnIndex("FromStationID")));
        assertTrue(legs.getString(legs.getColumnIndex("Path")).startsWith("[\""));

        // A date row is 17 * sSinglePx + 1 pixels tall, so y = 10.5 rows is the middle of row 10.
        // Tapping there selects row 10, and the list then holds 21 rows.
        tap(find(frag, MyTrainDateView.class), 5, 10.5f * (17 * org.renvolix.railcal.utilities.MyOtherUtils.sSinglePx + 1));
        assertEquals(10, TrainAvCalFragment.sFragment.mDateRowSelected);
        assertEquals(21, MyTrainListView.sNumRows);

        ((Spinner) frag.findViewById(R.id.quota_spinner)).setSelection(1);
        Host.settle();
        assertEquals(1, MyTrainListView.sQuotaID);
        body = new Rec();
        MyTrainListView.drawPic(0, body);
        assertEquals(" 3A 2A 1A ", body.texts.get(0));

        // the header opens the leg's circle, drawn at the screen's centre; a tap inside it opens that leg
        Activity cal = Host.top();
        tap(find(frag, MyTrainHeaderView.class), 5, 5);
        // r is the smallest of 4/9 of the screen width, 175 * px and 4/9 of the screen height. For
        // example, at 480 x 800 with px 1, r = 175, and the tap lands at about (240 - 85 - 87.5,
        // 175) = (67.5, 175).
        float px = MyOtherUtils.sSinglePx, r = Math.min(Math.min(MyOtherUtils.sScreenWidth * 4 / 9, 175 * px), MyOtherUtils.sScreenHeight * 4 / 9);
        tap(list, MyOtherUtils.sScreenWidth / 2 - 85 * px - r / 2, r);
        // The tap inside the circle opens a new TrainActivity for the leg, ending at station 117.
        assertNotEquals(cal, Host.top());
        assertEquals(117, ((TrainActivity) Host.top()).mToStationID);
    }

    /**
     * Queries the app's own content provider at the trnhist URI. The record test reads this
     * cursor's TrainDescription column to find the train it stored.
     */
    static Cursor db() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://org.renvolix.railcal.datasrc/trnhist"), null, "5", new String[]{"0"}, null);
    }

    /** Dates the cached rows of a table back by the given seconds (the app reads the wall clock). */
    static void age(String table, String column, int seconds) {
        // Subtracts from the column in every row of the table, so later freshness checks see the
        // rows as that much older. The table and column are spliced into the SQL; only the amount
        // is bound.
        Base.sMainDb.execSQL("UPDATE " + table + " SET " + column + " = " + column + " - ?", new Object[]{seconds});
    }

    /** A train record of n comma-separated fields whose field 58 is a polyline of the given length. */
    static String record(int train, String number, int n, int polyline) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Field 0 is the train id, 1 the number, 2 the name, 11 the station list and 58 the
            // polyline; all other fields are "1". new String(new char[n]).replace('\0', 'p')
            // yields n 'p' characters, and an empty string when n is 0.
            b.append(i == 0 ? "" : ",").append(i == 0 ? String.valueOf(train) : i == 1 ? number : i == 2 ? "Test Express"
                    : i == 11 ? "101:New Delhi;117:Mumbai Central" : i == 58 ? new String(new char[polyline]).replace('\0', 'p') : "1");
        }
        // The record is wrapped as a one-element JSON array. Every call here appends "|||[]" to
        // it.
        return new JSONArray().put(b.toString()).toString();
    }

    /** Train.update/runQuery: exactly 59 fields and a polyline of at most 50000 characters; "" stores nothing; 5 days. */
    @Test
    public void trainRecordNeedsFiftyNineFieldsAndKeepsFiveDays() throws Exception {
        db();
        Train.update(502, 101, 117, record(502, "12952", 59, 50000) + "|||[]");
        Cursor c = Train.runQuery(502, 101, 117, 0);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("12952", c.getString(c.getColumnIndex("trainNumber")));
        // A polyline of exactly 50000 characters is stored whole.
        assertEquals(50000, c.getString(c.getColumnIndex("polyline")).length());
        // Station ids 0 and 0 still find the cached train.
        assertNotNull(Train.runQuery(502, 0, 0, 0));
        Cursor hist = db();
        boolean listed = false;
        for (hist.moveToFirst(); !hist.isAfterLast(); hist.moveToNext()) {
            // The history lists the train as number/name.
            listed |= hist.getString(hist.getColumnIndex("TrainDescription")).equals("12952/Test Express");
        }
        assertTrue(listed);

        // Each bad record is rejected on its own: 58 fields, 60 fields, or a 50001-character
        // polyline.
        for (String bad : new String[]{record(503, "12002", 58, 10), record(503, "12002", 60, 10), record(503, "12002", 59, 50001)}) {
            Train.update(503, 101, 110, bad + "|||[]");
            assertNull(bad.substring(0, 40), Train.runQuery(503, 101, 110, 0));
        }
        Train.update(504, 110, 101, "");
        // An empty payload stores nothing, so even the stale-allowing query with last argument 1
        // returns null.
        assertNull(Train.runQuery(504, 110, 101, 1));

        // 5 days plus 60 seconds puts the row just past the five-day limit. Query 0 then returns
        // null, while query 1 still returns it.
        age("Train", "UpdatedOnNum", 5 * 86400 + 60);
        assertNull(Train.runQuery(502, 101, 117, 0));
        assertNotNull(Train.runQuery(502, 101, 117, 1));
    }

    /** Reads of raw resources, in order: the coach and loco icons MyRakeView picks. */
    static List<Integer> rake(String loco, String rake) {
        final Context app = RuntimeEnvironment.getApplication();
        final List<Integer> ids = new ArrayList<>();
        // Overriding openRawResource records every raw resource id the view opens, in order.
        final Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                ids.add(id);
                return super.openRawResource(id);
            }
        };
        MyOtherUtils.setScreenMetrics(app);
        // The wrapper hands the view the recording Resources instead of the app's own.
        MyRakeView v = new MyRakeView(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        // A 1 x 1 layout size is set before init(loco, "", rake).
        v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        v.init(loco, "", rake);
        return ids;
    }

    /** MyRakeView: tokens up to the first '|', tested in order; unknown ones skipped; a later loco ends the rake. */
    @Test
    public void rakeTokensPickCoachIconsAndLocoType() {
        // WAP7's loco icon is read first, then one icon for each recognised token. XYZ adds none,
        // and nothing after LOCO, including "|A1", adds an icon.
        assertEquals(java.util.Arrays.asList(R.raw.locoe, R.raw.gen, R.raw.a3, R.raw.pc, R.raw.pc, R.raw.eog, R.raw.eog,
                R.raw.s2, R.raw.sl, R.raw.cc, R.raw.cc, R.raw.ex, R.raw.a3, R.raw.fc, R.raw.fc, R.raw.a2, R.raw.a1),
                rake("WAP7", "ENG-GS12 G1,PC PS SLR1 EOG D3 S10 C1 J2 E1 B2 FC F1 A1 H1 XYZ LOCO EOG|A1"));
        // The loco string alone picks the first icon: locod for WDP4D and for "", and locode for
        // WAG9/WDG4.
        assertEquals(java.util.Arrays.asList(R.raw.locod), rake("WDP4D", "LOCO ENG A1"));
        assertEquals(java.util.Arrays.asList(R.raw.locode, R.raw.a1), rake("WAG9/WDG4", "LOCO H1"));
        assertEquals(java.util.Arrays.asList(R.raw.locod), rake("", "LOCO"));
    }

    /** TrainTTFragment: each halt's intermediate stations fold on their own; an intermediate row maps without its '#'. */
    @Test
    public void timetableGroupsFoldApartAndIntermediateRowsMap() throws Exception {
        open(503, 101, 110, 1);
        ListView tt = TrainTTFragment.sFragment.getListView();
        String[] heads = new String[tt.getCount()];
        // Only each row's first field is kept. Group rows appear between every pair of halts, even
        // with 0 stations.
        for (int i = 0; i < heads.length; i++) heads[i] = row(tt, i).replaceAll(",.*", "");
        assertEquals("[101, 2 intermediate stations, 105, 0 intermediate stations, 106, 0 intermediate stations, 107, "
                + "0 intermediate stations, 108, 1 intermediate stations, 110]", java.util.Arrays.toString(heads));
        // Row 9 is expanded first, so expanding row 1 afterwards shifts the later groups. Its two
        // stations land at rows 2 and 3, and 109 moves from row 10 to row 12.
        tt.performItemClick(null, 9, 0);
        Host.settle();
        tt.performItemClick(null, 1, 0);
        Host.settle();
        assertTrue(row(tt, 3), row(tt, 2).startsWith("103,#,") && row(tt, 3).startsWith("104,#,") && row(tt, 12).startsWith("109,#,"));
        tt.performItemClick(null, 1, 0);
        Host.settle();
        // Folding row 1 leaves 11 rows plus 109's one, with 109 back at row 10.
        assertEquals(12, tt.getCount());
        assertTrue(row(tt, 10), row(tt, 10).startsWith("109,#,#BINA,"));
        tt.performItemClick(null, 10, 0);
        Host.settle();
        Marker m = (Marker) last((MapView) TrainMapFragment.sFragment.getView().findViewById(R.id.mapview));
        // The marker's title uses the station's name, not the "#BINA" text of the row.
        assertTrue(m.getTitle(), m.getTitle().matches("Bina Junction\nArr: \\d\\d:\\d\\d\nDep: \\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_stn1, iconRes(m));
    }

    /** StatService and TrainStat: the enquiry reply's clean-up, a stale session, an unknown train, a 3-hour cache. */
    @Test
    public void liveStatusCleanupErrorFormsAndCache() throws Exception {
        StatService svc = new StatService();
        Bundle a = new Bundle();
        a.putString("trainNumber", "12952");
        // An empty cookie starts a fresh session. The reply then carries one to three departures,
        // the first with stations.
        StatService.cookie = "";
        JSONObject ok = new JSONObject(svc.getTrain(a));
        int n = ok.getJSONArray("lkls").length();
        assertTrue(ok.toString(), n > 0 && n <= 3 && ok.getJSONArray("lkls").getJSONObject(0).getJSONArray("stns").length() > 0);
        StatService.cookie = "SERVERID=0";
        // A SERVERID cookie yields "Captcha" and clears the cookie. An empty train number also
        // yields "Captcha".
        assertEquals("Captcha", svc.getTrain(a));
        assertEquals("", StatService.cookie);
        a.putString("trainNumber", "");
        assertEquals("Captcha", svc.getTrain(a));

        db();
        // Train number 99999 with an empty polyline is cached, so the status tap shows no
        // departures and stores nothing.
        Train.update(502, 101, 117, record(502, "99999", 59, 0) + "|||[]");
        open(502, 101, 117, 2);
        View frag = TrainStatFragment.sFragment.getView();
        tap(frag.findViewById(R.id.btnStat), 5, 5);
        assertEquals("Refresh Running Status|", texts(frag));
        assertNull(TrainStat.runQuery(502));

        // An empty reply is not stored, and update returns null.
        assertNull(TrainStat.update(502, ""));
        TrainStat.update(502, ok.toString());
        Cursor c = TrainStat.runQuery(502);
        c.moveToFirst();
        assertEquals(ok.toString(), c.getString(0));
        // 3 hours plus 60 seconds puts the row past the 3-hour limit.
        age("TrainStat", "UpdatedOnNum", 3 * 3600 + 60);
        assertNull(TrainStat.runQuery(502));
    }

    /** J8's session cookie: every Set-Cookie line of a reply is read, not as many lines as there are header names. */
    @Test
    public void everySetCookieLineIsRead() throws Exception {
        // Port 0 picks a free port. The handler sends five Set-Cookie lines under one header name.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            for (char c = 'a'; c <= 'e'; c++) ex.getResponseHeaders().add("Set-Cookie", c + "=1; Path=/");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        s.start();
        try {
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            MyUrlGet get = new MyUrlGet(url);
            get.getIR();
            MyUrlFormSubmit post = new MyUrlFormSubmit(url);
            post.submitIRI();
            // Both the GET and the form POST join all five cookies as "name=value; " pairs and
            // drop the Path attribute.
            assertEquals("a=1; b=1; c=1; d=1; e=1; |a=1; b=1; c=1; d=1; e=1; ", get.getFullCookie() + "|" + post.getFullCookie());
        } finally {
            s.stop(0);
        }
    }

    static String leg(int from, int to, int fromSeq, int toSeq, String colHeader) throws Exception {
        // ColHeader is passed through verbatim, so callers set the leg's '-'-separated header.
        return new JSONObject().put("FromStationID", from).put("ToStationID", to).put("TrainNumber", "12952")
                .put("TrainName", "New Delhi Mumbai Rajdhani").put("FromSeq", fromSeq).put("ToSeq", toSeq)
                .put("StationList", "101:New Delhi;113:Kota Junction;114:Ratlam Junction;115:Vadodara Junction;116:Surat;117:Mumbai Central")
                .put("ColHeader", colHeader).put("RunDateFromNum", 0).put("RunDateToNum", 0).put("TrainType", 2)
                .put("DepartureDaysOfWeek", 127).put("AvlClasses", "578").put("FetchClasses", "578").toString();
    }

    /** Checking a leg's freshness leaves no database cursor open. */
    @Test
    public void trainCalendarLegCheckClosesCursor() throws Exception {
        db();
        TrainAvCal.updateTT(502, leg(113, 115, 2, 4, "KOTA-BRC-113-115-Kota Junction-Vadodara Junction-21:45/04:10-527km 6h 25m-1305-1-127-1690-2-127-1-527-385-2-3A Rs1200"));
        // ForumTest.leftOpen collects what the lambda leaves open, and no cursor is expected.
        assertEquals(0, ForumTest.leftOpen(() -> { TrainAvCal.runQuery(502, 113, 115, 0).close(); return null; }).size());
    }

    /** TrainAvCal: "" / "{}" / a missing key store nothing; a fresh leg returns every leg; ColHeader's last field keeps '-'. */
    @Test
    public void trainCalendarLegsCacheAndColumnHeader() throws Exception {
        db();
        TrainAvCal.updateTT(502, leg(113, 115, 2, 4, "KOTA-BRC-113-115-Kota Junction-Vadodara Junction-21:45/04:10-527km 6h 25m-1305-1-127-1690-2-127-1-527-385-2-3A Rs1200"));
        // The last ColHeader field, "3A Rs-2650 - 2A Rs-3920", itself contains '-'. It must come
        // back whole, as the header assertion below shows.
        TrainAvCal.updateTT(502, leg(101, 117, 1, 6, "NDLS-BCT-101-117-New Delhi-Mumbai Central-16:55/08:35-1384km 15h 40m-1015-3-127-1955-3-127-1-1384-940-4-3A Rs-2650 - 2A Rs-3920"));
        TrainAvCal.updateTT(502, "");
        TrainAvCal.updateTT(502, "{}");
        JSONObject noClasses = new JSONObject(leg(114, 116, 3, 5, "x"));
        noClasses.remove("AvlClasses");
        TrainAvCal.updateTT(502, noClasses.toString());
        // An empty payload, "{}" and a leg without AvlClasses each store nothing, so the 114-116
        // leg is absent.
        assertNull(TrainAvCal.runQuery(502, 114, 116, 0));
        Cursor legs = TrainAvCal.runQuery(502, 113, 115, 0);
        // A fresh 113-115 leg returns every leg of the train, 2 in all, with the 101 leg first.
        assertEquals(2, legs.getCount());
        legs.moveToFirst();
        assertEquals(101, legs.getInt(legs.getColumnIndex("FromStationID")));
        // Writing availability for the unstored 114-116 leg adds no leg row.
        TrainAvCal.update(502, 114, 116, "[\"3001!\"]", 0);
        assertEquals(2, TrainAvCal.runQuery(502, 0, 0, 1).getCount());

        open(502, 101, 117, 4);
        // The calendar opens with one column per cached leg.
        assertEquals(2, MyTrainListView.sExpanded.size());
        View list = find(TrainAvCalFragment.sFragment.getView(), MyTrainListView.class);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding 700 ms is a long press, beyond Android's default long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.settle();
        Rec head = new Rec();
        MyTrainListView.drawPicHeader(0, head);
        // The four header texts are the stations, the times, distance and duration, and the fares.
        assertEquals("[NDLS - BCT, Dep:16:55/Arr:08:35, 1384km 15h 40m, 3A Rs-2650 - 2A Rs-3920]", head.texts.toString());

        // Legs older than five days fail query 0 but are still returned by query 1.
        age("TrainAvCal", "TTUpdatedOnNum", 5 * 86400 + 60);
        assertNull(TrainAvCal.runQuery(502, 113, 115, 0));
        assertEquals(2, TrainAvCal.runQuery(502, 113, 115, 1).getCount());
    }
}
