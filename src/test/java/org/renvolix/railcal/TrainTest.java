package org.renvolix.railcal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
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
import org.renvolix.railcal.ui.mycontrols.MyTrainListView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /** Opens the train screen as the search does, after the launcher has put the app online. */
    static TrainActivity open(int train, int from, int to, int tab) throws Exception {
        MainTest.launch();
        Bundle b = new Bundle();
        b.putInt("trainID", train);
        b.putInt("fromStationID", from);
        b.putInt("toStationID", to);
        b.putInt("initTab", tab);
        return (TrainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class).putExtras(b));
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        Host.texts(v, sb);
        return sb.toString();
    }

    static String row(ListView lv, int i) {
        Cursor c = (Cursor) lv.getItemAtPosition(i);
        return c.getString(c.getColumnIndex("text"));
    }

    /** A finger tap at (x, y) in v, with the time a gesture detector needs to confirm it. */
    static void tap(View v, float x, float y) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.settle();
    }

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
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    static Overlay last(MapView map) {
        return map.getOverlays().get(map.getOverlays().size() - 1);
    }

    static int iconRes(Marker m) {
        return shadowOf(m.getIcon()).getCreatedFromResId();
    }

    /** J7: details, a timetable whose intermediate stations fold, crossings, another range, the return train. */
    @Test
    public void trainDetailsTimetableCrossingsRangeAndReturn() throws Exception {
        TrainActivity act = open(506, 101, 129, 0);
        String main = texts(TrainMainFragment.sFragment.getView());
        assertTrue(main, main.startsWith("Rajdhani|From|New Delhi|To|Howrah Junction|Departs: 16:50|"));
        assertTrue(main, main.contains("Pantry Car|Catering|WAP7|Rake shared with 12301 Howrah Rajdhani Express|Ratings|"));

        ListView tt = TrainTTFragment.sFragment.getListView();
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
        assertTrue(row(xo, 3), row(xo, 3).matches("127,.*,1\\|\\d+\\|12301 Howrah Rajdhani Express\\|Halt \\d\\d:\\d\\d;,.*"));

        Spinner to = (Spinner) TrainMainFragment.sFragment.getView().findViewById(R.id.toStation);
        to.setSelection(1);
        Host.settle();
        assertNotEquals(act, Host.top());
        act = (TrainActivity) Host.top();
        assertEquals(125, act.mToStationID);
        main = texts(TrainMainFragment.sFragment.getView());
        assertTrue(main, main.startsWith("Rajdhani|From|New Delhi|To|Kanpur Central|"));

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
        assertEquals("Refresh Running Status|", texts(frag));
        tap(btn, 5, 5);
        String s = texts(frag);
        assertTrue(s, s.matches("Refresh Running Status\\|Status Updated: just now\\|"
                + "(Dep \\w{3} \\d\\d \\w{3}\\|[^|]+\\|\\d\\d:\\d\\d\\|(on time|\\d+m (late|early))\\|){3}Tap a departure.*"));
        Cursor stored = TrainStat.runQuery(502);
        assertNotNull(stored);

        TrainStat.update(502, "{\"updatedOnNum\":1,\"lkls\":[]}");
        tap(btn, 5, 5);
        stored = TrainStat.runQuery(502);
        stored.moveToFirst();
        assertEquals(3, new JSONObject(stored.getString(0)).getJSONArray("lkls").length());

        tap(frag.findViewById(R.id.card1), 5, 5);
        ListView stns = TrainStatFragment.sFragment.getListView();
        assertEquals(11, stns.getCount());
        assertEquals("NDLS", new JSONObject(row(stns, 0)).getString("code"));
        assertTrue(texts(frag).startsWith("Dep "));
    }

    /** J9: the route line over the tile host's tiles; a timetable row and a status row put their markers on it. */
    @Test
    public void routeMapShowsLineTilesAndMarkers() throws Exception {
        TrainActivity act = open(502, 101, 117, 3);
        MapView map = (MapView) TrainMapFragment.sFragment.getView().findViewById(R.id.mapview);
        Polyline line = (Polyline) map.getOverlays().get(1);
        assertEquals(10, line.getActualPoints().size());
        assertEquals(28.6431, line.getActualPoints().get(0).getLatitude(), 1e-4);
        assertEquals(72.8196, line.getActualPoints().get(9).getLongitude(), 1e-4);
        map.draw(new Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        long end = System.nanoTime() + 20_000_000_000L;
        while (new SqlTileWriter().getRowCount("MyTiles") == 0 && System.nanoTime() < end) Thread.sleep(100);
        assertTrue(new SqlTileWriter().getRowCount("MyTiles") > 0);

        ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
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
        assertEquals(1, MyTrainListView.sExpanded.size());
        ((Spinner) frag.findViewById(R.id.fromStation)).setSelection(1);
        ((Spinner) frag.findViewById(R.id.toStation)).setSelection(3);
        Host.settle();
        frag.findViewById(R.id.btnAddToCal).performClick();
        Host.settle();
        Rec head = new Rec();
        MyTrainListView.drawPicHeader(0, head);
        MyTrainListView.drawPicHeader(1, head);
        assertEquals("NDLS - BCT", head.texts.get(0));
        assertEquals("KOTA - BRC", head.texts.get(4));

        MyTrainListView list = find(frag, MyTrainListView.class);
        tap(list, 5, 5);
        tap(list, 5, 5);
        assertTrue(MyTrainListView.sExpanded.get(0));
        Rec body = new Rec();
        MyTrainListView.drawPic(0, body);
        assertEquals(122, body.texts.size());
        assertTrue(body.texts.get(1), body.texts.get(1).matches(".*(WL#|RAC|Avl) \\d+.*"));
        Cursor legs = TrainAvCal.runQuery(502, 0, 0, 1);
        legs.moveToFirst();
        assertEquals(101, legs.getInt(legs.getColumnIndex("FromStationID")));
        assertTrue(legs.getString(legs.getColumnIndex("Path")).startsWith("[\""));

        tap(find(frag, MyTrainDateView.class), 5, 10.5f * (17 * org.renvolix.railcal.utilities.MyOtherUtils.sSinglePx + 1));
        assertEquals(10, TrainAvCalFragment.sFragment.mDateRowSelected);
        assertEquals(21, MyTrainListView.sNumRows);

        ((Spinner) frag.findViewById(R.id.quota_spinner)).setSelection(1);
        Host.settle();
        assertEquals(1, MyTrainListView.sQuotaID);
        body = new Rec();
        MyTrainListView.drawPic(0, body);
        assertEquals(" 3A 2A 1A ", body.texts.get(0));
    }
}
