/*
 * Shows an availability calendar for a from/thru/to station route by querying a content provider
 * through a CursorLoader and passing the cursor into the list view's static state. Intent extras
 * supply the starting route, quota and filter. Changes to the quota, filter and search-history
 * spinners, and taps on date rows, all go through loadNew, which resets list-view statics and
 * restarts loader 0; loadNext restarts the same loader for the next page. When the first page
 * arrives, loader 1 rebuilds the search-history spinner. While the activity is resumed, a
 * broadcast receiver hands extras to a background task that updates calendar rows, network status
 * or feedback, and a main-looper handler toggles toolbar actions.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.R;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.ui.mycontrols.MyCornerView;
import org.renvolix.railcal.ui.mycontrols.MyDateView;
import org.renvolix.railcal.ui.mycontrols.MyHeaderView;
import org.renvolix.railcal.ui.mycontrols.MyListView;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class AvCalActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * sPtnSrhDesc splits text at its first hyphen into two groups. sPtnSrhDescThru splits at the
     * first two hyphens into three groups, so "A-B-C" gives A, B and C, and the last group keeps
     * any further hyphens.
     */
    public final static Pattern sPtnSrhDesc = Pattern.compile("(.*?)-(.*)"),
            sPtnSrhDescThru = Pattern.compile("(.*?)-(.*?)-(.*)");

    /**
     * Set in onCreate so that the static hideWait can reach an instance's progress bar; it points
     * at the most recently created instance.
     */
    public static AvCalActivity sAvCalActivity;
    public static MyCornerView sCornerView;
    public static Spinner sQuotaSpinner, sFilterSpinner;

    /**
     * Query state written by loadNew and the spinner listeners and read by onCreateLoader when it
     * builds the provider arguments; mDateRowSelected is -1 when no date filter applies.
     */
    public int mFromStationID, mThruStationID, mToStationID,
            mQuotaID, mFilterID, mDateRowSelected;
    MyBroadcastReceiver mReceiver;
    /**
     * Stops loadNext from restarting the loader while a page request is pending; onLoadFinished
     * and loadNew clear it.
     */
    static boolean sLoadingPage = false;
    View mProgressBar;
    private View mRootView;
    private Spinner mSrhHist;

    /**
     * Its public swapCursor does nothing and returns null, so the cursor changes only through
     * mySwapCursor, which the history loader callbacks call.
     */
    private class MyCursorAdapter extends SimpleCursorAdapter {

        public MyCursorAdapter(int layout, String[] from, int[] to) {
            // Starts with no cursor and flags 0; loader 1 supplies the cursor later.
            super(AvCalActivity.this, layout, null, from, to, 0);
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            return null;
        }

        public Cursor mySwapCursor(Cursor c) {
            return super.swapCursor(c);
        }
    }

    class SrhHistChangeListener implements AdapterView.OnItemSelectedListener,
            LoaderManager.LoaderCallbacks<Cursor> {

        MyCursorAdapter mAdapter;

        SrhHistChangeListener(MyCursorAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // The adapter item at a position is the cursor moved to that row, so the column reads
            // below come from the selected history entry.
            final Cursor cursor = (Cursor) mAdapter.getItem(pos);
            final int fromStationID = cursor.getInt(cursor.getColumnIndex("FromStationID")),
                    thruStationID = cursor.getInt(cursor.getColumnIndex("ThruStationID")),
                    toStationID = cursor.getInt(cursor.getColumnIndex("ToStationID"));

            // Positions 0 and 2 do nothing here. Position 2 is the one onLoadFinished selects
            // after each history load, so that selection triggers neither a reload nor the dialog.
            if (pos == 1 || pos > 2) {
                // A row whose from and to ids are both -1 acts as the clear-history entry, so it
                // asks for confirmation instead of starting a search.
                if (fromStationID == -1 && toStationID == -1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AvCalActivity.this);
                    alert.setMessage("Are you sure you want to CLEAR the Search History?").setTitle("Please Confirm");
                    final AlertDialog dlg = alert.create();
                    dlg.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dlg.dismiss();
                            Bundle args = new Bundle();
                            args.putInt("clear", 1);
                            // Restarting loader 1 with clear=1 makes onCreateLoader query the
                            // srhhistclr URI, and the returned cursor is swapped into the same
                            // adapter.
                            getLoaderManager().restartLoader(1, args, SrhHistChangeListener.this);
                        }
                    });
                    dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                } else {
                    // mFilterID is set to 0 before setSelection(0), so FilterChangeListener sees
                    // no change and does not start a second loadNew.
                    mFilterID = 0;
                    mFromStationID = fromStationID;
                    mThruStationID = thruStationID;
                    mToStationID = toStationID;
                    loadNew(mFromStationID, mThruStationID, mToStationID, mQuotaID, mFilterID, -1);
                    sFilterSpinner.setSelection(0);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // When args are missing or clear is not 1, the plain history URI is queried. Both
            // queries use selection "5" with argument "0".
            if (args != null && args.getInt("clear") == 1) {
                return new CursorLoader(AvCalActivity.this,
                        Uri.parse("content://org.renvolix.railcal.datasrc/srhhistclr"),
                        null, "5", new String[]{"0"}, null);
            }
            return new CursorLoader(AvCalActivity.this,
                    Uri.parse("content://org.renvolix.railcal.datasrc/srhhist"),
                    null, "5", new String[]{"0"}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursorSrhHist) {
            mAdapter.mySwapCursor(cursorSrhHist);
            // make sure the swapped cursor is at pos=2
            mSrhHist.setSelection(2);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor when the loader is reset, so the spinner stops reading
            // it.
            mAdapter.mySwapCursor(null);
        }
    }

    static class MyAvCalCursorLoader extends CursorLoader {
        MyAvCalCursorLoader(Context c, Uri uri, String[] sArgs, String sOrder) {
            // Every calendar query uses the fixed selection "1"; the caller supplies only the
            // arguments and the sort order.
            super(c, uri, null, "1", sArgs, sOrder);
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's worker thread, so MyListView.initCursor also runs off the main
            // thread before onLoadFinished receives the cursor.
            Cursor cursor = super.loadInBackground();
            MyListView.initCursor(cursor);
            System.gc();
            return cursor;
        }
    }

    class FilterChangeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void
        onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only a real change of position reloads. The callback that fires for the selection
            // set in init matches mFilterID and is skipped.
            if (mFilterID != pos) {
                mFilterID = pos;
                loadNew(mFromStationID, mThruStationID,
                        mToStationID, mQuotaID, mFilterID, -1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class QuotaChangeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void
        onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // As with the filter, the callback for the initial quota selection matches mQuotaID
            // and does not reload.
            if (mQuotaID != pos) {
                mQuotaID = pos;
                loadNew(mFromStationID, mThruStationID,
                        mToStationID, mQuotaID, mFilterID, -1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAvCalActivity = this;
        MyOtherUtils.setScreenMetrics(this);
        // The root is inflated by hand so the spinner's layout params can be changed before
        // setContentView.
        mRootView = getLayoutInflater().inflate(R.layout.activity_avcal, null);
        mSrhHist = (Spinner) mRootView.findViewById(R.id.srhhist_spinner);
        // shrink spinner width by padding
        ViewGroup.LayoutParams lps = mSrhHist.getLayoutParams();
        // The width is the screen width minus 90 times sSinglePx; with a width of 1080 and
        // sSinglePx of 3 that gives 1080 - 270 = 810.
        lps.width = (int) (MyOtherUtils.sScreenWidth - 90 * MyOtherUtils.sSinglePx);
        mSrhHist.setLayoutParams(lps);

        setContentView(mRootView);
        // init and setupToolbar look up views in the content layout, so they must run after
        // setContentView.
        init();
        setupToolbar();
        showHelp();
    }

    public void init() {
        // Extras are required here, because getExtras returns null for an intent without extras;
        // any absent key reads as 0.
        Bundle extras = getIntent().getExtras();
        mFromStationID = extras.getInt("fromStationID");
        mThruStationID = extras.getInt("thruStationID");
        mToStationID = extras.getInt("toStationID");
        mQuotaID = extras.getInt("quotaID");
        mFilterID = extras.getInt("filterID");
        mDateRowSelected = -1;

        sCornerView = (MyCornerView) findViewById(R.id.corner);
        sFilterSpinner = (Spinner) findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(
                this, R.array.filter_array, R.layout.spinner_item);
        filterAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        sFilterSpinner.setAdapter(filterAdapter);
        // The selection is set before the listener is attached, and the change check in the
        // listener also prevents a duplicate load.
        sFilterSpinner.setSelection(mFilterID);
        sFilterSpinner.setOnItemSelectedListener(new FilterChangeListener());

        sFilterSpinner = (Spinner) findViewById(R.id.filter_spinner);
        sQuotaSpinner = (Spinner) findViewById(R.id.quota_spinner);

        ArrayAdapter<CharSequence> quotaAdapter = ArrayAdapter.createFromResource(
                this, R.array.quota_array, R.layout.spinner_item);
        quotaAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        sQuotaSpinner.setAdapter(quotaAdapter);
        sQuotaSpinner.setSelection(mQuotaID);
        sQuotaSpinner.setOnItemSelectedListener(new QuotaChangeListener());

        // The first load; the delivery of its first page in onLoadFinished is what calls
        // reloadSrhHist.
        loadNew(mFromStationID, mThruStationID, mToStationID, mQuotaID,
                mFilterID, -1);
    }

    public void reloadSrhHist() {
        // Each call builds a new adapter and listener, and restartLoader(1) then delivers the new
        // history cursor to this listener.
        MyCursorAdapter adapter = new MyCursorAdapter(R.layout.actionbar_spinner_item,
                new String[]{"SearchDescription"}, new int[]{R.id.Text});
        mSrhHist.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        SrhHistChangeListener listener = new SrhHistChangeListener(adapter);
        mSrhHist.setOnItemSelectedListener(listener);
        getLoaderManager().restartLoader(1, null, listener);
    }

    /**
     * dateRowSelected is the tapped date row; -1 clears the filter, because onCreateLoader then
     * sends a date number of 0.
     */
    public void dateFilter(int dateRowSelected) {
        loadNew(mFromStationID, mThruStationID, mToStationID, mQuotaID,
                mFilterID, dateRowSelected);
    }

    private void showWait() {
        // The corner view stays hidden until onLoadFinished receives a non-null cursor.
        sCornerView.setVisibility(View.INVISIBLE);
        if (mProgressBar == null) {
            mProgressBar = findViewById(R.id.progressBar);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void hideWait() {
        // The progress bar is looked up once and cached on the instance; if the layout has no such
        // view, nothing happens.
        if (sAvCalActivity.mProgressBar == null) {
            sAvCalActivity.mProgressBar = sAvCalActivity.findViewById(R.id.progressBar);
        }
        if (sAvCalActivity.mProgressBar != null) {
            sAvCalActivity.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike loadNew, this keeps sMaxPageNum, so onCreateLoader requests page sMaxPageNum + 1.
     */
    public void loadNext() {
        if (!sLoadingPage) {
            sLoadingPage = true;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void loadNew(int fromStationID, int thruStationID, int toStationID,
                        int quotaID, int filterID, int dateRowSelected) {
        // Clears the list's cached bitmaps and the header, date and list pictures before the new
        // query, so images built from the old data are not drawn.
        MyListView.recycleBmps();
        MyListView.sDrawReady = false;
        showWait();
        MyListView.sCircleIndexSelected = -1;
        MyListView.sPic = null;
        MyHeaderView.sPic = null;
        MyDateView.sPic = null;
        sLoadingPage = false;
        mFromStationID = fromStationID;
        mThruStationID = thruStationID;
        mToStationID = toStationID;
        mQuotaID = quotaID;
        mFilterID = filterID;
        mDateRowSelected = dateRowSelected;
        // -1 makes onCreateLoader request page 0 and hide the corner view. onLoadFinished also
        // treats it as a fresh load when deciding whether to show the error toast.
        MyListView.sMaxPageNum = -1;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = getIntent();
        // Relaunches with the original intent, so onCreate recalculates the layout and spinner
        // width. Any quota or filter changed since launch is lost, because the intent carries only
        // the starting extras.
        finish();
        startActivity(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // After a restore, this screen is not rebuilt; the user goes back to MainActivity.
        finish();
        startActivity(new Intent(AvCalActivity.this, MainActivity.class));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With mDateRowSelected 2, the date number is sFirstDateNum + 1728; with -1 it is 0.
        int dateNumSelected = (mDateRowSelected == -1) ? 0 :
                MyListView.sFirstDateNum + mDateRowSelected * 864;
        // The quota reaches the list view through this static and is not among the provider
        // arguments.
        MyListView.sQuotaID = mQuotaID;
        if (MyListView.sMaxPageNum == -1) {
            sCornerView.setVisibility(View.INVISIBLE);
        }
        // The arguments are, in order: from, thru and to station ids, the page number, the filter,
        // and the date number.
        return new MyAvCalCursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/avcal"),
                new String[]{String.valueOf(mFromStationID), String.valueOf
                        (mThruStationID), String.valueOf(mToStationID),
                        String.valueOf(MyListView.sMaxPageNum + 1),
                        String.valueOf(mFilterID), String.valueOf(dateNumSelected)},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // Clearing the flag lets loadNext request another page.
        sLoadingPage = false;
        hideWait();
        if (cursor != null) {
            sCornerView.setVisibility(View.VISIBLE);
            // The search history is rebuilt only when sMaxPageNum is 0 at delivery, not when later
            // pages arrive.
            if (MyListView.sMaxPageNum == 0) {
                reloadSrhHist();
            }
        } else
        if (MyListView.sMaxPageNum == -1 && mFilterID == 0) {
            // A null cursor shows the toast only on a fresh load with no filter; with a filter
            // set, or for a later page, it fails silently.
            Toast toast = Toast.makeText(this,
                    "Could not fetch info. Govt. Railway Servers may not be available.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public void onResume() {
        super.onResume();
        startStatusHandler();
        // onPause sets the receiver to null, so each resume creates a new one.
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        // Passing a broadcast permission means Android delivers only broadcasts from senders that
        // hold that permission.
        registerReceiver(mReceiver, new IntentFilter("abcd"), Manifest.permission.iriperm, null);
        startService(new Intent(this, NetCheckService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        MyListView.recycleBmps();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread; the work is passed to an AsyncTask, and
            // extras-less intents are ignored.
            Bundle args = intent.getExtras();
            if (args != null) {
                (new ReceiveTask(args)).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {

            Bundle mArgs = null;

            ReceiveTask(Bundle args) {
                mArgs = args;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String func = mArgs.getString("func");
                    String result = mArgs.getString("result");
                    // A broadcast without a result does nothing, whatever its func.
                    if (result != null) {
                        if (func.equals("avcal")) {
                            // Updates one calendar entry, picked by list serial number, selected
                            // index and journey leg, from the result string on the background
                            // thread.
                            MyListView.updateAvCal
                                    (mArgs.getInt("listSerialNumber"),
                                            mArgs.getInt("indexSelected"),
                                            mArgs.getInt("journeyLeg"), result);
                        } else if (func.equals("netcheck")) {
                            int net = mArgs.getInt("net"), valid = mArgs.getInt("valid");
                            String message = mArgs.getString("message");
                            GetNet.updateStatus(AvCalActivity.this, net, valid, message);
                        } else if (func.equals("feedback")) {
                            FeedbackActivity.sentFeedback(result);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the handlers is logged, and the task finishes normally.
                    MyOtherUtils.myLogE(e);
                }
                return null;
            }
        }
    }

    void startStatusHandler() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Bound to the main looper, so handleMessage can change toolbar views whatever thread
        // sends the message; each resume replaces GetNet.sHandler with a new handler.
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // An APP_ONLINESTATUS of 1 shows the return action and hides the offline one; any
                // other value, including the default 0, does the reverse.
                if (GetNet.getPrefInt(AvCalActivity.this, "APP_ONLINESTATUS", 0) == 1) {
                    toolbar.findViewById(R.id.action_offline).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.action_return).setVisibility(View.VISIBLE);
                } else {
                    toolbar.findViewById(R.id.action_offline).setVisibility(View.VISIBLE);
                    toolbar.findViewById(R.id.action_return).setVisibility(View.GONE);
                }
                if (!GetNet.APP_VALID) {
                    GetNet.showInvalidStatus(AvCalActivity.this);
                }
            }
        };
    }

    public void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        GetNet.setupToolbar(this, R.menu.main, getIntent(), null, false);
        toolbar.findViewById(R.id.action_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return trip: this activity relaunches with from and to swapped while thru, quota
                // and filter stay the same, so a route from 10 to 20 becomes 20 to 10.
                Intent intent = new Intent(AvCalActivity.this, AvCalActivity.class);
                final Bundle args = new Bundle();
                args.putInt("fromStationID", mToStationID);
                args.putInt("thruStationID", mThruStationID);
                args.putInt("toStationID", mFromStationID);
                args.putInt("quotaID", mQuotaID);
                args.putInt("filterID", mFilterID);
                intent.putExtras(args);
                finish();
                startActivity(intent);
            }
        });
    }

    void showHelp() {
        // GetNet.shown is reset before each showHelp call; the help is stored under the key
        // AvCalDateFilter.
        GetNet.shown = false;
        GetNet.showHelp(this, "Date Filter", "AvCalDateFilter",
                "IF you do NOT want the full 4-Month Calendar\n\n" +
                        "Just tap on ANY date in the Left-Hand Column.\n\n" +
                        "You will get a Filtered 3-week Calendar starting with that Date.\n\n" +
                        "Tap on the Date Column again to remove the Date Filter.\n\n"
        );
    }
}
