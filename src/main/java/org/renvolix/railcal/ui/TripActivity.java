/*
 * A PNR runs loader 1 against pnrstat and uses the row's content JSON, while a posted trip is
 * remapped to trainID, fromStationID and toStationID; both then go through startTrip. startTrip
 * saves the trip, then the loaders run as a chain, each started from the previous one's
 * onLoadFinished: 2 (train) fills the Train and Map tabs, 3 (trippost) fills the Trip and Stations
 * tabs and starts location, and 4 (blog) runs only when there is a TrainBlogID. The four fragments
 * are reached through their static sFragment fields, and broadcasts on "abcd" are received only
 * between onResume and onPause.
 */
package org.renvolix.railcal.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.LocationListenerService;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.ui.mycontrols.MyAudView;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MyImageView;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

/**
 * The trip diary: the trip's status, its stations, the train's details and the route map. The trip
 * comes from a PNR (extra pnrNumber) or from the Trip tab (extra trip, the posted trip).
 */
public class TripActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Gives static helpers such as getJSONLoc a context. onDestroy clears it only while it still
     * points at this instance.
     */
    public static TripActivity sTripActivity;
    /**
     * The blog cursor from loader 4, set just before TripMainFragment.initBlog is called.
     */
    public Cursor mCursor;
    /**
     * The running trip. It must be set before loaders 2 to 4 are created, because onCreateLoader
     * reads its ids.
     */
    public JSONObject mJSONContent;
    /**
     * The blog view waiting for an image pick (request 1) or for audio permission (request 3).
     */
    public MyBlogView mCurBlogView;
    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    MyBroadcastReceiver mReceiver;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance is not kept: it finishes and opens MainActivity instead.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        sTripActivity = this;

        // The returned instances are dropped. The adapter and the loader callbacks reach the
        // fragments through each class's static sFragment.
        TripMainFragment.newInstance();
        TripStatFragment.newInstance();
        TripTrainFragment.newInstance();
        TripMapFragment.newInstance();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new MyPagerAdapter(getFragmentManager()));
        // With four pages, a limit of 3 keeps every page alive, so init calls from the loaders can
        // reach all tabs.
        mViewPager.setOffscreenPageLimit(3);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        GetNet.setupToolbar(this, R.menu.main, getIntent(), mViewPager, false);

        Bundle extras = getIntent().getExtras();
        try {
            // A PNR wins over a posted trip. The extras go in as loader args, so onCreateLoader
            // reads pnrNumber and refresh from them.
            if (extras != null && extras.getLong("pnrNumber") != 0) {
                getLoaderManager().restartLoader(1, extras, this);
            } else if (extras != null && extras.getString("trip") != null) {
                // A posted trip's TrainIDBlog, FromStationIDBlog and ToStationIDBlog become the
                // keys the train and trippost loaders read.
                JSONObject trip = new JSONObject(extras.getString("trip"));
                JSONObject json = new JSONObject();
                json.put("trainID", trip.getInt("TrainIDBlog"));
                json.put("fromStationID", trip.getInt("FromStationIDBlog"));
                json.put("toStationID", trip.getInt("ToStationIDBlog"));
                startTrip(json);
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    /** Stores json as the running trip and loads its train. */
    void startTrip(JSONObject json) throws Exception {
        int now = MyISTTime.getUpdatedOnNum();
        // TripID and UpdatedOnNum get the same timestamp. The saved TripID marks a running trip
        // until onPause clears it.
        json.put("TripID", now);
        json.put("UpdatedOnNum", now);
        // Copies the lowercase key to TrainBlogID, whose presence decides whether loader 4 runs.
        if (json.optInt("trainBlogID") != 0) json.put("TrainBlogID", json.getInt("trainBlogID"));
        mJSONContent = json;
        GetNet.setPref(this, "pnrJSONContent", json.toString());
        GetNet.setPrefInt(this, "TripID", now);
        // restartLoader rather than initLoader, so a new trip replaces any earlier train data.
        getLoaderManager().restartLoader(2, null, this);
    }

    public static JSONObject getJSONLoc() {
        try {
            // Returns null when the saved location is missing or is not valid JSON.
            return new JSONObject(GetNet.getPref(sTripActivity, "jsonLoc", ""));
        } catch (Exception e) {
            return null;
        }
    }

    public void setTab(int i) {
        mViewPager.setCurrentItem(i);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            if (id == 1) {
                // Selection "1" with the PNR and refresh flag as arguments. A missing refresh
                // extra reads as 0.
                return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/pnrstat"), null, "1",
                        new String[]{String.valueOf(args.getLong("pnrNumber")), String.valueOf(args.getInt("refresh"))}, null);
            }
            // the trip is known from here on
            String[] train = {String.valueOf(mJSONContent.getInt("trainID")),
                    String.valueOf(mJSONContent.getInt("fromStationID")), String.valueOf(mJSONContent.getInt("toStationID"))};
            if (id == 2) {
                return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/train"), null, "1", train, null);
            } else if (id == 3) {
                return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/trippost"), null, "1", train, null);
            } else if (id == 4) {
                return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/blog"), null, "1",
                        new String[]{String.valueOf(mJSONContent.getInt("TrainBlogID"))}, null);
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
        // Reached for an unknown id or when mJSONContent lacks a key. The exception is logged and
        // no loader is made.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (loader.getId() == 1) {
                // No PNR row means no trip is started.
                if (data == null) return;
                data.moveToFirst();
                startTrip(new JSONObject(MyOtherUtils.getVal(data, "content")));
            } else if (loader.getId() == 2) {
                // Both fragments are given the cursor even when it is null. Only a non-null train
                // result continues the chain to loader 3.
                TripTrainFragment.sFragment.init(data);
                TripMapFragment.sFragment.init(data);
                if (data != null) getLoaderManager().restartLoader(3, null, this);
            } else if (loader.getId() == 3) {
                TripStatFragment.sFragment.init();
                TripMainFragment.sFragment.init();
                // The Trip tab is also refreshed through its handler, not only by the direct init
                // call.
                TripMainFragment.sFragment.mInitHandler.sendEmptyMessage(0);
                if (mJSONContent.has("TrainBlogID")) getLoaderManager().restartLoader(4, null, this);
                // Location starts at once when both permissions are held. Otherwise request code 4
                // makes onRequestPermissionsResult start it once fine location is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
                } else {
                    LocationListenerService.initLocationServices(this);
                }
            } else if (loader.getId() == 4) {
                mCursor = data;
                TripMainFragment.sFragment.initBlog();
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Replaces the shared GetNet handler, so status messages update this activity's toolbar
        // while it is in front.
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                GetNet.setToolbarStatus(TripActivity.this, toolbar);
                if (!GetNet.APP_VALID) {
                    GetNet.showInvalidStatus(TripActivity.this);
                }
            }
        };
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        // The permission argument means only senders holding iriperm can deliver to this receiver.
        registerReceiver(mReceiver, new IntentFilter("abcd"), org.renvolix.railcal.Manifest.permission.iriperm, null);
        // Each resume asks for a fresh network check. Its answer arrives as func "netcheck".
        startService(new Intent(this, NetCheckService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Nulled so the next onResume registers a new receiver.
        mReceiver = null;
        // End Trip clears pnrJSONContent before finishing: the trip is over
        if (isFinishing() && GetNet.getPref(this, "pnrJSONContent", "").isEmpty()) {
            GetNet.setPrefInt(this, "TripID", 0);
            GetNet.setPref(this, "jsonLoc", "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sTripActivity == this) sTripActivity = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the image pick is handled. The result code is not checked, but a cancelled pick
        // usually has no data.
        if (requestCode == 1 && data != null) {
            mCurBlogView.addImgUrl(data.getDataString());
            mCurBlogView = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result decides: fine location for request 4.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == 3) {
            mCurBlogView.initAudio(this);
        } else if (requestCode == 4) {
            LocationListenerService.initLocationServices(this);
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order here is the tab order, and getItem below must use the same positions.
         */
        String[] mTabs = {"Trip", "Stations", "Train", "Map"};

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

        @Override
        public Fragment getItem(int position) {
            // Positions 1 to 3 map to Stations, Train and Map. Any other position gets the Trip
            // tab.
            if (position == 1)
                return TripStatFragment.sFragment;
            else if (position == 2)
                return TripTrainFragment.sFragment;
            else if (position == 3)
                return TripMapFragment.sFragment;
            else
                return TripMainFragment.sFragment;
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null) {
                // Each broadcast is handled by its own task. execute uses AsyncTask's serial
                // executor by default, so image chunks reach setBmp in arrival order.
                new ReceiveTask(args).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {
            Bundle mArgs;

            ReceiveTask(Bundle args) {
                mArgs = args;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String func = mArgs.getString("func");
                    // A broadcast without func throws here, and the exception is logged and
                    // ignored.
                    if (func.equals("netcheck")) {
                        // A netcheck without a result is ignored and the current status is kept.
                        if (mArgs.getString("result") != null) {
                            GetNet.updateStatus(TripActivity.this, mArgs.getInt("net"), mArgs.getInt("valid"), mArgs.getString("message"));
                        }
                    } else if (func.equals("img")) {
                        MyImageView.setBmp(mArgs.getInt("seq"), mArgs.getByteArray("bmpArray"), mArgs.getBoolean("more"));
                    } else if (func.equals("aud")) {
                        MyAudView.setAud(mArgs.getInt("seq"), mArgs.getString("fileName"));
                    }
                } catch (Exception e) {
                    MyOtherUtils.myLogE(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Location updates touch the fragments, so they are handled here on the main
                // thread rather than in doInBackground.
                if ("loc".equals(mArgs.getString("func"))) {
                    TripMainFragment.sFragment.mInitHandler.sendEmptyMessage(0);
                    TripStatFragment.sFragment.init();
                }
            }
        }
    }
}
