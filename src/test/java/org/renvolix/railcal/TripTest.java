/*
 * Robolectric tests of trip tracking: a trip is started from the Trip tab form or from a PNR, then
 * locations reach LocationListenerService through its PendingIntent or its static process method,
 * and the tests check the trip screen, notification 4, shared preferences and the stored route.
 * Each test gets a freshly booted host from boot(). The UI tests launch MainActivity and call
 * Host.settle after each action, so queued work finishes before anything is read. The other tests
 * write preferences such as TripLatLng and jsonLoc themselves and start TripActivity, or call
 * process, without the UI.
 */
package org.renvolix.railcal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.services.LocationListenerService;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.PNRFragment;
import org.renvolix.railcal.ui.TripActivity;
import org.renvolix.railcal.ui.TripFragment;
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.ui.TripStatFragment;
import org.renvolix.railcal.utilities.GetNet;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.renvolix.railcal.Host.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * The Robolectric application, read again after each boot. It is used for preferences, the
     * content resolver and system services.
     */
    Application app;

    @Before
    public void boot() throws Exception {
        // The host is booted before the application is read, so each test starts from the state
        // Host.boot sets up.
        Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Relies on MainActivity.sMainActivity from an earlier launch. Settling after the page change
     * lets the fragment on that page exist before a caller reads its static sFragment.
     */
    static void tab(int i) throws Exception {
        ((ViewPager) MainActivity.sMainActivity.findViewById(R.id.pager)).setCurrentItem(i);
        Host.settle();
    }

    static void login() throws Exception {
        // Page 2 holds the login form. The typed values are test credentials posted by the login
        // button.
        tab(2);
        ((EditText) MainActivity.sMainActivity.findViewById(R.id.email)).setText("ravi@mail.example");
        ((EditText) MainActivity.sMainActivity.findViewById(R.id.pwd)).setText("rail123");
        MainActivity.sMainActivity.findViewById(R.id.btnLogin).performClick();
        // Settling lets the login reply arrive before the next step needs a logged-in user.
        Host.settle();
    }

    /** Types into a suggestion field and picks the first suggestion. */
    static void pick(AutoCompleteTextView f, String text) throws Exception {
        f.setText(text);
        Host.settle();
        // The item click listener is called directly with position 0 and the adapter's first id,
        // so no dropdown has to be shown. The text is set and settled first so the adapter has
        // filtered to matching suggestions.
        f.getOnItemClickListener().onItemClick(null, null, 0, f.getAdapter().getItemId(0));
        Host.settle();
    }

    /** A fix as Play services delivers it: the service's PendingIntent sent with a LocationResult. */
    void fix(double lat, double lng, long time) throws Exception {
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(time);
        // The extra uses the key Play services uses for a LocationResult, so the service reads
        // this location as it would read a real update.
        Intent fill = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(loc)));
        // Sending with a fill-in intent merges the extra into the service intent and starts the
        // service. FLAG_UPDATE_CURRENT matches the service's own PendingIntent.
        PendingIntent.getService(app, 0, new Intent(app, LocationListenerService.class), PendingIntent.FLAG_UPDATE_CURRENT)
                .send(app, 0, fill);
        Host.settle();
    }

    /** J20: the Trip tab's form starts a trip diary: its post is queued and TripActivity shows the trip. */
    @Test
    public void tripTabStartsTripDiary() throws Exception {
        MainTest.launch();
        login();
        tab(3);
        View form = TripFragment.sFragment.getView();
        // Train, then From, then To are picked in that order; each pick settles before the next
        // field is filled.
        pick((AutoCompleteTextView) form.findViewById(R.id.train), "12951");
        pick((AutoCompleteTextView) form.findViewById(R.id.fromstation), "Surat");
        pick((AutoCompleteTextView) form.findViewById(R.id.tostation), "Kota");
        form.findViewById(R.id.btnTripCreate).performClick();
        Host.settle();

        // Creating the trip replaces the main screen, so the top activity is the trip.
        Activity trip = Host.top();
        assertTrue(trip instanceof TripActivity);
        String shown = texts(trip.getWindow().getDecorView());
        // Host.texts returns the visible texts separated by '|', so these checks read as a walk
        // through the screen from the toolbar down.
        assertTrue(shown, shown.startsWith("Trip|Stations|Train|Map|End Trip|"));
        assertTrue(shown, shown.contains("|From|Surat|To|Kota Junction|Departs: 19:43|"));
        org.osmdroid.views.MapView map = TrainTest.find(trip.getWindow().getDecorView(), org.osmdroid.views.MapView.class);
        // Overlay 1 is the route line. At least four points means a route was drawn, not just a
        // segment between two stations.
        org.osmdroid.views.overlay.Polyline line = (org.osmdroid.views.overlay.Polyline) map.getOverlays().get(1);
        assertTrue(line.getActualPoints().size() >= 4);
        ListView stations = TripStatFragment.sFragment.getListView();
        // Seven rows run from the boarding station to the destination. Column 3 of each row holds
        // that row's JSON, here the last row's Stn.
        assertEquals(7, stations.getCount());
        assertEquals("Kota Junction", new JSONObject(((Cursor) stations.getItemAtPosition(6)).getString(3)).getString("Stn"));
        // The trip stores the PNR-like JSON with the destination ID. processMatchesFixToRoute
        // seeds the same preference to give the service its destination.
        assertEquals(113, new JSONObject(GetNet.getPref(app, "pnrJSONContent", "")).getInt("toStationID"));
        assertTrue(GetNet.getPrefInt(app, "TripID", 0) != 0);

        // urlq is the queue of pending posts. Exactly one row means the trip diary post was queued
        // once.
        Cursor q = app.getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/urlq"), null, "1", new String[]{"1"}, null);
        assertEquals(1, q.getCount());
        q.moveToFirst();
        assertTrue(q.getString(q.getColumnIndex("Url")).endsWith("/bp"));
        JSONObject post = new JSONObject(q.getString(q.getColumnIndex("Params")));
        // The post body carries the trip diary flag and the train and boarding station IDs of the
        // picked values.
        assertEquals("1", post.getString("TripDiary"));
        assertEquals(501, post.getInt("TrainIDBlog"));
        assertEquals(116, post.getInt("FromStationIDBlog"));
    }

    /**
     * J21: a trip started from a PNR follows the location fixes (position, delay, next halt, ETA, notification 4,
     * the stations list) until End Trip, after which the Trip tab shows its form again. The train was looked at on
     * another leg first, so the trip's own leg must give the route.
     */
    @Test
    public void locationFixesTrackTripUntilEndTrip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity main = MainTest.launch();
        // The activity is finished at once; only the data it loads for the 116 to 113 leg matters.
        Host.start(new Intent(main, TrainActivity.class).putExtra("trainID", 501).putExtra("fromStationID", 116)
                .putExtra("toStationID", 113)).finish();
        Host.settle();
        tab(1);
        ((TextView) PNRFragment.sFragment.getView().findViewById(R.id.pnrnumber)).setText("4521387960");
        PNRFragment.sFragment.getView().findViewById(R.id.btnPNR).performClick();
        Host.settle();
        Host.top().findViewById(R.id.btnTrip).performClick();
        Host.settle();
        Activity trip = Host.top();
        assertTrue(trip instanceof TripActivity);

        // The location lies 74 km past Mumbai Central and 173 km short of Surat on this route. It
        // uses the current wall clock, so the delay varies from run to run.
        fix(19.6403, 72.8260, new java.util.Date().getTime());
        JSONObject loc = new JSONObject(GetNet.getPref(app, "jsonLoc", ""));
        String title = loc.getString("title");
        // The expected ETA is Surat's scheduled 19:38 (1178 minutes) plus the delay the service
        // stored. For example, a delay of 30 gives 1208 minutes, formatted as 20:08.
        String eta = org.renvolix.railcal.utilities.MyOtherUtils.fmtArrDepTime(19 * 60 + 38 + loc.getInt("delay"));
        String shown = texts(trip.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|Mumbai Central 74 km<-->173 km Surat|Next Halt: Surat. 173 km. ETA: " + eta
                + "|Dest: New Delhi. 1294 km. ETA: "));
        // Which title appears depends on the clock, so either form is accepted.
        assertTrue(shown, title.equals("On Time") || title.startsWith("Late: "));
        assertEquals(title, ((TextView) trip.findViewById(R.id.trip_header)).getText().toString());
        // Notification 4 is the trip notification. Its title and text mirror jsonLoc's title and
        // content.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals(title, shadowOf(n).getContentTitle());
        assertEquals("Mumbai Central 74 km<-->173 km Surat", shadowOf(n).getContentText());
        ListView stations = TripStatFragment.sFragment.getListView();
        // Row 1 of the stations list is the train's current position, placed after the boarding
        // station.
        JSONObject here = new JSONObject(((Cursor) stations.getItemAtPosition(1)).getString(3));
        assertEquals("Mumbai Central 74 km<-->173 km Surat", here.getString("content"));

        trip.findViewById(R.id.btnTripEnd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(Host.top() instanceof MainActivity);
        // A new MainActivity is shown, not the one launched at the start.
        assertTrue(Host.top() != main);
        // Ending the trip clears TripID and jsonLoc. The Trip tab then shows its form and hides
        // the progress message.
        assertEquals(0, GetNet.getPrefInt(app, "TripID", 0));
        assertEquals("", GetNet.getPref(app, "jsonLoc", ""));
        assertEquals(View.VISIBLE, TripFragment.sFragment.getView().findViewById(R.id.tripLayout).getVisibility());
        assertEquals(View.GONE, TripFragment.sFragment.getView().findViewById(R.id.tripProgressMessage).getVisibility());
    }

    /** The trip's posts are grouped by their own dates: an old reply folds into "1 old posts", which opens on that reply. */
    @Test
    public void tripPostsFoldByTheirDates() throws Exception {
        // The first lambda edits the seeded data before the second runs against it.
        MenuTest.withData(d -> {
            // Entry 8 of the posts list is the one tied to the PNR used below.
            JSONArray posts = d.getJSONArray("posts").getJSONObject(8).getJSONArray("posts"); // the PNR's entry, 9101
            // Seven posts, oldest first. The two largest ages stand far apart from the rest.
            int[] ago = {400000, 300000, 7200, 5000, 1200, 1000, 900};
            // put(i, …) replaces entries 0 to 6, so the entry holds exactly these posts from user
            // 7003.
            for (int i = 0; i < ago.length; i++) posts.put(i, new JSONObject().put("user", 7003).put("to", 0).put("ago", ago[i]).put("text", "Post " + i));
        }, () -> {
            MainTest.launch();
            login();
            // The trip is opened straight from the PNR; refresh 0 is passed along with it.
            Activity trip = Host.start(new Intent(app, TripActivity.class).putExtra("pnrNumber", 4521387960L).putExtra("refresh", 0));
            ViewGroup blog = (ViewGroup) trip.findViewById(R.id.layout_blog);
            assertEquals(7, blog.getChildCount());
            // Child 1 is the folded summary, holding the one old reply. The next child is already
            // reply 2, so reply 1 is the hidden one.
            assertEquals("1 old posts|", texts(blog.getChildAt(1)));
            assertTrue(texts(blog.getChildAt(2)).startsWith("Re# 2|"));
            blog.getChildAt(1).findViewById(R.id.summaryText).performClick();
            Host.settle();
            // Clicking the summary's text replaces it with reply 1 in the same position.
            assertTrue(texts(blog.getChildAt(1)), texts(blog.getChildAt(1)).startsWith("Re# 1|"));
        });
    }

    /** The train's position between two intermediate stations leaves both under the next summary, folded or open. */
    @Test
    public void positionInsideAGapKeepsItsIntermediates() throws Exception {
        JSONArray route = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // S0 and S3 are halts (i % 3 == 0) with seqSub 0. S1 and S2 are non-halts with seqSub
            // 1 and 2 under seqMain 1; S3 starts seqMain 2. So S1 and S2 are the intermediates
            // between the two halts.
            route.put(new JSONObject().put("index", i).put("seqMain", i == 3 ? 2 : 1).put("seqSub", i % 3).put("Halt", i % 3 == 0 ? 1 : 0)
                    .put("Lat", 20 + 0.1 * i).put("Lng", 75.0).put("Stn", "S" + i).put("StnID", i + 1).put("Km", 10000 * i)
                    .put("ArrMins", 600 + 10 * i).put("DepMins", 605 + 10 * i));
        }
        GetNet.setKeyValue(app, "TripLatLng", route.toString());
        // kmAbs 15000 lies between S1 at 10000 and S2 at 20000, and index1 1 names S1 as the point
        // behind the train.
        GetNet.setPref(app, "jsonLoc", new JSONObject().put("kmAbs", 15000).put("index1", 1).put("content", "S1 5 km<-->5 km S2")
                .put("delay", 0).put("lat", 20.15).put("lng", 75.0).toString());
        Host.start(new Intent(app, TripActivity.class));
        // init rebuilds the list from TripLatLng and jsonLoc just written.
        TripStatFragment.sFragment.init();
        ListView stations = TripStatFragment.sFragment.getListView();
        // Four rows: S0, the position, the summary of the two intermediates, then S3.
        assertEquals(4, stations.getCount());
        assertEquals("2 intermediate stations", new JSONObject(((Cursor) stations.getItemAtPosition(2)).getString(3)).getString("content"));
        // Opening the summary adds S1 and S2, giving six rows.
        stations.performItemClick(null, 2, 0);
        assertEquals(6, stations.getCount());
    }

    /**
     * Epoch milliseconds of hour h and minute m on one fixed day in the India time zone. Schedule
     * minutes such as 600 then line up with 10:00 of that day.
     */
    static long ist(int h, int m) {
        return ZonedDateTime.of(2024, 3, 5, h, m, 0, 0, ZoneId.of("Asia/Kolkata")).toEpochSecond() * 1000;
    }

    /**
     * LocationListenerService.process: the nearest points of the route, the next halt before the destination, the
     * delay against the schedule (at a station, between two, or from the day before), the sound at a halt, and a fix
     * off the route that is dropped.
     */
    @Test
    public void processMatchesFixToRoute() throws Exception {
        String[] stn = {"Alpha", "Bravo", "Charlie", "Delta"};
        // Arrival and departure minutes per station; 0 marks no arrival at the start and no
        // departure at the end.
        int[][] t = {{0, 600}, {0, 630}, {660, 665}, {720, 0}};
        JSONArray route = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // Bravo is the only non-halt. Stations lie 0.45° of latitude apart and 50000 apart in
            // Km.
            route.put(new JSONObject().put("index", i).put("seqMain", "" + (i + 1)).put("seqSub", "0").put("Halt", i == 1 ? 0 : 1)
                    .put("Lat", 20 + 0.45 * i).put("Lng", 75.0).put("Stn", stn[i]).put("StnID", i + 1).put("Km", 50000 * i)
                    .put("ArrMins", t[i][0]).put("DepMins", t[i][1]));
        }
        GetNet.setKeyValue(app, "TripLatLng", route.toString());
        // Destination ID 3 is Charlie, so Delta lies past the destination.
        GetNet.setPref(app, "pnrJSONContent", new JSONObject().put("toStationID", 3).toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // At Alpha at 10:20 against a 10:00 departure, the delay is 20. The next halt skips Bravo,
        // a non-halt, and is Charlie: 99818 away, arriving at 660. A sound is set on notification
        // 4 for this call.
        LocationListenerService.process(app, at(20.0, 75.0, ist(10, 20)), true);
        JSONObject j = new JSONObject(GetNet.getPref(app, "jsonLoc", ""));
        assertEquals("Late: 20m|@ Alpha|20|Charlie|99818|660|Charlie", j.getString("title") + "|" + j.getString("content") + "|"
                + j.getInt("delay") + "|" + j.getString("stnNext") + "|" + j.getInt("kmNext") + "|" + j.getInt("arrMinsNext") + "|" + j.getString("stnDest"));
        assertNotNull(shadowOf(nm).getNotification(4).sound);

        // Latitude 20.7 lies between Bravo (20.45) and Charlie (20.9), so index1 is 1 and index2
        // is 2. The delay of 14 is stored back into Charlie's ArrDelay, and this notification has
        // no sound.
        LocationListenerService.process(app, at(20.7, 75.0, ist(11, 0)), true);
        j = new JSONObject(GetNet.getPref(app, "jsonLoc", ""));
        assertEquals("Late: 14m|Bravo 27 km<-->22 km Charlie|1|2|Charlie", j.getString("title") + "|" + j.getString("content") + "|"
                + j.getInt("index1") + "|" + j.getInt("index2") + "|" + j.getString("stnNext"));
        assertNull(shadowOf(nm).getNotification(4).sound);
        assertEquals(14, new JSONArray(GetNet.getKeyValue(app, "TripLatLng")).getJSONObject(2).getInt("ArrDelay"));

        LocationListenerService.process(app, at(20.0, 75.0, ist(7, 0)), false);
        // At Alpha at 07:00, 3 hours before departure, the delay counts from the day before: 420 +
        // 1440 − 600 = 1260 minutes, shown as 21h 0m.
        assertEquals("Late: 21h 0m", new JSONObject(GetNet.getPref(app, "jsonLoc", "")).getString("title"));

        // This location is far from every route point, so it is dropped and jsonLoc keeps the
        // previous title.
        LocationListenerService.process(app, at(25.0, 80.0, ist(12, 0)), false);
        assertEquals("Late: 21h 0m", new JSONObject(GetNet.getPref(app, "jsonLoc", "")).getString("title"));
    }

    /**
     * Builds the same kind of Location as fix but returns it for direct process calls.
     */
    static Location at(double lat, double lng, long time) {
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(time);
        return loc;
    }
}
