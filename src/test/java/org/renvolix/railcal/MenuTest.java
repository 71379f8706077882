/*
 * Drives the toolbar menu, deep links and the net check. Each test boots Host, opens the main
 * screen through MainTest.launch and acts as a user would, by menu items, clicks, touches and
 * spinner selections. It calls Host.settle before asserting on screens, dialogs, toasts,
 * preferences or StandInServer's state. withData runs a body against StandInServer restarted on an
 * edited copy of its JSON data, and restores the default server whatever the body does. open calls
 * MainActivity's link parser reflectively and condenses the intent it queues into one comparable
 * string.
 */
package org.renvolix.railcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.ui.AvCalActivity;
import org.renvolix.railcal.ui.ColorKeyActivity;
import org.renvolix.railcal.ui.FeedbackActivity;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.MyPreferences;
import org.renvolix.railcal.ui.RakeKeyActivity;
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.ui.mycontrols.MyListView;
import org.renvolix.railcal.ui.mycontrols.MyRakeKeyView;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Read after Host.boot, so it is the current test's application, used for preference reads and
     * started-activity queues.
     */
    Application app;

    @Before
    public void boot() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Lets a lambda change the parsed server data while throwing checked exceptions, which Java's
     * standard functional interfaces do not allow.
     */
    interface Edit {
        void edit(JSONObject data) throws Exception;
    }

    /**
     * Same reason as Edit: a test body that may throw checked exceptions can be passed as a
     * lambda.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Runs body against the stand-in started from a copy of its data changed by edit (its standin.root). */
    static void withData(Edit edit, Body body) throws Exception {
        // The default server is stopped before one is started on the copy. The finally block below
        // always ends with the default server running again.
        StandInServer.stop();
        try {
            // A fresh temporary directory per call, so an edit never touches the project's own
            // data files.
            File root = Files.createTempDirectory("standin").toFile(), proj = new File(System.getProperty("user.dir"));
            // Each file keeps its project-relative path under the temporary root, matching the
            // layout the server finds under standin.root.
            for (String f : new String[]{"src/main/db/sg70.sql", "target/stub-key.p12", "stubs/server/data/server.json"}) {
                new File(root, f).getParentFile().mkdirs();
                // Files.copy fails if the target exists; the new temporary directory makes that
                // impossible here.
                Files.copy(new File(proj, f).toPath(), new File(root, f).toPath());
            }
            File json = new File(root, "stubs/server/data/server.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
            // The edit mutates the parsed object in place, and the result is what gets written
            // back over the copy.
            edit.edit(data);
            Files.write(json.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            // Must be set before start, or the server would read the project's data instead of the
            // edited copy.
            System.setProperty("standin.root", root.getPath());
            StandInServer.start();
            body.run();
        } finally {
            StandInServer.stop();
            // Cleared before the restart so the next start reads the default data again.
            System.clearProperty("standin.root");
            StandInServer.start();
        }
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would. settle then launches any
     * activity it started and lets its work finish.
     */
    static void menu(Activity a, int id) throws Exception {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    /**
     * Counts as online only when the online icon shows and the offline icon is gone. Any other
     * combination reads as not online.
     */
    static boolean online(Activity a) {
        return a.findViewById(R.id.action_online).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.action_offline).getVisibility() == View.GONE;
    }

    /** Leaves a screen for another and comes back, so its onResume runs again. */
    static void resume() throws Exception {
        // Opens ColorKeyActivity over the current top screen and finishes it at once. On settle,
        // Host removes the finished activity and starts and resumes the screen below, so that
        // screen's onResume and its net check run again.
        Host.start(new Intent(Host.top(), ColorKeyActivity.class)).finish();
        Host.settle();
    }

    /** J2: /va online shows Online; the server unreachable shows Offline; a version below the minimum gets the upgrade dialog. */
    @Test
    public void netCheckShowsStatusAndUpgradeDialog() throws Exception {
        final Activity main = MainTest.launch();
        assertTrue(online(main));
        assertTrue(GetNet.APP_VALID);
        // With the server down, the net check run by the next resume fails. The finally block
        // restarts the server even if an assertion fails.
        StandInServer.stop();
        try {
            resume();
            assertFalse(online(main));
            assertTrue(main.findViewById(R.id.action_offline).getVisibility() == View.VISIBLE);
        } finally {
            StandInServer.start();
        }
        final String[] msg = new String[1];
        // Raises minVersion one above the app's version and keeps the data's upgradeMessage for
        // comparison. JSONObject.put returns the same object, so getString reads from the edited
        // data.
        withData(d -> msg[0] = d.put("minVersion", GetNet.APP_VERSION + 1).getString("upgradeMessage"), () -> {
            resume();
            assertTrue(online(main));
            AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dlg.isShowing());
            // The dialog's texts come in view order: the title, then the server's message, then
            // the button label.
            assertEquals("Upgrade RailCal|" + msg[0] + "|Go to Google Play|", Host.texts(dlg.getWindow().getDecorView()));
        });
        // withData has restored the default data, so one more resume re-runs the check, and the
        // app is valid again.
        resume();
        assertTrue(GetNet.APP_VALID);
    }

    /** GetNet.updateStatus: offline is always valid with no message; online takes the server's valid flag and message. */
    @Test
    public void updateStatusFollowsOnlineAndValid() throws Exception {
        // A bare Activity is enough here, because it serves only as the Context for preferences.
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        GetNet.sHandler = null;
        // Traced: status 1 with valid flag 0 gives APP_VALID false, keeps the message, and stores
        // 1 as APP_ONLINESTATUS. Status 0 with the same arguments gives true, an empty message and
        // 0.
        GetNet.updateStatus(a, 1, 0, "Please upgrade");
        assertEquals("false|Please upgrade|1", GetNet.APP_VALID + "|" + GetNet.APP_ALERTMESSAGE + "|" + GetNet.getPrefInt(a, "APP_ONLINESTATUS", -1));
        GetNet.updateStatus(a, 0, 0, "Please upgrade");
        assertEquals("true||0", GetNet.APP_VALID + "|" + GetNet.APP_ALERTMESSAGE + "|" + GetNet.getPrefInt(a, "APP_ONLINESTATUS", -1));
    }

    /** J22: a link to a train's seats opens TrainActivity on its calendar tab for that leg. */
    @Test
    public void seatsLinkOpensTrainCalendar() throws Exception {
        MainTest.launch();
        // The BROWSABLE VIEW intent for the link built by Start.link reaches the app the way a
        // tapped web link would. Host resolves it within the app's package.
        Activity train = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(Start.link("/train/seats/501/117/101")))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(train instanceof TrainActivity);
        ViewPager pager = (ViewPager) train.findViewById(R.id.pager);
        assertEquals("Avbl Calendar", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // Each spinner's selected item view holds its station name in R.id.itemText, so this
        // checks the leg taken from the link.
        assertEquals("Mumbai Central", ((TextView) ((Spinner) train.findViewById(R.id.fromStation)).getSelectedView().findViewById(R.id.itemText)).getText());
        assertEquals("New Delhi", ((TextView) ((Spinner) train.findViewById(R.id.toStation)).getSelectedView().findViewById(R.id.itemText)).getText());
    }

    /**
     * Calls analyzeUriIntent with no saved state, then takes the intent it queued, so no activity
     * is launched. Keys missing from the Bundle read as 0 through getInt.
     */
    static Intent open(MainActivity main, String path) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod("analyzeUriIntent", android.os.Bundle.class, Uri.class);
        m.setAccessible(true);
        m.invoke(main, null, Uri.parse(Start.link(path)));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.os.Bundle b = i.getExtras();
        // The ids string is the short class name, then trainID if present, fromStationID,
        // thruStationID if present, toStationID, and @initTab if present. For example, train 501,
        // from 117, to 101 and tab 4 give ".ui.TrainActivity:501,117,101@4".
        return i.putExtra("ids", i.getComponent().getShortClassName() + ":" + (b.containsKey("trainID") ? b.getInt("trainID") + "," : "")
                + b.getInt("fromStationID") + "," + (b.containsKey("thruStationID") ? b.getInt("thruStationID") + "," : "")
                + b.getInt("toStationID") + (b.containsKey("initTab") ? "@" + b.getInt("initTab") : ""));
    }

    /** The link paths: seat calendars with 2 or 3 station ids, a train's seats or map with 1 or 3 ids, slug segments, a query and a fragment dropped. */
    @Test
    public void linkPathsGiveScreenAndIds() throws Exception {
        MainActivity main = (MainActivity) MainTest.launch();
        // Two ids give 101,0,117: from 101, a thruStationID of 0, and to 117. The query string
        // plays no part.
        assertEquals(".ui.AvCalActivity:101,0,117", open(main, "/avblcal/101/117?utm=x").getStringExtra("ids"));
        assertEquals(".ui.AvCalActivity:101,115,117", open(main, "/avblcal/new-delhi-to-mumbai/101/115/117").getStringExtra("ids"));
        assertEquals(".ui.TrainActivity:501,117,101@4", open(main, "/train/seats/501/117/101#calendar").getStringExtra("ids"));
        // A single station id after the train yields 0,0: an incomplete pair of stations is not
        // used, though the seats tab (4) still opens.
        assertEquals(".ui.TrainActivity:501,0,0@4", open(main, "/train/seats/501/117").getStringExtra("ids"));
        assertEquals(".ui.TrainActivity:501,0,0@3", open(main, "/train/map/501?src=share").getStringExtra("ids"));
        // A leading slug segment before /train/map is skipped, and the map tab is 3.
        assertEquals(".ui.TrainActivity:501,117,101@3", open(main, "/mumbai-rajdhani/train/map/501/117/101").getStringExtra("ids"));
    }

    /** J23: menu Feedback, type and send: the text reaches SaveFeedback, "Thank you." shows and the screen closes. */
    @Test
    public void feedbackIsSent() throws Exception {
        menu(MainTest.launch(), R.id.action_feedback);
        Activity fb = Host.top();
        assertTrue(fb instanceof FeedbackActivity);
        ((EditText) fb.findViewById(R.id.feedbackText)).setText("Seat calendar is handy");
        fb.findViewById(R.id.action_send).performClick();
        Host.settle();
        assertEquals("Thank you.", ShadowToast.getTextOfLatestToast());
        // Either state is accepted, since the finished screen may or may not have been destroyed
        // by the time settle returns.
        assertTrue(fb.isFinishing() || fb.isDestroyed());
        // Reads the running server's forum object and its feedback list by reflection. The last
        // entry must end with the typed text after a ": " prefix.
        Field s = StandInServer.class.getDeclaredField("sRunning"), f = StandInServer.class.getDeclaredField("forum");
        s.setAccessible(true);
        f.setAccessible(true);
        Object forum = f.get(s.get(null));
        Field l = forum.getClass().getDeclaredField("feedback");
        l.setAccessible(true);
        List<?> got = (List<?>) l.get(forum);
        // The list's own text is the failure message, so a failing run shows everything that was
        // received.
        assertTrue(String.valueOf(got), got.get(got.size() - 1).toString().endsWith(": Seat calendar is handy"));
    }

    /** J24: network speed Medium is saved as netSpeed 1 and spreads a train column's requests over 5 services. */
    @Test
    public void networkSpeedSetsServiceCount() throws Exception {
        menu(MainTest.launch(), R.id.action_preferences);
        Activity prefs = Host.top();
        assertTrue(prefs instanceof MyPreferences);
        Spinner speed = (Spinner) prefs.findViewById(R.id.netspeed_spinner);
        // Fast is the preselected speed before any change.
        assertEquals("Fast", speed.getSelectedItem());
        // Index 1 is Medium. settle follows because the selection reaches the listener only after
        // layout, as set up in Host.boot.
        speed.setSelection(1);
        Host.settle();
        prefs.findViewById(R.id.btnDone).performClick();
        Host.settle();
        // The Medium choice is stored as the int 1 under netSpeed.
        assertEquals(1, GetNet.getPrefInt(app, "netSpeed", -1));

        Activity avcal = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(Start.link("/avblcal/101/117"))));
        assertTrue(avcal instanceof AvCalActivity);
        MyListView list = TrainTest.find(avcal.getWindow().getDecorView(), MyListView.class);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap near the list's left edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 10, 0));
        // Moves the main looper 500 ms ahead so delayed tap handling runs before settle drains the
        // services it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.settle();
        List<String> ran = new ArrayList<>();
        // Host.sServices has one key per IntentService class run since boot. The AvblService names
        // therefore show how many distinct services shared the column's requests: five for Medium.
        for (Class<?> c : Host.sServices.keySet()) if (c.getSimpleName().startsWith("AvblService")) ran.add(c.getSimpleName());
        java.util.Collections.sort(ran);
        assertEquals("[AvblService0, AvblService1, AvblService2, AvblService3, AvblService4]", ran.toString());
    }

    /** J25: Colour key and Rake key (14 rows of SVG coach icons), Rate, Demo, Refresh and Home from the toolbar menu. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarMenuItems() throws Exception {
        Activity main = MainTest.launch();
        menu(main, R.id.action_colorkey);
        assertTrue(Host.top() instanceof ColorKeyActivity);
        assertTrue(Host.texts(Host.top().getWindow().getDecorView()).contains("|Rajdhani|Shatabdi|"));
        menu(Host.top(), R.id.action_home);
        assertTrue(Host.top() instanceof MainActivity);
        // Pins how many screens remain on Host's stack after Home.
        assertEquals(2, Host.sActivities.size());

        menu(Host.top(), R.id.action_rakekey);
        assertTrue(Host.top() instanceof RakeKeyActivity);
        MyRakeKeyView key = TrainTest.find(Host.top().getWindow().getDecorView(), MyRakeKeyView.class);
        // Draws the key into a bitmap; native graphics mode makes the pixels real, so colours can
        // be read.
        Bitmap bmp = Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888);
        key.draw(new Canvas(bmp));
        int[] colours = new int[14];
        for (int i = 0; i < 14; i++) {
            // Samples one pixel per row at 55 scaled units in from the screen's right edge and 15
            // + 40·i units down. Row 2, for example, is at 95 units, times sSinglePx.
            colours[i] = bmp.getPixel((int) (MyOtherUtils.sScreenWidth - 55 * MyOtherUtils.sSinglePx), (int) ((15 + 40 * i) * MyOtherUtils.sSinglePx));
            // An alpha of 0xFF means something opaque was drawn at each sampled point.
            assertEquals(0xFF, colours[i] >>> 24);
        }
        // The first and last rows differ, so the icons are not all one colour.
        assertNotEquals(colours[0], colours[13]);
        Host.top().finish();
        Host.settle();

        main = Host.top();
        menu(main, R.id.action_rate);
        assertEquals("This is RailCal version 2." + GetNet.APP_VERSION, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_demo, 0);
        // peek leaves the intent queued, so the settle below still handles it like any started
        // activity.
        Intent demo = shadowOf(app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " /railcaldemo", demo.getAction() + " " + demo.getData().getPath());
        Host.settle();

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Refresh replaces the main screen: the old one is destroyed, and the new top keeps the
        // page index 1 chosen before.
        menu(main, R.id.action_refresh);
        assertTrue(main.isDestroyed());
        assertEquals(1, ((ViewPager) Host.top().findViewById(R.id.pager)).getCurrentItem());
    }
}
