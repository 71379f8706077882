/*
 * Robolectric tests for the station and train suggestion fields, the search and train history
 * spinners, and the suggestion database self-test. Each test starts from Host.boot, usually
 * launches the main screen through MainTest.launch, drives views directly, and calls Host.settle
 * after each change before it checks results. The static helpers here are shared by these tests,
 * and pick, rows, select, confirm and restart are visible to other tests in the package. The
 * expected ids, counts and texts depend on the rows the suggestion and main databases hold.
 */
package org.renvolix.railcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.db.Base;
import org.renvolix.railcal.ui.AvCalActivity;
import org.renvolix.railcal.ui.SearchFragment;
import org.renvolix.railcal.ui.TripFragment;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J6, J26 and the suggestion queries. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void boot() throws Exception {
        // Runs before every test, so each one starts from the same booted state.
        Host.boot();
    }

    /** Types into a suggestion field, opens its drop-down and taps the given row; returns the field's text. */
    public static String pick(AutoCompleteTextView atv, String typed, int row) throws Exception {
        atv.requestFocus();
        atv.setText(typed);
        Host.settle();
        atv.showDropDown();
        // The tap below goes to a list that has actually opened; if the adapter gave no rows, the
        // test fails here.
        assertTrue(atv.isPopupShowing());
        // The listener is called directly with a null parent and view, so it must work from the
        // position and the adapter's id alone.
        atv.getOnItemClickListener().onItemClick(null, null, row, atv.getAdapter().getItemId(row));
        atv.dismissDropDown();
        Host.settle();
        return atv.getText().toString();
    }

    /** The highlighted pieces of a suggestion row, each followed by '|'. */
    static String marked(View row) {
        // Assumes the row view is a TextView whose text is Spanned; any other row view throws
        // ClassCastException.
        Spanned s = (Spanned) ((TextView) row).getText();
        StringBuilder sb = new StringBuilder();
        for (ForegroundColorSpan sp : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            // Only opaque red spans count as highlights, and other colour spans are skipped. For
            // "new-del" on "NDLS  New Delhi\nDelhi  Northern Railway" this yields "New|Del|Del|":
            // one mark for each place a typed word starts a word.
            if (sp.getForegroundColor() == 0xFFD60505) sb.append(s.subSequence(s.getSpanStart(sp), s.getSpanEnd(sp))).append('|');
        }
        return sb.toString();
    }

    static String rows(Spinner s) {
        StringBuilder sb = new StringBuilder();
        // Host.texts appends each row's texts to the builder; the expected strings show every row
        // ending with '|'.
        for (int i = 0; i < s.getAdapter().getCount(); i++) Host.texts(s.getAdapter().getView(i, null, s), sb);
        return sb.toString();
    }

    static void select(Spinner s, int pos) throws Exception {
        // Passing false means no animation; the listener result is checked after settling.
        s.setSelection(pos, false);
        Host.settle();
    }

    static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    static Activity restart() throws Exception {
        // Finishes activities from the newest to the oldest, so the launch below starts fresh
        // fragments that reread the history.
        for (int i = Host.sActivities.size() - 1; i >= 0; --i) Host.sActivities.get(i).get().finish();
        Host.settle();
        return MainTest.launch();
    }

    /** J3: typed words are marked in the suggestions; picking one fills the field (Search and Trip tabs). */
    @Test
    public void suggestionsMarkTypedWordsAndFillTheField() throws Exception {
        Activity act = MainTest.launch();
        AutoCompleteTextView from = (AutoCompleteTextView) SearchFragment.sFragment.getView().findViewById(R.id.fromstation);
        from.requestFocus();
        from.setText("new-del");
        Host.settle();
        // The hyphen splits the input into "new" and "del", as the marks below show; only one
        // station matches both.
        assertEquals(1, from.getAdapter().getCount());
        View row = from.getAdapter().getView(0, null, null);
        assertEquals("NDLS  New Delhi\nDelhi  Northern Railway", ((TextView) row).getText().toString());
        assertEquals("New|Del|Del|", marked(row));
        // Picking a row fills the field as code, slash, name.
        assertEquals("NDLS/New Delhi", pick(from, "new-del", 0));

        // Switches tabs by clicking any touchable TextView whose text is exactly "Trip".
        for (View v : act.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("Trip")) v.performClick();
        }
        Host.settle();
        AutoCompleteTextView train = (AutoCompleteTextView) TripFragment.sFragment.getView().findViewById(R.id.train);
        train.requestFocus();
        train.setText("mumbai raj");
        Host.settle();
        assertEquals(2, train.getAdapter().getCount());
        // Row 1 is the second of the two trains that match both "mumbai" and "raj".
        row = train.getAdapter().getView(1, null, null);
        assertEquals("12952  New Delhi Mumbai Rajdhani\nNew Delhi to Mumbai Central  Rajdhani", ((TextView) row).getText().toString());
        assertEquals("Mumbai|Mumbai|Raj|Raj|", marked(row));
        assertEquals("12952/New Delhi Mumbai Rajdhani", pick(train, "mumbai raj", 1));
    }

    /** J3: a field's new suggestions replace its last ones, whose cursor is then released (Search and Trip tabs). */
    @Test
    public void newSuggestionsReleaseTheFieldsLastOnes() throws Exception {
        MainTest.launch();
        TripTest.tab(3);
        // The same check runs on the from-station field of the Search form and then of the Trip
        // form.
        for (View form : new View[]{SearchFragment.sFragment.getView(), TripFragment.sFragment.getView()}) {
            AutoCompleteTextView f = (AutoCompleteTextView) form.findViewById(R.id.fromstation);
            f.setText("ne");
            Host.settle();
            // Keeps the cursor behind the "ne" suggestions so the test can see that typing further
            // closes it.
            Cursor last = ((android.widget.CursorAdapter) f.getAdapter()).getCursor();
            f.setText("new");
            Host.settle();
            assertTrue(last.isClosed());
            assertEquals("NDLS/New Delhi", pick(f, "new", 0));
        }
    }

    /** J6: the history spinners reopen past searches and trains; CLEAR empties them and their caches. */
    @Test
    public void historyReopensSearchesAndTrainsAndClears() throws Exception {
        MainTest.launch();
        // Opens the calendar for stations 101 to 117, which records the first history row.
        Activity avcal = Host.start(new Intent(RuntimeEnvironment.getApplication(), AvCalActivity.class)
                .putExtra("fromStationID", 101).putExtra("toStationID", 117).putExtra("searchDescription", "NDLS/New Delhi-BCT/Mumbai Central"));
        Thread.sleep(1100); // a history row is keyed by the second it was made
        // The return action opens the reverse search, 117 to 101, as a new top activity.
        avcal.findViewById(R.id.action_return).performClick();
        Host.settle();
        avcal = Host.top();
        assertEquals(117, ((AvCalActivity) avcal).mFromStationID);
        Spinner hist = (Spinner) avcal.findViewById(R.id.srhhist_spinner);
        // Two fixed rows come first, then past searches with the newest first.
        assertEquals("Offline Searches|CLEAR Search History|BCT/Mumbai Central to NDLS/New Delhi|NDLS/New Delhi to BCT/Mumbai Central|", rows(hist));
        // Position 3 is the older row, NDLS to BCT, and selecting it reloads stations 101 and 117.
        select(hist, 3);
        assertEquals(101, ((AvCalActivity) avcal).mFromStationID);
        assertEquals(117, ((AvCalActivity) avcal).mToStationID);

        // the train screen's loader stores a train it shows in the train history
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Selection args are train 503 and stations 101 and 110, as the train screen's
                // loader would pass them.
                RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/train"),
                        null, "1", new String[]{"503", "101", "110"}, null);
            }
        });
        t.start();
        while (t.isAlive()) Host.settle(500);

        restart();
        View search = SearchFragment.sFragment.getView();
        Spinner srh = (Spinner) search.findViewById(R.id.srhhist_spinner), trn = (Spinner) search.findViewById(R.id.trnhist_spinner);
        // Reopening NDLS to BCT at position 3 made it the newest row, so the order is reversed
        // from before.
        assertEquals("Offline Searches|CLEAR Search History|NDLS/New Delhi to BCT/Mumbai Central|BCT/Mumbai Central to NDLS/New Delhi|", rows(srh));
        // The row text is passed as the message, so a failed match prints what the spinner really
        // showed.
        assertTrue(rows(trn), rows(trn).matches("Offline Train TTs & Calendars\\|CLEAR Train History\\|12002[^|]*Bhopal Shatabdi[^|]*\\|"));
        trn.setSelection(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The train row starts TrainActivity, and its extras carry the train and the stop from the
        // stored history row.
        Intent train = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(".ui.TrainActivity", train.getComponent().getShortClassName());
        assertEquals(503, train.getIntExtra("trainID", 0));
        assertEquals(110, train.getIntExtra("toStationID", 0));
        // Position 3 is now BCT to NDLS, so the calendar it opens starts from station 117.
        select(srh, 3);
        assertEquals(117, ((AvCalActivity) Host.top()).mFromStationID);
        Host.top().finish();
        Host.settle();

        // Position 1 is CLEAR, which asks for confirmation before anything is deleted.
        select(srh, 1);
        confirm();
        assertEquals("Offline Searches|CLEAR Search History|", rows(srh));
        // Clearing empties the AvCal table as well as the spinner.
        assertEquals(0, DatabaseUtils.queryNumEntries(Base.sMainDb, "AvCal"));
        select(trn, 1);
        confirm();
        assertEquals("Offline Train TTs & Calendars|CLEAR Train History|", rows(trn));
        assertEquals(0, DatabaseUtils.queryNumEntries(Base.sMainDb, "Train"));
    }

    static String feedbackAnswer() {
        String answer = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The last broadcast with func "feedback" wins; null means no report was sent.
            if ("feedback".equals(i.getStringExtra("func"))) answer = i.getStringExtra("result");
        }
        return answer;
    }

    /** J26: the Search tab checks the suggestions database; a broken one gives the dialog and a report. */
    @Test
    public void selfTestReportsABrokenSuggestionsDatabase() throws Exception {
        MainTest.launch();
        View search = SearchFragment.sFragment.getView();
        // On a working database the from field is shown, the progress bar is hidden, no problem
        // dialog appears and no report is sent.
        assertEquals(View.VISIBLE, search.findViewById(R.id.fromstation).getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(!"Installation PROBLEM".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        }
        assertEquals(null, feedbackAnswer());

        // Closing the suggestion database makes the next start's self-test fail.
        Base.sSGDb.close();
        restart();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Installation PROBLEM", shadowOf(dlg).getTitle().toString());
        // the report is posted to the feedback host
        assertNotNull(feedbackAnswer());
        // The failure is also written to the debug log that MyOtherUtils keeps.
        assertTrue(MyOtherUtils.getDebug().contains("ContentProvider SGStations TEST FAILED."));
    }

    static String ids(String table, String typed) {
        // Selection "1" with the typed text passed twice queries the provider's suggestion table.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://org.renvolix.railcal.datasrc/" + table), null, "1", new String[]{typed, typed}, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getInt(0)).append(' ');
        return sb.toString().trim();
    }

    /** One and two letters match word prefixes (two ranked, ten at most); longer input matches names and aliases. */
    @Test
    public void suggestionQueriesFollowTheInputLength() throws Exception {
        // A single letter matches word prefixes.
        assertEquals("101 102", ids("sgstations", "n"));
        assertEquals("111 130", ids("sgstations", "et"));
        // Two letters are ranked, so 127 comes before 102.
        assertEquals("101 127 102", ids("sgstations", "de"));
        // Ten rows at most for two letters.
        assertEquals("115 119 105 107 108 110 126 113 114 121", ids("sgstations", "ju"));
        // An alias matches the same stations as the name.
        assertEquals("117 118", ids("sgstations", "bombay"));
        assertEquals("117 118", ids("sgstations", "mumbai c"));
        // A single digit returns 23 trains.
        assertEquals(23, ids("sgtrains", "1").split(" ").length);
        assertEquals("504 506 502 514", ids("sgtrains", "n"));
        assertEquals("513 501 502", ids("sgtrains", "129"));
        assertEquals("501 502", ids("sgtrains", "mumbai raj"));
        assertEquals("511 512", ids("sgtrains", "deccan"));
        // Longer train input is also limited to ten rows here.
        assertEquals(10, ids("sgtrains", "new del").split(" ").length);
    }
}
