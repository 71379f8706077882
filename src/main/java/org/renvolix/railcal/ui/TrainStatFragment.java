/*
 * Shows a train's running status for up to three departure days and, on demand, one day's station
 * timetable. onCreateView shows a spinner, disables the refresh button, and installs an empty list
 * adapter. init later fills summary cards from the cursor's "status" JSON. Tapping a card calls
 * loadTT, which turns that day's "stns" array into a MatrixCursor for the list. Tapping a list row
 * puts a marker on TrainMapFragment's map and switches the pager to the map tab. mJsonStat and
 * mCurrentCursor carry state between these steps.
 */
package org.renvolix.railcal.ui;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrainStatFragment extends ListFragment {
    private View mRootView;
    /**
     * Holds one row per station of the shown day. Row i stores station i's JSON in "text". The
     * adapter and the click handler both read from it.
     */
    MatrixCursor mCurrentCursor;
    MyListAdapter mAdapter;
    /**
     * The parsed status object kept from init. loadTT reads "lkls" from it again, so init must
     * succeed first.
     */
    JSONObject mJsonStat;

    public static TrainStatFragment sFragment;

    /**
     * Set by code outside this class. Row taps do nothing while it is null, and mapTab is the page
     * index shown after a tap.
     */
    public ViewPager mViewPager;
    public int mapTab;

    public static TrainStatFragment newInstance() {
        sFragment = new TrainStatFragment();

        return sFragment;
    }

    View mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        sFragment = this;

        mRootView = inflater.inflate(R.layout.fragment_train_stat, container, false);

        mProgressBar = mRootView.findViewById(R.id.progressBar);

        // Stays visible, with the button unclickable, until init runs.
        showWait();

        final Button btn = (Button) mRootView.findViewById(R.id.btnStat);
        btn.setClickable(false);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn.setClickable(false);

                showWait();

                Bundle bundle = new Bundle();
                bundle.putInt("refresh", 1);

                // Asks loader 5 to reload with refresh=1, using TrainActivity's static instance as
                // the callbacks. The results are expected to arrive back through init.
                getLoaderManager().restartLoader(5, bundle, TrainActivity.sTrainActivity);
            }
        });

        // Starts with no cursor. Each row binds its "text" column to R.id.Text, and loadTT later
        // swaps in real data.
        mAdapter = new MyListAdapter(
                getActivity(),
                R.layout.fragment_train_stat_row,
                null,
                new String[]{"text"},
                new int[]{R.id.Text},
                0);

        setListAdapter(mAdapter);

        return mRootView;
    }

    /**
     * Runs on the UI thread with the loader result. The button is re-enabled first, so it works
     * even when there is no data. Any exception, such as a missing JSON key, is logged and ends
     * the fill partway through.
     */
    public void init(Cursor cursor)
    {
        try
        {
            hideWait();

            final TextView tvUpdatedOn = (TextView) mRootView.findViewById(R.id.updatedOn);
            final View cv1 = mRootView.findViewById(R.id.card1);
            final View cv2 = mRootView.findViewById(R.id.card2);
            final View cv3 = mRootView.findViewById(R.id.card3);
            final TextView msgTap = (TextView) mRootView.findViewById(R.id.msgTap);
            final Button btn = (Button) mRootView.findViewById(R.id.btnStat);
            btn.setClickable(true);

            // The same five views are hidden for three empty cases: no cursor, an empty status
            // string, and updatedOnNum 0.
            if(cursor == null)
            {
                tvUpdatedOn.setVisibility(View.GONE);
                cv1.setVisibility(View.GONE);
                cv2.setVisibility(View.GONE);
                cv3.setVisibility(View.GONE);
                msgTap.setVisibility(View.GONE);

                return;
            }

            cursor.moveToFirst();

            String jsonString = MyOtherUtils.getVal(cursor, "status");

            if(jsonString.isEmpty())
            {
                tvUpdatedOn.setVisibility(View.GONE);
                cv1.setVisibility(View.GONE);
                cv2.setVisibility(View.GONE);
                cv3.setVisibility(View.GONE);
                msgTap.setVisibility(View.GONE);

                return;
            }

            mJsonStat = new JSONObject(jsonString);

            JSONArray jsonLkls = mJsonStat.getJSONArray("lkls");

            // Both values are Unix seconds, so their difference is the status age in seconds.
            int unixNow = (int)((new Date()).getTime()/1000);
            int updatedOnNum = mJsonStat.getInt("updatedOnNum");

            if(updatedOnNum == 0)
            {
                tvUpdatedOn.setVisibility(View.GONE);
                cv1.setVisibility(View.GONE);
                cv2.setVisibility(View.GONE);
                cv3.setVisibility(View.GONE);
                msgTap.setVisibility(View.GONE);

                return;
            }

            int diffInSec = (unixNow - updatedOnNum);

            // An age over 1800 seconds (30 minutes) turns the text red. Otherwise it is green.
            if(diffInSec > 1800)
            {
                tvUpdatedOn.setTextColor(Color.parseColor("#FF0000"));
            }
            else
            {
                tvUpdatedOn.setTextColor(Color.parseColor("#007F00"));
            }

            // Integer division rounds down to whole minutes. At 59 seconds it reads "just now". At
            // 125 seconds it shows fmtDelay(2) + " ago".
            if((diffInSec/60) == 0)
            {
                setText(R.id.updatedOn, "Status Updated: just now");
            }
            else
            {
                setText(R.id.updatedOn, "Status Updated: " + MyOtherUtils.fmtDelay((diffInSec/60)) + " ago");
            }

            tvUpdatedOn.setVisibility(View.VISIBLE);
            msgTap.setVisibility(View.VISIBLE);

            // Cards 1 to 3 show lkls entries 0 to 2. Any further entries are ignored, and a card
            // without an entry is hidden.
            if(jsonLkls.length() > 0)
            {
                cv1.setVisibility(View.VISIBLE);

                final JSONObject jsonLkl = jsonLkls.getJSONObject(0);

                String status = jsonLkl.getString("status");

                setText(R.id.depLabel1, jsonLkl.getString("depDay"));

                setText(R.id.status1, status);

                int schTime = jsonLkl.getInt("schTime");
                int delay = jsonLkl.getInt("delay");

                // The displayed time is the expected one, schedule plus delay. For example,
                // schTime 600 with delay 20 passes 620 to the formatter.
                setText(R.id.time1, MyOtherUtils.fmtArrDepTime(schTime + delay));

                TextView tvdelay = (TextView) mRootView.findViewById(R.id.delay1);

                // Delays up to 15 show green. Anything larger shows red, the same threshold the
                // map marker uses.
                if(delay <= 15)
                {
                    tvdelay.setTextColor(Color.parseColor("#007F00"));
                }
                else
                {
                    tvdelay.setTextColor(Color.parseColor("#FF0000"));
                }

                setText(R.id.delay1, MyOtherUtils.fmtDelayDetail(delay));

                // Tapping a card hides the summary and the refresh button and shows that entry's
                // timetable, once per gesture on its first event. If loading throws, it returns
                // false so the touch is not consumed.
                cv1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
                        try
                        {
                            tvUpdatedOn.setVisibility(View.GONE);
                            cv1.setVisibility(View.GONE);
                            cv2.setVisibility(View.GONE);
                            cv3.setVisibility(View.GONE);
                            msgTap.setText(jsonLkl.getString("depDay"));
                            btn.setVisibility(View.GONE);

                            loadTT(0);
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                        return true;
                    }
                });
            }
            else
            {
                cv1.setVisibility(View.GONE);
            }
            if(jsonLkls.length() > 1)
            {
                cv2.setVisibility(View.VISIBLE);

                final JSONObject jsonLkl = jsonLkls.getJSONObject(1);

                String status = jsonLkl.getString("status");

                setText(R.id.depLabel2, jsonLkl.getString("depDay"));

                setText(R.id.status2, status);

                int schTime = jsonLkl.getInt("schTime");
                int delay = jsonLkl.getInt("delay");

                setText(R.id.time2, MyOtherUtils.fmtArrDepTime(schTime + delay));

                TextView tvdelay = (TextView) mRootView.findViewById(R.id.delay2);

                if(delay <= 15)
                {
                    tvdelay.setTextColor(Color.parseColor("#007F00"));
                }
                else
                {
                    tvdelay.setTextColor(Color.parseColor("#FF0000"));
                }

                setText(R.id.delay2, MyOtherUtils.fmtDelayDetail(delay));

                // Behaves like the first card's listener but opens the timetable for entry 1.
                cv2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
                        try
                        {
                            tvUpdatedOn.setVisibility(View.GONE);
                            cv1.setVisibility(View.GONE);
                            cv2.setVisibility(View.GONE);
                            cv3.setVisibility(View.GONE);
                            msgTap.setText(jsonLkl.getString("depDay"));
                            btn.setVisibility(View.GONE);

                            loadTT(1);
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                        return true;
                    }
                });
            }
            else
            {
                cv2.setVisibility(View.GONE);
            }
            if(jsonLkls.length() > 2)
            {
                cv3.setVisibility(View.VISIBLE);

                final JSONObject jsonLkl = jsonLkls.getJSONObject(2);

                String status = jsonLkl.getString("status");

                setText(R.id.depLabel3, jsonLkl.getString("depDay"));

                setText(R.id.status3, status);

                int schTime = jsonLkl.getInt("schTime");
                int delay = jsonLkl.getInt("delay");

                setText(R.id.time3, MyOtherUtils.fmtArrDepTime(schTime + delay));

                TextView tvdelay = (TextView) mRootView.findViewById(R.id.delay3);

                if(delay <= 15)
                {
                    tvdelay.setTextColor(Color.parseColor("#007F00"));
                }
                else
                {
                    tvdelay.setTextColor(Color.parseColor("#FF0000"));
                }

                setText(R.id.delay3, MyOtherUtils.fmtDelayDetail(delay));

                // Behaves like the first card's listener but opens the timetable for entry 2.
                cv3.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
                        try
                        {
                            tvUpdatedOn.setVisibility(View.GONE);
                            cv1.setVisibility(View.GONE);
                            cv2.setVisibility(View.GONE);
                            cv3.setVisibility(View.GONE);
                            msgTap.setText(jsonLkl.getString("depDay"));
                            btn.setVisibility(View.GONE);

                            loadTT(2);
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                        return true;
                    }
                });
            }
            else
            {
                cv3.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
    }

    //Wait Functions Begin//
    ///////////////////////

    private void showWait()
    {
        //In case View is not already visible, make it visible.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideWait()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Looks the view up by id and skips a missing one instead of throwing.
     */
    private void setText(int id, String val)
    {
        TextView tv = (TextView) mRootView.findViewById(id);
        if(tv != null)
        {
            tv.setText(val);
        }
    }

    ///////////////////////
    //Wait Functions End//

    public void loadTT(int lklIdx) throws Exception
    {
        // Defaults to row 0 when no station is marked as the train's current position.
        int selRow = 0;

        // lklIdx must be a valid index into lkls. A bad index throws, so the card's touch listener
        // returns false.
        JSONObject jsonDepDay = mJsonStat.getJSONArray("lkls").getJSONObject(lklIdx);

        MyOtherUtils.myLog("DEPDAY: " + lklIdx);
        MyOtherUtils.myLog("JSONLKL: " + jsonDepDay.toString());

        JSONArray jsonTT = jsonDepDay.getJSONArray("stns");

        // The "_id" column is what CursorAdapter requires. Its value is the row index as a string.
        mCurrentCursor = new MatrixCursor(new String[]{"_id", "text"});
        for(int i = 0; i < jsonTT.length(); i++) {
            jsonDepDay = jsonTT.getJSONObject(i);

            Object[] rowArray = new Object[]{String.valueOf(i), jsonDepDay.toString()};
            mCurrentCursor.addRow(rowArray);

            // The station with seqMain and seqSub both 0 marks the train's current position. If
            // several match, the last one wins.
            if(jsonDepDay.getInt("seqMain") == 0 && jsonDepDay.getInt("seqSub") == 0)
            {
                selRow = i;
            }
        }

        // swapCursor does not close the cursor it replaces.
        mAdapter.swapCursor(mCurrentCursor);

        // Scrolls to the current-position row so the train's location is visible when the list
        // opens.
        getListView().smoothScrollToPosition(selRow);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try
        {
            if (mViewPager != null) {
                // List positions match cursor rows one to one because loadTT adds them in array
                // order.
                mCurrentCursor.moveToPosition(position);
                JSONObject jsonStn = new JSONObject(MyOtherUtils.getVal(mCurrentCursor, "text"));

                double lat = jsonStn.getDouble("lat");
                double lng = jsonStn.getDouble("lng");

                int seqMain = jsonStn.getInt("seqMain");
                int seqSub = jsonStn.getInt("seqSub");

                // Three kinds of row are handled. The current position gets a train marker from
                // its status and delay. A row with nonzero seqSub gets a station marker with only
                // a "Pass" time. Any other row gets a station marker with arrival and departure
                // times.
                if(seqMain == 0 && seqSub == 0)
                {
                    String status = jsonStn.getString("status");
                    int delay = jsonStn.getInt("delay");

                    // This relies on TrainMapFragment.sFragment having created its view, or the
                    // map calls fail and the exception is logged.
                    TrainMapFragment.sFragment.setTrnMarker(status, delay, lat, lng);
                }
                else if(seqSub != 0)
                {
                    String msg = jsonStn.getString("code") + "/" + jsonStn.getString("name") + "\nPass: " + MyOtherUtils.fmtArrDepTime(jsonStn.getInt("depTime")) + " " + MyOtherUtils.fmtDelayDetail(jsonStn.getInt("depDelay"));

                    TrainMapFragment.sFragment.setStnMarker(jsonStn.getInt("type"), msg, lat, lng);
                }
                else
                {
                    String msg = jsonStn.getString("code") + "/" + jsonStn.getString("name") + "\nArr: " + MyOtherUtils.fmtArrDepTime(jsonStn.getInt("arrTime")) + " " + MyOtherUtils.fmtDelayDetail(jsonStn.getInt("arrDelay")) + "\nDep: " + MyOtherUtils.fmtArrDepTime(jsonStn.getInt("depTime")) + " " + MyOtherUtils.fmtDelayDetail(jsonStn.getInt("depDelay"));

                    TrainMapFragment.sFragment.setStnMarker(jsonStn.getInt("type"), msg, lat, lng);
                }

                // The marker is added before the page switch, so it is already on the map when the
                // map tab appears.
                mViewPager.setCurrentItem(mapTab);
            }
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Colors each row according to the station JSON behind it.
     */
    private class MyListAdapter extends SimpleCursorAdapter {

        public MyListAdapter(Context context, int layout, Cursor cursor, String[] from,
                             int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base getView moves the adapter's cursor to position. After loadTT's swap that
            // cursor is mCurrentCursor, so the read below sees this row.
            View view = super.getView(position, convertView, parent);

            try
            {
                JSONObject jsonStn = new JSONObject(MyOtherUtils.getVal(mCurrentCursor, "text"));

                // The current-position row gets its own highlight color.
                if(jsonStn.getInt("seqSub") == 0  && jsonStn.getInt("seqMain") == 0)
                {
                    view.setBackgroundColor(Color.parseColor("#A3FFFF"));
                }
                else
                {
                    // Rows with "crossed" equal to 0 alternate between two warm shades by even or
                    // odd position. Crossed rows alternate between two greys.
                    if(jsonStn.getInt("crossed") == 0)
                    {
                        if((position % 2) == 0)
                        {
                            view.setBackgroundColor(Color.parseColor("#FFD7B8"));
                        }
                        else
                        {
                            view.setBackgroundColor(Color.parseColor("#FFE8D8"));
                        }
                    }
                    else
                    {
                        if((position % 2) == 0)
                        {
                            view.setBackgroundColor(Color.parseColor("#BBBBBB"));
                        }
                        else
                        {
                            view.setBackgroundColor(Color.parseColor("#DDDDDD"));
                        }
                    }
                }
            }
            catch(Exception e)
            {
                MyOtherUtils.myLogE(e);
            }
            return view;
        }
    }
}
