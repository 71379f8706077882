/*
 * Shows one PNR number across four tabs (PNR status, train, time-table and predictions) by
 * chaining content-provider loads: loader 1 fetches the PNR status, and its JSON content supplies
 * the train and station IDs. Loaders 2 and 3 then query the train and time-table with those IDs,
 * loader 4 fetches predictions, and only after that is the PNR history spinner filled. Each result
 * goes to the matching fragment through its static sFragment. Picking another history entry
 * restarts the activity for that PNR, and clearing the history returns to MainActivity. While
 * resumed, a broadcast receiver and a main-thread handler keep the toolbar's network status
 * current.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.R;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class PNRActivity extends Activity implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    ViewPager mViewPager;
    /**
     * Lists earlier PNRs from the history loader; picking a different entry reloads the activity.
     */
    public Spinner mPNRHist;
    /**
     * Parsed from the "content" column of the PNR status cursor; it is the source of the three IDs
     * below.
     */
    public JSONObject mJSONContent;
    /**
     * Set when loader 1 finishes and read when loaders 2 and 3 are created, so they must be filled
     * before restartLoader(2) runs.
     */
    public int mTrainID, mFromStationID, mToStationID;
    /**
     * Read from the "pnrNumber" extra; -1 marks a history clear in progress, which sends the
     * history callback back to MainActivity.
     */
    public long mPNRNumber;
    /**
     * Points at the most recently created instance; the id 4 loader reads the PNR number through
     * it.
     */
    public static PNRActivity sPNRActivity;

    public static String[] sPNRTypes = {"", "E-Ticket", "I-Ticket", "PRS"};

    SlidingTabLayout mSlidingTabLayout;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pnr);

        mPNRHist = (Spinner) findViewById(R.id.pnrhist_spinner);
        ViewGroup.LayoutParams layoutParams = mPNRHist.getLayoutParams();
        // Spinner width is the screen width less 90 units scaled by sSinglePx; e.g. 1080 and 3.0
        // give 1080 - 270 = 810 pixels.
        layoutParams.width = (int)(MyOtherUtils.sScreenWidth-90.0F*MyOtherUtils.sSinglePx);
        mPNRHist.setLayoutParams(layoutParams);

        sPNRActivity = this;
        Bundle bundle = getIntent().getExtras();
        mPNRNumber = bundle.getLong("pnrNumber");
        // A missing extra gives 0, which opens the PNR Status tab.
        final int initTab = bundle.getInt("initTab");

        // The returned instances are dropped; the pager adapter and the load callbacks read each
        // class's static sFragment, and these calls run before either is set up.
        PNRMainFragment.newInstance();
        TrainMainFragment.newInstance();
        TrainTTFragment.newInstance();
        PNRPredFragment.newInstance();

        FragmentPagerAdapter adapterViewPager = new MyPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(adapterViewPager);
        // A limit of 3 keeps all four pages alive around any current page, so off-screen fragments
        // can take data as the loaders finish.
        mViewPager.setOffscreenPageLimit(3);

        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(this);

        mViewPager.setCurrentItem(initTab);

        Bundle args = new Bundle();
        // The refresh value becomes the second selection argument of the PNR status query; loader
        // 1 reads it from args, so args must not be null.
        args.putInt("refresh", 0);

        // Starts the chain; every later loader is started from onLoadFinished.
        getLoaderManager().restartLoader(1, args, this);

        setupToolbar();
        showHelp();
    }

    void showHelp() {
    }

    public void setupToolbar() {
        GetNet.setupToolbar(PNRActivity.this, R.menu.main, getIntent(), mViewPager, false);
    }

    /**
     * Replaces the shared GetNet.sHandler with one bound to this activity, so status messages
     * refresh this toolbar. It is called from onResume so the handler always refers to the resumed
     * activity.
     */
    void startStatusHandler() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                GetNet.setToolbarStatus(PNRActivity.this, toolbar);

                // An invalid app status is shown on each message, not just once.
                if (!GetNet.APP_VALID) {
                    GetNet.showInvalidStatus(PNRActivity.this);
                }
            }
        };
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        String[] mTabs = {"PNR Status", "Train", "Time-Table", "Predictions"} ;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position];
        }

        /**
         * Returns the shared static fragments rather than new ones; a position outside 0 to 3
         * falls back to the PNR Status fragment.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return PNRMainFragment.sFragment;
            else if (position == 1)
                return TrainMainFragment.sFragment;
            else if (position == 2)
                return TrainTTFragment.sFragment;
            else if (position == 3)
                return PNRPredFragment.sFragment;
            else
                return PNRMainFragment.sFragment;
        }
    }

    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    /**
     * Called only after the predictions load returns data. The adapter starts empty, with the
     * "Content" column mapped to the item text, and the listener serves both as selection handler
     * and as callbacks for loader 0.
     */
    public void reloadPNRHist() {
        MyCursorAdapter adapter = new MyCursorAdapter(
                R.layout.actionbar_spinner_item,
                new String[]{"Content"},
                new int[]{R.id.Text}
        );
        mPNRHist.setAdapter(adapter);

        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        PNRHistChangeListener listener = new PNRHistChangeListener(adapter);
        mPNRHist.setOnItemSelectedListener(listener);

        // Null args make the listener build the plain history query rather than the clear query.
        getLoaderManager().restartLoader(0, null, listener);
    }

    public void onPageSelected(int position) {
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onTabChanged(String tabId) {
    }

    /**
     * Every query uses selection "1" on a different provider path. Ids 1 and 4 read "refresh" from
     * args and need non-null args; ids 2 and 3 pass the train and station IDs. Any other id yields
     * null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new CursorLoader(this,
                    Uri.parse("content://org.renvolix.railcal.datasrc/pnrstat"),
                    null, "1", new String[]{String.valueOf(mPNRNumber), String.valueOf(args.getInt("refresh"))}, null);
        }
        else if (id == 2) {
            return new CursorLoader(this,
                    Uri.parse("content://org.renvolix.railcal.datasrc/train"),
                    null, "1", new String[]{String.valueOf(mTrainID), String.valueOf(mFromStationID), String.valueOf(mToStationID)}, null);
        }
        else if (id == 3) {
            return new CursorLoader(this,
                    Uri.parse("content://org.renvolix.railcal.datasrc/traintt"),
                    null, "1", new String[]{String.valueOf(mTrainID), String.valueOf(mFromStationID), String.valueOf(mToStationID)}, null);
        }
        else if (id == 4) {
            return new CursorLoader(this,
                    Uri.parse("content://org.renvolix.railcal.datasrc/pnrpred"),
                    null, "1", new String[]{String.valueOf(sPNRActivity.mPNRNumber), String.valueOf(args.getInt("refresh"))}, null);
        }
        return null;
    }

    /**
     * Returns the named column at the cursor's current row as a string, or an empty string when
     * the column is missing or the read throws.
     */
    private String getVal(Cursor data, String fieldName) {
        try {
            int ordinal = data.getColumnIndex(fieldName);
            return (ordinal != -1 ? data.getString(ordinal) : "");
        }
        catch (Exception ex) {return "";}
    }

    /**
     * Each step hands its cursor to its fragment before checking for null, so a fragment also
     * receives a null result; a null then stops the chain and later tabs get nothing. Any
     * exception, such as a missing JSON key, is logged and also stops the chain.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (loader.getId() == 1) {
                PNRMainFragment.sFragment.init(data);
                if (data == null)
                    return; // No train

                // A missing or unparsable content column throws here, which ends the chain before
                // the train loads.
                mJSONContent = new JSONObject(getVal(data,"content"));
                mTrainID = mJSONContent.getInt("trainID");
                mFromStationID = mJSONContent.getInt("fromStationID");
                mToStationID = mJSONContent.getInt("toStationID");

                // Null args are enough because the id 2 query does not read args.
                getLoaderManager().restartLoader(2, null, this);
            } else if (loader.getId() == 2) {
                TrainMainFragment.sFragment.init(data);
                if (data == null)
                    return; // No train

                getLoaderManager().restartLoader(3, null, this);
            } else if (loader.getId() == 3) {
                TrainTTFragment.sFragment.init(data);
                if (data == null)
                    return; // No train

                Bundle args = new Bundle();
                // Unlike ids 2 and 3, id 4 reads "refresh" from args, so a bundle is required.
                args.putInt("refresh", 0);
                getLoaderManager().restartLoader(4, args, this);
            } else if (loader.getId() == 4) {
                PNRPredFragment.sFragment.init(data);
                if (data == null)
                    return; // No train

                reloadPNRHist();
            }
        }
        catch (Exception ex) {MyOtherUtils.myLogE(ex);}
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set up before the service starts, so its status messages reach this
        // activity's toolbar.
        startStatusHandler();
        if (mReceiver == null)
            mReceiver = new MyBroadcastReceiver();
        // Registration requires the app's own permission, so only senders holding it are
        // delivered.
        registerReceiver(mReceiver, new IntentFilter("abcd"), Manifest.permission.iriperm, null);
        startService(new Intent(this, NetCheckService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the field makes the next onResume create and register a fresh receiver.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    MyBroadcastReceiver mReceiver;

    /**
     * Only intents with extras are handled; the work runs off the main thread.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null) {
                new ReceiveTask(args).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {
            Bundle mArgs = null;

            ReceiveTask(Bundle input) {
                mArgs = input;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String func = mArgs.getString("func");
                    // Only "netcheck" results that carry a non-null "result" update the status; a
                    // missing "func" throws here and is logged.
                    if (mArgs.getString("result") != null) {
                        if (func.equals("netcheck")) {
                            int net = mArgs.getInt("net");
                            int valid = mArgs.getInt("valid");
                            String message = mArgs.getString("message");

                            GetNet.updateStatus(PNRActivity.this, net, valid, message);
                        }
                    }
                } catch (Exception ex) {
                    MyOtherUtils.myLogE(ex);
                }
                return null;
            }
        }
    }

    /**
     * Handles history selection and also supplies the callbacks for loader 0, which either lists
     * the history or clears it.
     */
    class PNRHistChangeListener implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
        MyCursorAdapter mAdapter;
        PNRHistChangeListener(MyCursorAdapter adapter) {
            mAdapter = adapter;
        }
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor)mAdapter.getItem(position);
            long selPNR = cursor.getLong(cursor.getColumnIndex("_id"));
            // The row selected by onLoadFinished for the current PNR arrives here with the same
            // value, so it causes no reload; ids of 0 or below -1 are ignored.
            if (selPNR != mPNRNumber) { // Reload if changed
                // The row with id -1 is the clear entry; nothing is cleared until YES is pressed.
                if (selPNR == -1) { // Clear
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PNRActivity.this);
                    builder.setMessage("Are you sure you want to CLEAR the PNR History?")
                            .setTitle("Please Confirm");
                    final AlertDialog dlg = builder.create();
                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlg.dismiss();

                            Bundle args = new Bundle();
                            args.putInt("clear", 1);
                            // The clear flag makes onCreateLoader set mPNRNumber to -1 and query
                            // the clear path.
                            getLoaderManager().restartLoader(0, args, PNRHistChangeListener.this);
                        }
                    });
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlg.dismiss();
                        }
                    });

                    dlg.show();
                } else if (selPNR > 0) {
                    Intent newPNR = new Intent(PNRActivity.this, PNRActivity.class);
                    Bundle args = new Bundle();
                    // No initTab is put, so the new instance opens on the PNR Status tab.
                    args.putLong("pnrNumber", selPNR);
                    args.putInt("refresh", 0);
                    newPNR.putExtras(args);
                    finish();
                    startActivity(newPNR);
                }
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Both paths use selection "5" with argument "0"; only the URI differs, and the clear path
         * also marks mPNRNumber as -1.
         */
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (args != null && args.getInt("clear") == 1) {
                mPNRNumber = -1;
                Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/pnrhistclr");
                return new CursorLoader(PNRActivity.this, uri, null, "5",
                        new String[]{"0"}, null);
            } else {
                Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/pnrhist");
                return new CursorLoader(PNRActivity.this, uri, null, "5",
                        new String[]{"0"}, null);
            }
        }

        /**
         * After a clear, any non-null result sends the user to MainActivity. Otherwise the history
         * is shown and the row whose _id matches the current PNR is selected; if several rows
         * match, the last one wins.
         */
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data==null) return;
            if (mPNRNumber == -1) {
                finish();
                Intent intent = new Intent(PNRActivity.this, MainActivity.class);
                startActivity(intent);
            }
            else {
                // The plain swapCursor is disabled, so the cursor must be set this way.
                mAdapter.mySwapCursor(data);
                for (int i = 0; i < data.getCount(); i++) {
                    data.moveToPosition(i);
                    long thisPNR = data.getLong(data.getColumnIndex("_id"));
                    if (thisPNR == mPNRNumber)
                        mPNRHist.setSelection(i);
                }
            }
        }

        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the cursor through mySwapCursor, since the plain swapCursor does nothing.
            mAdapter.mySwapCursor(null);
        }

    }

    /**
     * Formats history rows: plain text is shown as is, and JSON text is turned into a short date
     * and train label.
     */
    private class MyCursorAdapter extends SimpleCursorAdapter {
        public MyCursorAdapter(int layout, String[] from, int[] to) {
            // Starts with no cursor, and flag 0 registers no content observer, so rows change only
            // through mySwapCursor.
            super(PNRActivity.this, layout, null, from, to, 0);
        }

        public Cursor swapCursor(Cursor cursor) {
            // Ignores outside swaps; cursors are set through mySwapCursor
            return null;
        }

        public Cursor mySwapCursor(Cursor cursor) {
            return super.swapCursor(cursor);
        }

        public void setViewText(TextView v, String text) {
            // Empty text leaves the view unchanged.
            if (text.length() == 0)
                return;
            try {
                if (!text.substring(0, 1).equals("{"))
                    v.setText(text);
                else {
                    // For example, trainNumber "12951" and trainName "Rajdhani" give the short
                    // journey date followed by ": 12951/Rajdhani"; a parse failure is logged and
                    // the view is left unchanged.
                    JSONObject json = new JSONObject(text);
                    String shortName = json.getString("trainNumber") + "/" + json.getString("trainName") ;
                    v.setText(MyISTTime.fmtDateShort(json.getInt("journeyDateNum"))+": "+shortName);
                }
            }
            catch (Exception ex) { MyOtherUtils.myLogE(ex);}
        }
    }
}
