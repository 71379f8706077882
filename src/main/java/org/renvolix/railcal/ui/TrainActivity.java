/*
 * Shows the details of one train across six tabbed fragments in a ViewPager, with the train,
 * from-station and to-station IDs taken from the starting intent. Data comes through a chain of
 * loaders: loader 1 feeds the main and map fragments and starts loader 2, which feeds the
 * time-table and crossings fragments and starts loader 3 (status), which starts loader 4
 * (availability calendar). A spinner of earlier trains is filled by loader 0, run by
 * TrnHistChangeListener. Picking a history entry, the return button or a permission result
 * restarts this activity with new extras. While resumed, a broadcast receiver handles background
 * results and a handler on GetNet updates the toolbar's online icons.
 */
package org.renvolix.railcal.ui;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.ui.mycontrols.MyRakeView;
import org.renvolix.railcal.ui.mycontrols.MyTrainListView;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;

/**
 * Serves as its own page-change listener and as the callbacks for loaders 1 to 5; loader 0 uses
 * TrnHistChangeListener instead.
 */
public class TrainActivity extends Activity implements
        ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    public static TrainActivity sTrainActivity;
    /**
     * These three IDs come from the intent extras and become selection arguments for loaders 1 and
     * 2.
     */
    public int mTrainID;
    public int mFromStationID;
    public int mToStationID;
    /**
     * Stays -1 until loader 1 supplies "returnID"; getValInt turns a missing or unparsable value
     * into 0, and the return button refuses any value of 0 or less.
     */
    public int mReturnID = -1;
    MyBroadcastReceiver mReceiver;
    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    public Spinner mTrnHist;

    /**
     * Saved state is not restored: the activity closes itself and opens MainActivity instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);

        mTrnHist = (Spinner) findViewById(R.id.trnhist_spinner);
        ViewGroup.LayoutParams par = mTrnHist.getLayoutParams();
        // Spinner width is the screen width less 90 units of sSinglePx; e.g. a width of 1080 with
        // sSinglePx 3 gives 1080 - 270 = 810.
        par.width = (int) (MyOtherUtils.sScreenWidth - (90 * MyOtherUtils.sSinglePx));
        mTrnHist.setLayoutParams(par);

        sTrainActivity = this;
        // Bundle.getInt returns 0 for an absent key, so a missing "initTab" opens the Main tab.
        Bundle args = getIntent().getExtras();
        mTrainID = args.getInt("trainID");
        mFromStationID = args.getInt("fromStationID");
        mToStationID = args.getInt("toStationID");
        int initTab = args.getInt("initTab");

        // Asked only on Android M or later when not yet granted; "Yes" opens the system prompt
        // with request code 0, and onRequestPermissionsResult then restarts the activity whatever
        // the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Storage Access is needed for downloading and viewing Train Route Maps.\n" +
                    "Do you wish to grant permission?").setTitle("Storage Permission");
            final AlertDialog dlg = builder.create();
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dlg.dismiss();
                    ActivityCompat.requestPermissions(TrainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dlg.dismiss();
                    Toast toast = Toast.makeText(TrainActivity.this, "Train Map will NOT be available, since you have NOT granted permission.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            dlg.show();
        }

        // The adapter and the lines below read each fragment class's sFragment, so these calls
        // must come first; the calendar fragment also gets the station pair.
        TrainMainFragment.newInstance();
        TrainTTFragment.newInstance();
        TrainStatFragment.newInstance();
        TrainMapFragment.newInstance();
        TrainAvCalFragment.newInstance(mFromStationID, mToStationID);
        TrainXOFragment.newInstance();

        MyPagerAdapter adapter = new MyPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With six tabs, a limit of 5 keeps every page within reach of the current one, so no
        // fragment is torn down while loaders still hand it data.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(adapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(this);

        mViewPager.setCurrentItem(initTab);

        // Tab index 3 is "Route Map" in MyPagerAdapter's order; change these if the tab order
        // changes.
        TrainTTFragment.sFragment.mViewPager = mViewPager;
        TrainTTFragment.sFragment.mapTab = 3;

        TrainStatFragment.sFragment.mViewPager = mViewPager;
        TrainStatFragment.sFragment.mapTab = 3;

        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("refresh", 0);
        // Starts the loader chain; onCreateLoader ignores the "refresh" argument.
        getLoaderManager().restartLoader(1, loaderArgs, this);

        setupToolbar();
        showHelp();
    }

    /**
     * Builds a fresh adapter and listener on each call, then reloads history through loader 0 with
     * no arguments, so no clear is done.
     */
    public void reloadTrnHist() {
        MyCursorAdapter adapter = new MyCursorAdapter(
                R.layout.actionbar_spinner_item,
                new String[]{"TrainDescription"},
                new int[]{R.id.Text});
        mTrnHist.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        TrnHistChangeListener listener = new TrnHistChangeListener(adapter);
        mTrnHist.setOnItemSelectedListener(listener);
        getLoaderManager().restartLoader(0, null, listener);
    }

    /**
     * Acts on spinner choices and runs the history loader whose cursor backs that spinner.
     */
    class TrnHistChangeListener implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
        MyCursorAdapter mAdapter;

        TrnHistChangeListener(MyCursorAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // getItem returns the adapter's cursor moved to row pos, so the columns below are read
            // from the chosen row.
            Cursor cur = (Cursor) mAdapter.getItem(pos);

            int trainID = cur.getInt(cur.getColumnIndex("TrainID"));
            int fromStationID = cur.getInt(cur.getColumnIndex("FromStationID"));
            int toStationID = cur.getInt(cur.getColumnIndex("ToStationID"));

            // Positions 0 and 2 never act; position 2 is what onLoadFinished selects after each
            // load, so that automatic selection does nothing. Any other row acts by its TrainID:
            // e.g. pos 1 with TrainID -1 asks to clear history, pos 4 with TrainID 57 reopens this
            // activity for train 57.
            if (pos == 1 || pos > 2) {
                if (trainID == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TrainActivity.this);
                    builder.setMessage("Are you sure you want to CLEAR the Train History?").setTitle("Please Confirm");
                    final AlertDialog dlg = builder.create();
                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dlg.dismiss();
                            Bundle loaderArgs = new Bundle();
                            loaderArgs.putInt("clear", 1);
                            // Restarting loader 0 with "clear" set makes onCreateLoader use the
                            // trnhistclr URI; the cursor it returns refills the spinner.
                            getLoaderManager().restartLoader(0, loaderArgs, TrnHistChangeListener.this);
                        }
                    });
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                } else if (trainID > 0) {
                    // Replaces this activity rather than stacking a new one, and keeps the tab the
                    // user is on.
                    Intent intent = new Intent(TrainActivity.this, TrainActivity.class);
                    Bundle args = new Bundle();
                    args.putInt("trainID", trainID);
                    args.putInt("fromStationID", fromStationID);
                    args.putInt("toStationID", toStationID);
                    args.putInt("initTab", mViewPager.getCurrentItem());
                    intent.putExtras(args);
                    finish();
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only the URI path differs between clearing and plain loading; selection "5" with
            // argument "0" goes to the provider unchanged.
            if (args != null && args.getInt("clear") == 1) {
                return new CursorLoader(TrainActivity.this, Uri.parse("content://org.renvolix.railcal.datasrc/trnhistclr"), null, "5", new String[]{"0"}, null);
            } else {
                return new CursorLoader(TrainActivity.this, Uri.parse("content://org.renvolix.railcal.datasrc/trnhist"), null, "5", new String[]{"0"}, null);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data == null) {
                return;
            }
            // Must use mySwapCursor, because the adapter's swapCursor is overridden to do nothing.
            mAdapter.mySwapCursor(data);

            // Resets the spinner to row 2 after each load, which the position check in
            // onItemSelected treats as no action.
            mTrnHist.setSelection(2);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.mySwapCursor(null);
        }
    }

    /**
     * Starts with no cursor and flags 0, so it gets rows only when a loader hands one over.
     */
    private class MyCursorAdapter extends SimpleCursorAdapter {

        public MyCursorAdapter(int layout, String[] from, int[] to) {
            super(TrainActivity.this, layout, null, from, to, 0);
        }

        public Cursor mySwapCursor(Cursor cur) {
            return super.swapCursor(cur);
        }

        // Outside swaps are ignored; the cursor is only changed through mySwapCursor
        @Override
        public Cursor swapCursor(Cursor cur) {
            return null;
        }
    }

    /**
     * Paired with onResume: the receiver is unregistered here and nulled so onResume builds a new
     * one; the bitmap caches of both custom views are released while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyRakeView.recycleBmps();
        MyTrainListView.recycleBmps();
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Installs a new handler on each resume, so GetNet.sHandler points at the toolbar of the
        // activity that resumed last.
        startStatusHandler();

        if (mReceiver == null) mReceiver = new MyBroadcastReceiver();
        // Listens for action "abcd"; the permission argument means only broadcasters holding that
        // app permission are delivered here.
        registerReceiver(mReceiver, new IntentFilter("abcd"), org.renvolix.railcal.Manifest.permission.iriperm, null);

        // Started on every resume.
        startService(new Intent(this, NetCheckService.class));
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null) {
                // Parsing and updates run on an AsyncTask thread instead of onReceive's main
                // thread; intents without extras are ignored.
                new ReceiveTask(args).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {
            Bundle mArgs = null;

            ReceiveTask(Bundle args) {
                mArgs = args;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Dispatches on "func"; a null "result" ends early, "trainstat" does nothing,
                    // and unknown values fall through; any exception, such as a missing "func", is
                    // logged.
                    String func = mArgs.getString("func");
                    String result = mArgs.getString("result");
                    if (result == null) {
                        return null;
                    }
                    if (func.equals("trainavcal")) {
                        int listSerialNumber = mArgs.getInt("listSerialNumber");
                        int indexSelected = mArgs.getInt("indexSelected");
                        // listSerialNumber and indexSelected tell MyTrainListView which list and
                        // row the result belongs to.
                        MyTrainListView.updateTrainAvCal(listSerialNumber, indexSelected, result);
                    } else if (func.equals("trainstat")) {
                    } else if (func.equals("netcheck")) {
                        int net = mArgs.getInt("net");
                        int valid = mArgs.getInt("valid");
                        String message = mArgs.getString("message");
                        GetNet.updateStatus(TrainActivity.this, net, valid, message);
                    }
                } catch (Exception e) {
                    MyOtherUtils.myLogE(e);
                }
                return null;
            }
        }
    }

    void startStatusHandler() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Bound to the main looper so handleMessage may touch views from whatever thread sends the
        // message.
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A stored value of 1 means online and shows the return button; any other value,
                // including the default 0, shows the offline icon instead.
                if (GetNet.getPrefInt(TrainActivity.this, "APP_ONLINESTATUS", 0) == 1) {
                    toolbar.findViewById(R.id.action_offline).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.action_return).setVisibility(View.VISIBLE);
                } else {
                    toolbar.findViewById(R.id.action_offline).setVisibility(View.VISIBLE);
                    toolbar.findViewById(R.id.action_return).setVisibility(View.GONE);
                }
                if (GetNet.APP_VALID == false) {
                    GetNet.showInvalidStatus(TrainActivity.this);
                }
            }
        };
    }

    /**
     * The three page-change callbacks are empty; the listener is set on the tab layout but has no
     * effect.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Each loader ID maps to one URI with selection "1"; IDs 3 and 5 share a URI and differ only
     * in their last argument, "0" or "1". Loader 3 reads mTrainNumber from the main fragment,
     * which by the chain order has already received loader 1's data; unknown IDs give null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/train"), null, "1", new String[]{String.valueOf(mTrainID), String.valueOf(mFromStationID), String.valueOf(mToStationID)}, null);
        } else if (id == 2) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/traintt"), null, "1", new String[]{String.valueOf(mTrainID), String.valueOf(mFromStationID), String.valueOf(mToStationID)}, null);
        } else if (id == 3) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/trainstat"), null, "1", new String[]{String.valueOf(mTrainID), TrainMainFragment.sFragment.mTrainNumber, "0"}, null);
        } else if (id == 4) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/trainavcal"), null, "1", new String[]{String.valueOf(mTrainID), String.valueOf(TrainAvCalFragment.sFragment.mFromStationID), String.valueOf(TrainAvCalFragment.sFragment.mToStationID), String.valueOf(0)}, null);
        } else if (id == 5) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/trainstat"), null, "1", new String[]{String.valueOf(mTrainID), TrainMainFragment.sFragment.mTrainNumber, "1"}, null);
        }
        return null;
    }

    /**
     * Fragments are initialised even with a null cursor, but a null result from loader 1 or 2
     * stops the chain; loader 3 always starts loader 4. Loader 5 is not started here. Exceptions
     * are logged so one failing fragment does not crash the activity.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (loader.getId() == 1) {
                TrainMainFragment.sFragment.init(data);
                TrainMapFragment.sFragment.init(data);
                if (data != null) {
                    // Read before history and the time-table are reloaded, so the return button
                    // has its target as soon as this loader finishes.
                    mReturnID = getValInt(data, "returnID");
                    reloadTrnHist();
                    getLoaderManager().restartLoader(2, null, this);
                }
            } else if (loader.getId() == 2) {
                TrainTTFragment.sFragment.init(data);
                TrainXOFragment.sFragment.init(data);
                if (data != null) {
                    getLoaderManager().restartLoader(3, null, this);
                }
            } else if (loader.getId() == 3) {
                TrainStatFragment.sFragment.init(data);
                getLoaderManager().restartLoader(4, null, this);
            } else if (loader.getId() == 4) {
                TrainAvCalFragment.sFragment.init(data);
            } else if (loader.getId() == 5) {
                TrainStatFragment.sFragment.init(data);
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Reads the column as text and parses it, so "12" gives 12; a missing column (index -1), a
     * null value or non-numeric text all end in the catch and give 0.
     */
    private int getValInt(Cursor data, String colName) {
        try {
            return Integer.parseInt(data.getString(data.getColumnIndex(colName)));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * GetNet sets up the shared toolbar first; the return button's listener is then attached here.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        GetNet.setupToolbar(this, R.menu.main, getIntent(), mViewPager, false);

        toolbar.findViewById(R.id.action_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReturnID <= 0) {
                    Toast toast = Toast.makeText(TrainActivity.this, "Sorry. Return Train Number is not available.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                Intent intent = new Intent(TrainActivity.this, TrainActivity.class);
                Bundle args = new Bundle();
                args.putInt("trainID", mReturnID);
                // From and to are swapped for the return train: a trip from station 10 to 20 opens
                // the return train from 20 to 10.
                args.putInt("fromStationID", mToStationID);
                args.putInt("toStationID", mFromStationID);
                args.putInt("initTab", mViewPager.getCurrentItem());
                intent.putExtras(args);
                finish();
                startActivity(intent);
            }
        });
    }

    /**
     * Runs whatever the grant result, restarting with the same extras plus the current tab so the
     * activity is rebuilt after the user answers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent thisIntent = getIntent();
        Bundle args = thisIntent.getExtras();
        args.putInt("initTab", mViewPager.getCurrentItem());
        thisIntent.putExtras(args);
        finish();
        startActivity(thisIntent);
    }

    /**
     * Three tips, each with its own title, key string and text, passed to GetNet.showHelp in this
     * order.
     */
    void showHelp() {
        GetNet.showHelp(this,
                "Did you know?",
                "TrainIntermediateStations",
                "The Train Time-Table shows ALL Intermediate Passing Stations, along with the approximate time of Crossing.\n\n" +
                "Just click in the space between the Halts.\n\n" +
                "Moreover, all Train Details as well as the Time-Table are available OFFLINE.\n\n");
        GetNet.showHelp(this,
                "Train Crossings/Overtakes",
                "TrainCrossings",
                "If you are a RailFan, and are on a Rail Trip,\n\n" +
                "You can now check out which other Trains will have a Crossing/Overtaking with your Train.\n\n" +
                "Just visit the Crossings tab.\n\n" +
                "This info is available OFFLINE.\n\n");
        GetNet.showHelp(this,
                "Live Status & Offline Maps",
                "OfflineMaps",
                "Introducing Train Running Status & Offline Maps.\n\n" +
                "In the Live Status tab, tap on any Departure date to see that Train in the Map.\n\n" +
                "In the Time-Table tab, tap on any Station to see that Station in the Map.\n\n");
    }

    /**
     * Empty, and not part of any interface this class implements.
     */
    public void onTabChanged(String tabId) {
    }

    /**
     * Hands out the shared static fragment instances rather than building new ones, so the pager
     * shows the same objects the loaders initialise.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order fixes tab positions: getItem and the map tab index 3 rely on it.
         */
        String tabs[] = {"Main", "Time-Table", "Live Status", "Route Map", "Avbl Calendar", "Crossings"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return TrainMainFragment.sFragment;
            } else if (position == 1) {
                return TrainTTFragment.sFragment;
            } else if (position == 2) {
                return TrainStatFragment.sFragment;
            } else if (position == 3) {
                return TrainMapFragment.sFragment;
            } else if (position == 4) {
                return TrainAvCalFragment.sFragment;
            } else if (position == 5) {
                return TrainXOFragment.sFragment;
            } else {
                // Out-of-range positions fall back to the main fragment.
                return TrainMainFragment.sFragment;
            }
        }
    }
}
