/*
 * Robolectric tests of AvCalActivity, the calendar of trains between two stations, and its custom
 * views. The views share state through static fields of MyListView, MyDateView and MyHeaderView.
 * Each test boots the host and starts the launcher activity, then opens the calendar from the
 * Search tab or by an intent carrying station IDs. Helpers send touch gestures, store train rows
 * in the AvCal cache, and turn the static state into short strings: one letter per train and one
 * character per date row. Availability replies come through the app's own fetches or through
 * direct calls to MyListView.updateAvCal, and the list serial number decides which replies are
 * current.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.Host;
import org.renvolix.railcal.R;
import org.renvolix.railcal.SearchTest;
import org.renvolix.railcal.db.AvCal;
import org.renvolix.railcal.db.Base;
import org.renvolix.railcal.ui.AvCalActivity;
import org.renvolix.railcal.ui.SearchFragment;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4, J5 and the rules of the trains-between-stations calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvCalTest {
    /**
     * Today in the India time zone; date row r is mToday plus r days.
     */
    final LocalDate mToday = LocalDate.now(ZoneId.of("Asia/Kolkata"));
    /**
     * 122 dots, one per date row, used as the base for the filled() patterns.
     */
    static final String NONE = new String(new char[122]).replace('\0', '.');

    @Before
    public void boot() throws Exception {
        Host.boot();
        // The launcher activity is started so the Search tab exists for tests that use it.
        Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The calendar as the Search button opens it. */
    static AvCalActivity open(int from, int to) throws Exception {
        // Opens the calendar straight from station IDs with filter 0, as the Search button would.
        return (AvCalActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), AvCalActivity.class)
                .putExtra("fromStationID", from).putExtra("toStationID", to).putExtra("filterID", 0));
    }

    /** A finger tap; the tap is confirmed once the double-tap time has passed. */
    static void tap(View v, float x, float y) {
        // Down and up 50 ms apart make a tap. Idling 400 ms lets the gesture detector confirm a
        // single tap instead of waiting for a second one.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    static void dragLeft(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // Ten moves of 28 px take the finger from x 300 to x 20 over 400 ms, a leftward drag.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, 300 - 28 * i, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 100, 0));
        Host.settle();
    }

    static void select(Spinner s, int pos) throws Exception {
        // false turns off animation, and settling lets the listener reload the list.
        s.setSelection(pos, false);
        Host.settle();
    }

    static int today() {
        // Dates are counted in units of 100 seconds, so one day is 864 units. For example, today()
        // + 864 * 200 is 200 days ahead.
        return (int) (MyISTTime.getTodaysDate().getTime() / 100000);
    }

    /** A cached search result row of a test train FDB-PWL: number 10000 + n, classes SL and 3A, running daily. */
    static JSONObject train(int n, int type, int dep, int arr) throws Exception {
        JSONObject o = new JSONObject();
        // Every other field the row reader needs is filled with 0 or an empty string, so only the
        // values below differ between trains.
        for (String k : "RunDateFromNum RunDateToNum TrainFromStationID TrainThruStationID TrainToStationID ThruArrTime ThruDepTime ThruDaysOfWeek Km NumHalts".split(" ")) o.put(k, 0);
        for (String k : "Fares TrainThruStationCode TrainThruStationName FromPFNum ThruPFNum ToPFNum TrainFromStationName TrainToStationName".split(" ")) o.put(k, "");
        return o.put("TrainID", 600 + n).put("TrainNumber", String.valueOf(10000 + n)).put("TrainName", "Test " + n).put("TrainType", type)
                .put("AvlClasses", "25").put("FetchClasses", "25").put("TrainFromStationCode", "FDB").put("TrainToStationCode", "PWL")
                .put("FromDepTime", dep).put("ToArrTime", arr).put("TravelTime", arr - dep).put("FromDaysOfWeek", 127)
                .put("ToDaysOfWeek", 127).put("JourneyLegs", 1);
    }

    static void cache(int from, int to, JSONObject... trains) throws Exception {
        // The results are stored under from, to and filter 0, the same filter that open passes.
        AvCal.updateTT(from, 0, to, new JSONObject().put("searchDescription", "FDB to PWL").put("results", new JSONArray(Arrays.asList(trains))).toString());
    }

    /** The test trains shown, as letters: train 10000 + n is the n-th letter. */
    static String letters() {
        StringBuilder sb = new StringBuilder();
        // Train 10002 becomes 'c', so the string lists the shown trains in order.
        for (String n : MyListView.sTrainNumbers) sb.append((char) ('a' + Integer.parseInt(n) - 10000));
        return sb.toString();
    }

    /** Per date row of column 0, first leg: '#' every class has a status, '.' none has. */
    static String filled() {
        return filled(0);
    }

    static String filled(int col) {
        StringBuilder sb = new StringBuilder();
        for (ArrayList<ArrayList<Byte>> row : MyListView.sPaths1) {
            int n = 0;
            // Counts classes in column col of the date row with a nonzero status byte. '?' marks a
            // row where only some classes have one.
            for (byte b : row.get(col)) if (b != 0) n++;
            sb.append(n == 0 ? '.' : n == row.get(col).size() ? '#' : '?');
        }
        return sb.toString();
    }

    static String rows(char c, int from, int to, String rest) {
        StringBuilder sb = new StringBuilder(rest);
        // Overwrites positions from to to−1 with c. For example, rows('#', 14, 44, NONE) gives 14
        // dots, 30 '#' and 78 dots.
        for (int i = from; i < to; i++) sb.setCharAt(i, c);
        return sb.toString();
    }

    static String storedPath1(int trainID) {
        // Reads the Path1 column stored for the train in the AvCal table, to compare with what the
        // list shows.
        return DatabaseUtils.stringForQuery(Base.sMainDb, "SELECT Path1 FROM AvCal WHERE TrainID = ?", new String[]{String.valueOf(trainID)});
    }

    /** J4: From, To and Via picked on the Search tab; the calendar shows the train by date; its circle opens it. */
    @Test
    public void searchShowsTheTrainsByDate() throws Exception {
        View search = SearchFragment.sFragment.getView();
        assertEquals("NDLS/New Delhi", SearchTest.pick((AutoCompleteTextView) search.findViewById(R.id.fromstation), "new del", 0));
        assertEquals("BCT/Mumbai Central", SearchTest.pick((AutoCompleteTextView) search.findViewById(R.id.tostation), "bombay", 0));
        assertEquals("KOTA/Kota Junction", SearchTest.pick((AutoCompleteTextView) search.findViewById(R.id.thrustation), "kota", 0));
        search.findViewById(R.id.btnAvCal).performClick();
        Host.settle();
        Activity act = Host.top();
        assertTrue(act instanceof AvCalActivity);
        assertEquals("NDLS/New Delhi to BCT/Mumbai Central via KOTA/Kota Junction|", Host.texts(act.findViewById(R.id.toolbar)));
        assertEquals("[12952]", MyListView.sTrainNumbers.toString());
        assertEquals("[KOTA]", MyListView.sThruStationCodes.toString());
        assertEquals("[3]", MyListView.sJourneyLegs.toString());
        // 122 date rows: today and the next 121 days.
        assertEquals(122, MyListView.sNumRows);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("EEE-MMM dd", Locale.US);
        assertEquals(mToday.format(fmt), MyDateView.sView.mDateDesc[0]);
        assertEquals(mToday.plusDays(121).format(fmt), MyDateView.sView.mDateDesc[121]);
        assertNotNull(MyHeaderView.sPic);
        assertNotNull(MyListView.sPic);

        // A tap near the header's left edge selects column 0 and prepares its circle picture.
        tap(MyHeaderView.sView, 5, 10);
        assertEquals(0, MyListView.sCircleIndexSelected);
        assertNotNull(MyListView.sPicCircle);
        // near the left edge of the list, inside the circle as drawn
        tap(MyListView.sView, 5, MyListView.sCenterY);
        Intent train = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(".ui.TrainActivity", train.getComponent().getShortClassName());
        assertEquals(502, train.getIntExtra("trainID", 0));

        // 17.5 row heights is the middle of date row 17. Selecting it narrows the list to 21 rows
        // for that date.
        tap(MyDateView.sView, 5, 17.5f * MyDateView.sHt);
        Host.settle();
        assertEquals(17, ((AvCalActivity) act).mDateRowSelected);
        assertEquals(21, MyListView.sNumRows);
        assertEquals("[12952]", MyListView.sTrainNumbers.toString());
        // The next tap, on row 2, clears the selection and brings back all 122 rows.
        tap(MyDateView.sView, 5, 2.5f * MyDateView.sHt);
        Host.settle();
        assertEquals(-1, ((AvCalActivity) act).mDateRowSelected);
        assertEquals(122, MyListView.sNumRows);

        open(103, 104); // no train runs between these
        // With no cached and no fetched trains, the calendar toasts this message.
        assertEquals("Could not fetch info. Govt. Railway Servers may not be available.", ShadowToast.getTextOfLatestToast());
    }

    /** J5: a tap on a column fetches each class for the dates; the GN result is stored and shown again offline. */
    @Test
    public void columnTapShowsSeatAvailabilityAlsoOffline() throws Exception {
        open(101, 117);
        // The first tap on column 0 fetches every class for the dates, so all 122 rows get a
        // status.
        tap(MyListView.sView, 5, 100);
        Host.settle();
        assertEquals("[true]", MyListView.sAvl.toString());
        assertEquals(rows('#', 0, 122, NONE), filled());
        // A second tap on the same column expands it.
        tap(MyListView.sView, 5, 100);
        Host.settle();
        assertEquals("[true]", MyListView.sExpanded.toString());
        String cells = MyListView.getFullAvlDet(1, 0);
        // Each of the three classes is Avl, RAC or WL# with a number, or regret.
        assertTrue(cells, cells.matches(" (((WL#|RAC|Avl) \\d+ +|regret +) ){3}"));
        String shown = MyListView.stringifyPaths(1, 0);
        assertEquals(shown, storedPath1(502));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, finishing the activity lets the app record itself as offline
        // (APP_ONLINESTATUS 0). The default of 1 in the read would hide a missing write.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.top().finish();
        Host.settle();
        assertEquals(0, GetNet.getPrefInt(RuntimeEnvironment.getApplication(), "APP_ONLINESTATUS", 1));
        Activity act = open(101, 117);
        assertEquals(View.VISIBLE, act.findViewById(R.id.action_offline).getVisibility());
        assertEquals("[12952]", MyListView.sTrainNumbers.toString());
        // Offline, the list is rebuilt from the stored Path1, so cells and paths match what was
        // shown online.
        assertEquals(shown, MyListView.stringifyPaths(1, 0));
        assertEquals(cells, MyListView.getFullAvlDet(1, 0));
    }

    /** A train that runs on some weekdays: each fetch covers its next running dates, so every running date gets a status. */
    @Test
    public void columnTapFillsEveryRunningDateOfAWeeklyTrain() throws Exception {
        open(129, 125);
        int col = MyListView.sTrainNumbers.indexOf("12381");
        float x = 5;
        // Sums the widths of the columns before col, scaled, to get an x inside this train's
        // column.
        for (int i = 0; i < col; i++) x += MyListView.sDims.get(i) * MyListView.sScaleFactor;
        tap(MyListView.sView, x, 100);
        Host.settle();
        StringBuilder runs = new StringBuilder();
        for (int r = 0; r < 122; r++) runs.append(MyListView.sRunDates1.get(r).get(col) ? '#' : '.');
        // The train must skip at least one date, or the check below could not tell running dates
        // from all dates.
        assertTrue(runs.toString(), runs.indexOf(".") >= 0);
        // Each running date of the column has a status, and no other date has one.
        assertEquals(runs.toString(), filled(col));
    }

    /** Filter positions pick trains by departure, journey and type; pages hold ten trains, the next loads on scrolling. */
    @Test
    public void filtersPickTrainsAndPagesHoldTen() throws Exception {
        int far = today() + 864 * 200;
        // Departure and arrival are minutes from the start of the journey day, so 2000 is 09:20 on
        // the next day. Train 6 alone has a run-end date 200 days ahead.
        cache(103, 104, train(0, 24, 600, 900), train(1, 6, 720, 1500), train(2, 2, 960, 1000), train(3, 3, 1200, 3000),
                train(4, 4, 2000, 2100), train(5, 5, 300, 1450), train(6, 24, 800, 900).put("RunDateToNum", far),
                train(7, 11, 100, 200), train(8, 18, 1000, 2500), train(9, 21, 1430, 1500), train(10, 25, 700, 800),
                train(11, 26, 900, 1300));
        open(103, 104);
        assertEquals("abcdefghij", letters());
        // The second page loads on a drag. Dragging up to five times allows for drags that do not
        // reach the edge.
        for (int i = 0; i < 5 && MyListView.sMaxPageNum == 0; i++) dragLeft(MyListView.sView);
        assertEquals("abcdefghijkl", letters());
        dragLeft(MyListView.sView);
        dragLeft(MyListView.sView);
        // Twelve trains make two pages, numbered 0 and 1, so further drags add no page.
        assertEquals(1, MyListView.sMaxPageNum);

        // Filters use departure minutes modulo 1440, and both ends are inclusive. b at 720 is in
        // both "by 12:00" and "12:00 - 16:00", and c at 960 is in both afternoon lists. Overnight
        // means arrival past 1440 on the departure day, e.g. f from 300 to 1450. g counts both as
        // SuperFast and as Limited Period.
        String[] expected = {"All Trains=abcdefghij", "Departs by 12:00=abefhk", "Departs 12:00 - 16:00=bcgl",
                "Departs from 16:00=cdij", "- Journey -=abcdefghij", "Overnight=bdfij", "Same Day=aceghkl",
                "- Train Type -=abcdefghij", "SuperFast=ag", "Mail/Express=b", "Rajdhani=c", "Shatabdi=d",
                "Jan Shatabdi=e", "Garib Rath=f", "Limited Period=g", "Passenger=h", "Sampark Kranti=i", "Duronto=j",
                "Double Decker=k", "Suvidha=l"};
        assertEquals(expected.length, AvCalActivity.sFilterSpinner.getCount());
        // Position 0 is the starting state, so checks begin at 1.
        for (int p = 1; p < expected.length; p++) {
            select(AvCalActivity.sFilterSpinner, p);
            assertEquals(expected[p], AvCalActivity.sFilterSpinner.getSelectedItem() + "=" + letters());
        }
    }

    /** Every 6th running date is fetched, within the run dates and per leg; a date filter fetches its 4 weeks from the week of the date;
     *  Tatkal fetches the first 2 dates and is not stored. */
    @Test
    public void fetchesFollowRunningDatesWindowAndQuota() throws Exception {
        int first = today();
        // Runs from day 10 to day 70. The expected days below show FromDaysOfWeek 2 meaning Monday
        // for leg 1 and ThruDaysOfWeek 4 meaning Tuesday for leg 2.
        cache(103, 105, train(0, 6, 600, 900).put("FromDaysOfWeek", 2).put("ThruDaysOfWeek", 4).put("JourneyLegs", 3)
                .put("RunDateFromNum", first + 864 * 10).put("RunDateToNum", first + 864 * 70));
        open(103, 105);
        for (int leg = 1; leg <= 2; leg++) {
            List<Integer> runs = new ArrayList<>(), shownRuns = new ArrayList<>(), shownFetches = new ArrayList<>();
            for (int r = 0; r < 122; r++) {
                // The running dates the test expects for this leg: rows 10 to 70 on that weekday.
                if (r >= 10 && r <= 70 && mToday.plusDays(r).getDayOfWeek() == (leg == 1 ? DayOfWeek.MONDAY : DayOfWeek.TUESDAY)) runs.add(r);
                if ((leg == 1 ? MyListView.sRunDates1 : MyListView.sRunDates2).get(r).get(0)) shownRuns.add(r);
                if ((leg == 1 ? MyListView.sFetchDates1 : MyListView.sFetchDates2).get(r).get(0)) shownFetches.add(r);
            }
            assertEquals(runs, shownRuns);
            // Fetches fall on the 1st and 7th running dates, one fetch per six running dates.
            // About nine Mondays fit in the window, so there are two fetches.
            assertEquals(Arrays.asList(runs.get(0), runs.get(6)), shownFetches);
        }

        AvCalActivity act = open(101, 117);
        // Selecting date row 17 limits the column fetch to a window around that date.
        tap(MyDateView.sView, 5, 17.5f * MyDateView.sHt);
        Host.settle();
        tap(MyListView.sView, 5, 50);
        Host.settle();
        String window = rows('#', 14, 44, NONE);
        // Only rows 14 to 43 get a status; all other rows stay empty.
        assertEquals(window, filled());
        String stored = storedPath1(502);
        assertEquals(MyListView.stringifyPaths(1, 0), stored);

        // Quota position 1 clears the date selection.
        select(AvCalActivity.sQuotaSpinner, 1);
        assertEquals(-1, act.mDateRowSelected);
        tap(MyListView.sView, 5, 50);
        Host.settle();
        // Rows 0 to 5 gain a status on top of the earlier window. Rows 2 to 5 show "no avbl" for
        // every class.
        assertEquals(rows('#', 0, 6, window), filled());
        for (int r = 2; r < 6; r++) assertEquals("no avbl no avbl no avbl ", MyListView.getAvlDet(r, 0, 0) + MyListView.getAvlDet(r, 0, 1) + MyListView.getAvlDet(r, 0, 2));
        // Path1 is unchanged, so the result of this quota was not stored.
        assertEquals(stored, storedPath1(502));
    }

    /** The calendar decodes the service's status tokens, by date, into cell texts; an error answer is toasted. */
    @Test
    public void statusTokensDecodeIntoCells() throws Exception {
        cache(103, 107, train(0, 6, 600, 900));
        open(103, 107);
        String json = "{\"error\":0,\"subRows\":[{\"seq\":0,\"classAvl\":\"00!312\"},{\"seq\":1,\"classAvl\":\"00!23\"},"
                + "{\"seq\":2,\"classAvl\":\"00!145\"},{\"seq\":3,\"classAvl\":\"00!4-3\"},{\"seq\":4,\"classAvl\":\"00!4-4\"},"
                + "{\"seq\":5,\"classAvl\":\"00!4-5\"},{\"seq\":6,\"classAvl\":\"00!4-6\"}]}";
        // Each subRows seq is a date row. The expected cells pair "312" with Avl 12, "23" with RAC
        // 3 and "145" with WL# 45, while column 0's SL keeps its label.
        MyListView.updateAvCal(MyListView.sListSerialNumber, 0, 1, json);
        String[] cells = {"Avl 12  ", "RAC 3   ", "WL# 45  ", "regret  ", "no avbl ", "dprtd   ", "chrt    ", "   3A   "};
        for (int k = 0; k < cells.length; k++) {
            assertEquals("   SL   ", MyListView.getAvlDet(k, 0, 0));
            assertEquals(cells[k], MyListView.getAvlDet(k, 0, 1));
        }
        // A reply with an older serial is ignored, so row 7 keeps its label.
        MyListView.updateAvCal(MyListView.sListSerialNumber - 1, 0, 1, json.replace("\"seq\":0", "\"seq\":7"));
        assertEquals("   3A   ", MyListView.getAvlDet(7, 0, 1));

        String err = "{\"error\":1,\"message\":\"Facility Not Avbl\"}";
        // Resetting sToastShown allows a new toast. sWait and sFetchingInfo set up column 0 as
        // awaiting two answers.
        MyListView.sToastShown = false;
        MyListView.sWait.set(0, true);
        MyListView.sFetchingInfo.set(0, (byte) 2);
        MyListView.updateAvCal(MyListView.sListSerialNumber, 0, 1, err);
        ShadowLooper.idleMainLooper();
        assertEquals("Facility Not Avbl", ShadowToast.getTextOfLatestToast());
        assertFalse(MyListView.sWait.get(0));
        // The error leaves existing cells as they were and clears the wait.
        assertEquals("Avl 12  ", MyListView.getAvlDet(0, 0, 1));
        // the error counts as one of the two answers, so the other, the last, stores the column
        MyListView.updateAvCal(MyListView.sListSerialNumber, 0, 1, json);
        assertEquals(MyListView.stringifyPaths(1, 0), storedPath1(600));
    }
}
