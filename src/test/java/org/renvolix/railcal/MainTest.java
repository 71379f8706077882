/*
 * Checks the app's cold launch. Each test boots Host afresh. launch() fires the launcher intent,
 * lets Host settle the app and returns whichever activity Host reports on top. The single test
 * then inspects that screen's toolbar, its tab labels, the latest dialog and which services the
 * scheduled alarms target.
 */
package org.renvolix.railcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /**
     * Other test classes reuse this as their way in to the main screen, and cast the returned top
     * activity as they need.
     */
    static Activity launch() throws Exception {
        return Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** J1: the launcher opens the main screen with its toolbar, four tabs, a help dialog and the three alarms. */
    @Test
    public void startShowsTabsHelpAndSetsAlarms() throws Exception {
        // Cleared so the launch below behaves as the first start of the process and shows the help
        // dialog that is asserted afterwards.
        GetNet.shown = false; // a new process: no help dialog shown yet
        Activity act = launch();
        assertTrue(act instanceof MainActivity);
        assertNotNull(act.findViewById(R.id.toolbar));
        SlidingTabLayout tabs = (SlidingTabLayout) act.findViewById(R.id.sliding_tabs);
        // texts joins the visible, non-empty TextViews in view order, each followed by '|'. The
        // expected string therefore fixes both the four labels and their order.
        assertEquals("Search|PNR|Forum|Trip|", Host.texts(tabs));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        Set<String> services = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only the short class names go into a set, so alarms that share a service count once
            // and neither their order nor their times matter.
            services.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(".services.NetCheckService", ".services.UrlQService",
                ".services.NotifQService")), services);
    }
}
