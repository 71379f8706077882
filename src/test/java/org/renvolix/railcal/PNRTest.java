/*
 * Tests PNR lookup, display, history, notifications and storage. Screen tests type a number on the
 * main screen's PNR tab, click as a user would and call Host.settle. Storage tests talk to the
 * app's content provider under DS through query, with the operation as the path and its inputs as
 * selection arguments. saveOlder, pnrJSON and update create prior states, and stored, head and
 * flags read them back. This lets a test fix what the app already holds before it checks what a
 * refresh, a view or a notification service does with it.
 */
package org.renvolix.railcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.services.PNRQService;
import org.renvolix.railcal.ui.ForumFragment;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.PNRActivity;
import org.renvolix.railcal.ui.PNRFragment;
import org.renvolix.railcal.ui.PNRMainFragment;
import org.renvolix.railcal.ui.PNRPredFragment;
import org.renvolix.railcal.ui.mycontrols.MyPNRStatusView;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.renvolix.railcal.Host.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PNRTest {
    /**
     * The provider's base URI; a path such as pnrupdate, pnrhist or pnrq appended to it picks the
     * operation.
     */
    static final String DS = "content://org.renvolix.railcal.datasrc/";

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /**
     * Only selection arguments are passed; projection, selection and sort order stay null, and the
     * path alone says what to do.
     */
    static Cursor query(String path, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(DS + path), null, null, args, null);
    }

    /** Types a number on the PNR tab of the top (main) screen and taps its button, as a user does. */
    static Activity openPNR(String number) throws Exception {
        ((ViewPager) Host.top().findViewById(R.id.pager)).setCurrentItem(1);
        // The PNR tab's fragment is reached through its static sFragment right after the page
        // switch.
        View root = PNRFragment.sFragment.getView();
        ((TextView) root.findViewById(R.id.pnrnumber)).setText(number);
        root.findViewById(R.id.btnPNR).performClick();
        Host.settle();
        // Returns the PNR screen when the number is accepted. If it is rejected, the main screen
        // stays on top, which pnrNumberCheck relies on.
        return Host.top();
    }

    /** Saves the PNR as an earlier fetch left it: the server's reply without its last prediction. */
    static void saveOlder(String pnr) throws Exception {
        // Fetches the server's current reply for pnr directly, outside any screen.
        JSONObject o = new JSONObject(new MyUrlGet("http://api.example/pnr/update?j=1&p=" + pnr + "&v=224").getIRI());
        JSONArray preds = o.getJSONArray("preds");
        // The last prediction's status picks its counter from the table: 1 numWL, 2 numRAC, 3
        // numConf, with index 0 unused. For example, status 3 picks numConf, which is then lowered
        // by one so the counts match the shortened list.
        String key = new String[]{"", "numWL", "numRAC", "numConf"}[preds.getJSONObject(preds.length() - 1).getInt("status")];
        preds.remove(preds.length() - 1);
        o.put(key, o.getInt(key) - 1);
        // pnrupdate stores the edited reply as if an earlier fetch had saved it. The returned
        // cursor is closed unused.
        query("pnrupdate", pnr, o.toString()).close();
    }

    /**
     * Scans every saved PNR: column 0 is the number, column 1 its JSON. A later duplicate wins,
     * and null means the PNR is not stored.
     */
    static String stored(String pnr) {
        Cursor c = query("pnrhist", "1");
        String content = null;
        while (c.moveToNext()) if (c.getString(0).equals(pnr)) content = c.getString(1);
        c.close();
        return content;
    }

    /**
     * The stored journey date in the short format that list rows use as their head.
     */
    static String head(String pnr) throws Exception {
        return MyISTTime.fmtDateShort(new JSONObject(stored(pnr)).getInt("journeyDateNum"));
    }

    /**
     * Dispatches a single event at (5, 5) whose down time and event time are both now.
     */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    /** J11: a 10-digit number opens the PNR screen with its tabs and status history; a refresh does not repeat the history. */
    @Test
    public void pnrStatus() throws Exception {
        MainTest.launch();
        PNRActivity act = (PNRActivity) openPNR("4521387960");
        // The texts of the whole window, so the header, the train card and the tabs are checked in
        // one string.
        String s = texts(act.getWindow().getDecorView());
        assertTrue(s, s.contains("PNR Status|Train|Time-Table|Predictions|Refresh Status|Trip Diary|452-1387960 (E-Ticket)|"
                + "12951/Mumbai Rajdhani Express|"));
        assertTrue(s, s.contains("|BCT/Mumbai Central -> NDLS/New Delhi|Departure @ 17:00|Travel Class: 3A|"));
        // Each of these is looked up on its own, since its place in the string is not fixed.
        assertTrue(s, s.contains("Rake shared with 12952") && s.contains("Ratlam Junction") && s.contains("Entry# 9101"));
        ViewGroup hist = (ViewGroup) act.findViewById(R.id.statusHistoryCapsule);
        // Refreshes from the status tab's own button, then settles until the fetch and redraw
        // finish.
        PNRMainFragment.sFragment.getView().findViewById(R.id.btnPNR).performClick();
        Host.settle();
        // The capsule shows one row fewer than statusHistory holds. Equal counts after the refresh
        // mean the rows were rebuilt, not appended a second time.
        int n = act.mJSONContent.getJSONArray("statusHistory").length() - 1;
        assertTrue(n > 0);
        assertEquals(n, hist.getChildCount());
        // The button is clickable again once the refresh has finished.
        assertTrue(PNRMainFragment.sFragment.getView().findViewById(R.id.btnPNR).isClickable());
    }

    /** J12: the Predictions tab shows the bars and one row per prediction; a refresh shows the new prediction. */
    @Test
    public void pnrPredictions() throws Exception {
        MainTest.launch();
        // Saved before opening, so the screen first shows the older reply and the refresh brings
        // in the dropped prediction.
        saveOlder("4521387960");
        openPNR("4521387960");
        View pred = PNRPredFragment.sFragment.getView();
        ViewGroup rows = (ViewGroup) pred.findViewById(R.id.detailsCapsule);
        assertEquals(2, rows.getChildCount());
        // The older state: two predictions, one RAC and one confirmed, as saveOlder lowered
        // numConf.
        assertTrue(texts(pred).startsWith("Refresh Predictions|Entry# 9101|2 Predictions|Waitlist Predictions: 0|RAC Predictions: 1|Conf Predictions: 1|"));
        pred.findViewById(R.id.btnRefPred).performClick();
        Host.settle();
        String s = texts(pred);
        // The refresh adds the third prediction back: Conf goes from 1 to 2 and the total from 2
        // to 3.
        assertTrue(s, s.startsWith("Refresh Predictions|Entry# 9101|3 Predictions|Waitlist Predictions: 0|RAC Predictions: 1|Conf Predictions: 2|"));
        assertEquals(3, rows.getChildCount());
        ProgressBar conf = (ProgressBar) pred.findViewById(R.id.progressBarConf);
        // The bar's maximum is the number of predictions (3) and its progress is the Conf count
        // (2).
        assertEquals(3, conf.getMax());
        assertEquals(2, conf.getProgress());
        TextView row = (TextView) rows.getChildAt(2);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Confirmed  Arjun Mehta | "));
        assertTrue(row.getText().toString().endsWith("\nCleared for me last week"));
        // The newly arrived last row carries this background, while the older first row has none.
        assertEquals(0xFFFFE8D8, ((ColorDrawable) row.getBackground()).getColor());
        assertNull(rows.getChildAt(0).getBackground());
    }

    /** J13: saved PNRs in the PNR tab list and the history spinner: a tap reopens, a long press deletes, CLEAR empties. */
    @Test
    public void savedPNRs() throws Exception {
        MainTest.launch();
        // The first PNR screen is closed so the second opens from the main screen. Both PNRs are
        // then saved.
        openPNR("4521387960").finish();
        Host.settle();
        PNRActivity act = (PNRActivity) openPNR("8652201394");
        String rajdhani = head("4521387960") + ": 12951/Mumbai Rajdhani Express|", duronto = head("8652201394") + ": 12263/Pune Nizamuddin Duronto|";
        List<String> items = new ArrayList<>();
        // Renders each spinner item through the adapter's getView, with no recycled view, and
        // collects its texts.
        for (int i = 0; i < act.mPNRHist.getCount(); i++) items.add(texts(act.mPNRHist.getAdapter().getView(i, null, act.mPNRHist)));
        assertEquals(Arrays.asList("PNR History|", "CLEAR PNR History|"), items.subList(0, 2));
        // Two fixed entries come first. The saved PNRs follow in an order not assumed here, hence
        // the set.
        assertEquals(new HashSet<>(Arrays.asList(rajdhani, duronto)), new HashSet<>(items.subList(2, 4)));
        // Picking a saved entry opens that PNR in a new screen and destroys the current one.
        act.mPNRHist.setSelection(items.indexOf(rajdhani), false);
        Host.settle();
        assertEquals(4521387960L, ((PNRActivity) Host.top()).mPNRNumber);
        assertTrue(act.isDestroyed());
        Host.top().finish();
        Host.settle();
        Host.top().finish();
        Host.settle();
        // the app started again lists the saved PNRs
        MainTest.launch();
        ListView list = PNRFragment.sFragment.getListView();
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        // Whichever PNR heads row 0 becomes first, so the test does not depend on the list's
        // order.
        boolean d = texts(row).startsWith(duronto);
        String first = d ? "8652201394" : "4521387960", other = d ? "4521387960" : "8652201394";
        assertTrue(d || texts(row).startsWith(rajdhani));
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
        // A down then an up is a tap. 400 ms of looper time lets the delayed click run before
        // settle opens the screen.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Host.settle();
        assertEquals(first, String.valueOf(((PNRActivity) Host.top()).mPNRNumber));
        Host.top().finish();
        Host.settle();
        touch(row, MotionEvent.ACTION_DOWN);
        // A down held for 1000 ms of looper time with no up is a long press, which asks for delete
        // confirmation.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("Please Confirm|Are you sure you wish to DELETE this PNR?|No|YES|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        SearchTest.confirm();
        // The confirmed delete removes the row and the stored PNR.
        assertEquals(1, list.getCount());
        assertNull(stored(first));
        act = (PNRActivity) openPNR(other);
        // Index 1 is the CLEAR entry. Confirming it empties the history and closes the PNR screen
        // back to the main one.
        act.mPNRHist.setSelection(1, false);
        Host.settle();
        SearchTest.confirm();
        assertTrue(act.isDestroyed());
        assertTrue(Host.top() instanceof MainActivity);
        assertEquals(0, query("pnrhist", "1").getCount());
    }

    /**
     * J14: the NotifQService alarm (set by the main screen, and after a reboot by BootupReceiver) raises a notification
     * for changed predictions of coming journeys and one for new forum posts; each opens its tab.
     */
    @Test
    public void notifications() throws Exception {
        Activity main = MainTest.launch();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View forum = ForumFragment.sFragment.getView();
        ((TextView) forum.findViewById(R.id.email)).setText("ravi@mail.example");
        ((TextView) forum.findViewById(R.id.pwd)).setText("rail123");
        // Logs in on the Forum tab so the posts service has an account to check for new posts.
        forum.findViewById(R.id.btnLogin).performClick();
        Host.settle();
        // another user posts
        MyUrlFormSubmit login = new MyUrlFormSubmit("http://app.example/login");
        login.setContent("j=1&e=priya@mail.example&p=express456");
        login.submitIRI();
        MyUrlFormSubmit post = new MyUrlFormSubmit("http://app.example/bp");
        // Carries the session cookie from the login reply, since the post request needs it.
        post.setCookie("iric=" + login.getCookie("iric"));
        post.postBlogIRI(new JSONObject().put("TrainBlogID", 0).put("ReplyNum", 0).put("GroupID", 0).put("RawFileDir", "")
                .put("TrainBlog", "Fog delays tonight").put("UpdatedOnNum", 0).put("ImgUrls", new JSONArray()));
        // These two PNRs get an older reply, so the refresh finds changed predictions. The third
        // is saved as fetched and so has nothing to report.
        saveOlder("4521387960");
        saveOlder("6140071288");
        openPNR("2308841175").finish();
        Host.settle();

        // Moves Host.now 61 s ahead. settle then fires every RTC alarm whose due time has passed
        // and runs the services it starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Host.settle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager snm = shadowOf(nm);
        // Exactly two notifications: one for predictions (id 2) and one for posts (id 3).
        assertEquals(2, snm.size());
        Notification pnr = snm.getNotification(2), posts = snm.getNotification(3);
        assertEquals("New PNR Predictions", shadowOf(pnr).getContentTitle());
        assertEquals("12951/Mmb Rjdhn Exprss", shadowOf(pnr).getContentText());
        assertTrue(shadowOf(posts).getContentTitle().toString().matches("[1-9]\\d* New Posts"));
        // Each notification's PendingIntent opens the main screen on its tab: 1 for PNR, 2 for
        // Forum.
        pnr.contentIntent.send();
        Host.settle();
        assertEquals(1, ((ViewPager) Host.top().findViewById(R.id.pager)).getCurrentItem());
        posts.contentIntent.send();
        Host.settle();
        assertEquals(2, ((ViewPager) Host.top().findViewById(R.id.pager)).getCurrentItem());
        // Both notifications are gone once they have been opened.
        assertEquals(0, snm.size());

        // reboot: the alarms are gone until BOOT_COMPLETED
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm mimics a reboot. Host also drops the due times of cancelled
        // alarms, so alarms set again fall due at their new trigger times.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        Host.settle();
        // BOOT_COMPLETED makes BootupReceiver set the alarms again, and the next 61 s advance
        // fires them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Host.settle();
        pnr = snm.getNotification(2);
        assertNotNull(pnr);
        assertEquals("12951/Mmb Rjdhn Exprss", shadowOf(pnr).getContentText());
    }

    /** PNRQService: PNRs none of whose status changed raise no status-change notification. */
    @Test
    public void noStatusChangeNoNotification() throws Exception {
        // setupService creates the service; notify is private, so it is reached by reflection with
        // a list of PNR JSON strings.
        PNRQService svc = Robolectric.setupService(PNRQService.class);
        Method notify = PNRQService.class.getDeclaredMethod("notify", ArrayList.class);
        notify.setAccessible(true);
        // One PNR with no change flags, which must raise no notification.
        notify.invoke(svc, new ArrayList<>(Arrays.asList(new JSONObject().put("trainNumber", "12951").put("trainName", "Mumbai Rajdhani Express").toString())));
        assertEquals(0, shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** The PNR tab's number check: non-digits are dropped, then exactly 10 digits, not all zero. */
    @Test
    public void pnrNumberCheck() throws Exception {
        Activity main = MainTest.launch();
        // Eleven digits are rejected, so the main screen stays on top. So are ten zeros, on the
        // next line.
        assertSame(main, openPNR("45213879601"));
        assertSame(main, openPNR("0000000000"));
        // Spaces and the hyphen are dropped, leaving 2308841175, which is accepted.
        assertEquals(2308841175L, ((PNRActivity) openPNR(" 230-884 1175")).mPNRNumber);
    }

    /**
     * A minimal reply: each flag adds a status-3 prediction, marked predChanged when the flag is
     * nonzero, on a fixed journeyDateNum.
     */
    static JSONObject pnrJSON(String status, int... predFlags) throws Exception {
        JSONArray preds = new JSONArray();
        for (int f : predFlags) preds.put(f == 0 ? new JSONObject().put("status", 3) : new JSONObject().put("status", 3).put("predChanged", 1));
        return new JSONObject().put("journeyDateNum", 20000).put("status", new JSONObject().put("status", status)).put("preds", preds);
    }

    /**
     * pnrupdate returns the merged record in column 0. The assert checks that the stored copy is
     * the same record.
     */
    static JSONObject update(JSONObject o) throws Exception {
        Cursor c = query("pnrupdate", "1112223334", o.toString());
        c.moveToFirst();
        JSONObject r = new JSONObject(c.getString(0));
        c.close();
        assertEquals(r.toString(), stored("1112223334"));
        return r;
    }

    /**
     * Reads as S or -, P or -, a colon, then one digit per prediction. For example, "SP:0011"
     * means the status and the list changed and predictions 3 and 4 are flagged.
     */
    static String flags(JSONObject o) throws Exception {
        StringBuilder sb = new StringBuilder((o.has("statusChanged") ? "S" : "-") + (o.has("predChanged") ? "P" : "-") + ":");
        for (int i = 0; i < o.getJSONArray("preds").length(); i++) sb.append(o.getJSONArray("preds").getJSONObject(i).has("predChanged") ? 1 : 0);
        return sb.toString();
    }

    /** PNR.update's change flags: status text, number of predictions, kept per-prediction flags, new predictions at the end; viewing clears them. */
    @Test
    public void pnrUpdateFlags() throws Exception {
        assertEquals("--:00", flags(update(pnrJSON("WL 5", 0, 0))));
        // The same content again sets nothing.
        assertEquals("--:00", flags(update(pnrJSON("WL 5", 0, 0))));
        // WL 5 becoming WL 4 sets S.
        assertEquals("S-:00", flags(update(pnrJSON("WL 4", 0, 0))));
        // Two more predictions set P and flag the added ones at the end. S stays from before,
        // since no viewing has cleared it yet.
        assertEquals("SP:0011", flags(update(pnrJSON("WL 4", 0, 0, 0, 0))));
        // the shown status drops the flags it shows: status and predictions from the status screen, predictions only from its tab
        Cursor c = query("pnrpred", "1112223334", "0");
        c.moveToFirst();
        assertEquals("SP:0011", flags(new JSONObject(c.getString(0))));
        assertEquals("S-:0000", flags(new JSONObject(stored("1112223334"))));
        // pnrstat returns the remaining S and then clears it in storage too.
        c = query("pnrstat", "1112223334", "0");
        c.moveToFirst();
        assertEquals("S-:0000", flags(new JSONObject(c.getString(0))));
        assertEquals("--:0000", flags(new JSONObject(stored("1112223334"))));
        // a flag on prediction i stays on i; a shorter list is a change too
        query("pnrhistclr", "1112223334").close();
        update(pnrJSON("WL 4", 0, 1, 0));
        // The input flags are all 0, yet index 1 keeps its flag. The list is the same length, so
        // there is no P.
        assertEquals("--:010", flags(update(pnrJSON("WL 4", 0, 0, 0))));
        // Dropping to two predictions sets P, and the kept flag on index 1 survives.
        assertEquals("-P:01", flags(update(pnrJSON("WL 4", 0, 0))));
    }

    /**
     * Logs each non-empty drawText with its paint colour, so the view's drawing can be compared as
     * one list.
     */
    static class Recorder extends Canvas {
        final List<String> drawn = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            if (!text.isEmpty()) drawn.add(text + "#" + Integer.toHexString(paint.getColor()));
        }
    }

    /** The status text drawn: lines split on <br />, &nbsp; a space, <img/> the rupee sign, colour tags for the text after them. */
    @Test
    public void statusRendering() throws Exception {
        MyPNRStatusView v = new MyPNRStatusView(RuntimeEnvironment.getApplication());
        String status = "<span style=\"color:blue;\">BCT</span> to <span style=\"color:blue;\">NDLS</span><br />P1: "
                + "<span class=\"pnrwl\">WL 8</span> (Booked: WL 18)<br />Fare: <img src=\"/rs.png\" />&nbsp;5300<br />"
                + "<span class=\"pnrrac\">RAC 2<br />RAC 3</span><span class=\"pnravl\">CNF B1 7</span> <span class=\"pnrnavl\">NA</span>"
                + "<br /><span class=\"chartnotprepared\">Chart Not Prepared</span><span class=\"chartprepared\">Chart Prepared";
        // updatedOnNum is in seconds; the expected header passes the same value times 1000 to
        // fmtLong.
        v.setText(new JSONObject().put("status", status).put("updatedOnNum", 1797500000).toString());
        Recorder r = new Recorder();
        v.draw(r);
        // &nbsp; becomes a space and the img becomes the rupee sign. "RAC 2<br />RAC 3" inside one
        // span gives two lines in that span's colour, and text after a closing span returns to the
        // default colour.
        assertEquals("[Status: " + MyISTTime.fmtLong(1797500000000L) + "#ff7f0000, BCT#ff0000ff,  to #ff7f0000, NDLS#ff0000ff, "
                + "P1: #ff7f0000, WL 8#fff9570c,  (Booked: WL 18)#ff7f0000, Fare: \u20b9 5300#ff7f0000, RAC 2#ff0015ff, "
                + "RAC 3#ff0015ff, CNF B1 7#ff006838,  #ff7f0000, NA#ffd80707, Chart Not Prepared#ffd80707, Chart Prepared#ff006838]",
                r.drawn.toString());
    }

    /** Error answers are shown and never stored: an unknown PNR's message, and an error or non-JSON answer for a saved PNR. */
    @Test
    public void errorForms() throws Exception {
        MainTest.launch();
        Activity act = openPNR("1234567890");
        // An unknown PNR still opens the PNR screen, with the server's message as a toast.
        assertTrue(act instanceof PNRActivity);
        assertEquals("PNR 1234567890: flushed PNR or PNR not yet generated.", ShadowToast.getTextOfLatestToast());
        assertNull(stored("1234567890"));
        act.finish();
        Host.settle();
        openPNR("2308841175");
        String saved = stored("2308841175");
        // Both an error JSON and a non-JSON answer make pnrupdate return null, and the saved
        // record stays as it was.
        assertNull(query("pnrupdate", "2308841175", "{\"error\":1,\"message\":\"Service unavailable\"}"));
        assertNull(query("pnrupdate", "2308841175", "<html>Service unavailable</html>"));
        assertEquals(saved, stored("2308841175"));
    }

    /** NotifQService refreshes only PNRs whose journey is today or later, at most 50, the latest journeys first. */
    @Test
    public void refreshChoice() throws Exception {
        // journeyDateNum counts units of 100000 ms, so one day is 864 units (86,400,000 /
        // 100,000).
        int today = (int) (MyISTTime.getTodaysDate().getTime() / 100000L);
        // d runs from -1 to 49: 51 PNRs from 5000000000 (yesterday) to 5000000050 (49 days ahead).
        for (int d = -1; d < 50; d++) {
            query("pnrupdate", String.valueOf(5000000000L + d + 1), pnrJSON("CNF").put("journeyDateNum", today + 864 * d).toString()).close();
        }
        Cursor c = query("pnrq", "1");
        // Yesterday's PNR is left out, leaving the 50 journeys from today on.
        assertEquals(50, c.getCount());
        c.moveToLast();
        // The last row is today's journey, 5000000001, because the latest journeys come first.
        assertEquals(5000000001L, c.getLong(c.getColumnIndex("PNRNumber")));
        c.close();
        // A journey 50 days ahead pushes the list past 50. The cap keeps the latest ones, so
        // today's 5000000001 drops off the end.
        query("pnrupdate", "5000000051", pnrJSON("CNF").put("journeyDateNum", today + 864 * 50).toString()).close();
        c = query("pnrq", "1");
        assertEquals(50, c.getCount());
        c.moveToFirst();
        assertEquals(5000000051L, c.getLong(c.getColumnIndex("PNRNumber")));
        c.moveToLast();
        assertEquals(5000000002L, c.getLong(c.getColumnIndex("PNRNumber")));
        c.close();
    }
}
