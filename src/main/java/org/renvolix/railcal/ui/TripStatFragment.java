/*
 * Shows a trip's station list as a ListFragment, folding runs of intermediate stations into
 * tappable summary rows and placing the train's current position among the stops. onCreateView
 * inflates the layout with a progress bar and an adapter that has no cursor yet; init must come
 * afterwards. init reads the stored TripLatLng JSON array, hides the wait indicator, builds
 * mOriginalCursor and then calls loadTT. loadTT derives mCurrentCursor from mOriginalCursor and
 * the set of expanded gaps in expSeqs, swaps it into the adapter and scrolls to the train row.
 * Tapping a summary row toggles its gap and rebuilds the list; tapping any other row places a
 * marker through TripMapFragment and switches TripActivity to tab 3.
 */
package org.renvolix.railcal.ui;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripStatFragment extends ListFragment {
    /**
     * Keys of the gaps currently expanded; each key is a summary row's JSON seqMain minus 1 and is
     * matched against the seqMain of hidden rows in loadTT. It lives as long as the fragment, so
     * expansions survive later loadTT calls.
     */
    ArrayList<Integer> expSeqs = new ArrayList<Integer>();
    MyListAdapter mAdapter;
    /**
     * Full row set built by init, with one row per station plus the train row; loadTT only reads
     * it.
     */
    MatrixCursor mOriginalCursor;
    /**
     * Rows actually shown, rebuilt by each loadTT; onListItemClick and getView read their JSON
     * from it, which works because it is also the adapter's cursor.
     */
    MatrixCursor mCurrentCursor;
    /**
     * Set by both newInstance and onCreateView, so it refers to the most recently created or
     * inflated instance.
     */
    public static TripStatFragment sFragment;

    public static TripStatFragment newInstance() {
        sFragment = new TripStatFragment();

        return sFragment;
    }

    private View mRootView;

    /**
     * Both helpers tolerate a layout without progressBar, but need onCreateView to have set
     * mRootView first.
     */
    private void showWait() {
        View v = mRootView.findViewById(R.id.progressBar);

        if (v != null) v.setVisibility(View.VISIBLE);
    }

    private void hideWait() {
        View v = mRootView.findViewById(R.id.progressBar);

        if (v != null) v.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_trip_stat, container, false);
        showWait();

        // Only the text column, which holds the whole row JSON, is bound to R.id.Text; the cursor
        // stays null until loadTT swaps one in.
        mAdapter = new MyListAdapter(getActivity(),
                R.layout.fragment_trip_stat_row,
                null,
                new String[]{"text"},
                new int[]{R.id.Text},
                0);
        setListAdapter(mAdapter);

        return mRootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // position indexes mCurrentCursor directly, since the same cursor backs the list.
            mCurrentCursor.moveToPosition(position);
            JSONObject line1 = new JSONObject(MyOtherUtils.getVal(mCurrentCursor, "text"));
            int seqMain = line1.getInt("seqMain");
            int seqSub = line1.getInt("seqSub");

            // seqSub -1 marks the summary rows built in loadTT; every other row carries
            // coordinates.
            if (seqSub != -1) {
                String mkrText = "";
                double mkrLat = line1.getDouble("Lat");
                double mkrLng = line1.getDouble("Lng");

                // seqMain 0 with seqSub 0 identifies the train row inserted by init.
                if ((seqMain == 0) && (seqSub == 0)) {
                    int delay = line1.getInt("delay");

                    TripMapFragment.sFragment.setTrnMarker(delay, mkrLat, mkrLng);
                } else {
                    // A nonzero seqSub here is a pass-through station shown only because it has
                    // delay data; DepDelay wins over ArrDelay, e.g. DepMins 600 with DepDelay 5
                    // shows fmtArrDepTime(605).
                    if (seqSub != 0) {
                        int delay = 0;

                        if (line1.has("DepDelay")) delay = line1.getInt("DepDelay");
                        else if (line1.has("ArrDelay")) delay = line1.getInt("ArrDelay");

                        mkrText = line1.getString("Stn") + "\n"
                                + "Pass: " + MyOtherUtils.fmtArrDepTime(line1.getInt("DepMins") + delay)
                                + " " + MyOtherUtils.fmtDelayDetail(delay);

                        TripMapFragment.sFragment.setStnMarker(0, mkrText, mkrLat, mkrLng);
                    } else {
                        // Stop row: arrival and departure each get their own delay, defaulting to
                        // 0 when the key is absent.
                        int depDelay = 0;
                        int arrDelay = 0;

                        if (line1.has("DepDelay")) depDelay = line1.getInt("DepDelay");

                        if (line1.has("ArrDelay")) arrDelay = line1.getInt("ArrDelay");

                        mkrText = line1.getString("Stn") + "\n"
                                + "Arr: " + MyOtherUtils.fmtArrDepTime(line1.getInt("ArrMins") + arrDelay) + " " + MyOtherUtils.fmtDelayDetail(arrDelay) + "\n"
                                + "Dep: " + MyOtherUtils.fmtArrDepTime(line1.getInt("DepMins") + depDelay) + " " + MyOtherUtils.fmtDelayDetail(depDelay);

                        TripMapFragment.sFragment.setStnMarker(0, mkrText, mkrLat, mkrLng);
                    }
                }

                TripActivity.sTripActivity.setTab(3);
            } else {
                // summary row: toggle expansion of the intermediate stations it stands for
                Integer key = new Integer(seqMain)-1;

                if (expSeqs.contains(key)) {
                    expSeqs.remove(key);
                } else {
                    expSeqs.add(key);
                }

                loadTT();
            }
        } catch (Exception e) {
            // A missing JSON key or unparsable row ends up here, so the click only logs.
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Needs onCreateView to have run, because hideWait and loadTT use mRootView and mAdapter; an
     * unparsable TripLatLng value throws before the progress bar is hidden.
     */
    public void init() {
        try {
            JSONArray data = null;
            String rawData = GetNet.getKeyValue(getActivity(), "TripLatLng");

            data = new JSONArray(rawData);

            JSONObject jsonLoc = TripActivity.getJSONLoc();

            hideWait();
            mOriginalCursor = new MatrixCursor(new String[]{"_id","seqMain","seqSub","text"});

            if (jsonLoc != null) {
                int kmAbsLoc = jsonLoc.getInt("kmAbs");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject stn = data.getJSONObject(i);
                    int kmAbsStn = stn.getInt("Km");
                    // Distance of each station from the train in km, e.g. Km 152300 with kmAbs
                    // 150000 gives 2.3 before rounding; stations behind the train come out
                    // negative.
                    double kmRel = 1.0 * (kmAbsStn - kmAbsLoc) / 1000;
                    stn.put("KmRel", MyOtherUtils.myRound(kmRel, 1));

                    MatrixCursor.RowBuilder stnRow = mOriginalCursor.newRow();

                    stnRow.add(String.valueOf(i));
                    stnRow.add(String.valueOf(stn.getInt("seqMain")));
                    stnRow.add(String.valueOf(stn.getInt("seqSub")));
                    stnRow.add(stn.toString());

                    // index1 is reread for each station; the train row follows the station whose
                    // loop index equals it, and is not added at all if no index matches.
                    int index1 = jsonLoc.getInt("index1");

                    // insert the train's current position right after the station it has reached
                    if (index1 == i) {
                        JSONObject trainPos = new JSONObject();

                        trainPos.put("content", jsonLoc.getString("content"));
                        trainPos.put("delay", jsonLoc.getInt("delay"));
                        trainPos.put("Lat", jsonLoc.getDouble("lat"));
                        trainPos.put("Lng", jsonLoc.getDouble("lng"));
                        trainPos.put("seqMain", 0);
                        trainPos.put("seqSub", 0);

                        MatrixCursor.RowBuilder posRow = mOriginalCursor.newRow();

                        // _id -1 keeps the train row apart from the station ids, which are the
                        // loop indexes from 0 upward.
                        posRow.add("-1");
                        posRow.add("0");
                        posRow.add("0");
                        posRow.add(trainPos.toString());
                    }
                }
            } else {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject stn = data.getJSONObject(i);
                    int kmAbsStn = stn.getInt("Km");
                    // Without a location, KmRel is just Km divided by 1000, e.g. 152300 gives
                    // 152.3.
                    double kmRel = 1.0 * (kmAbsStn - 0) / 1000;
                    stn.put("KmRel", MyOtherUtils.myRound(kmRel, 1));

                    MatrixCursor.RowBuilder stnRow = mOriginalCursor.newRow();

                    stnRow.add(String.valueOf(i));
                    stnRow.add(String.valueOf(stn.getInt("seqMain")));
                    stnRow.add(String.valueOf(stn.getInt("seqSub")));
                    stnRow.add(stn.toString());
                }
            }

            loadTT();
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Builds the visible list in one pass over mOriginalCursor, so init must have run first. Rows
     * with seqSub 0 or with DepDelay/ArrDelay are shown; the rest are counted in inter and, when
     * their seqMain is in expSeqs, held in list. Before each shown row with seqMain above 1, a
     * summary row and then the held rows are emitted.
     */
    public void loadTT() {
        try {
            mCurrentCursor = new MatrixCursor(new String[]{"_id", "seqMain", "seqSub", "text"});
            mOriginalCursor.moveToFirst();

            List<String[]> list = new ArrayList<String[]>();
            int idx = 0;
            int scrollIdx = 0;
            int inter = 0;

            while (! mOriginalCursor.isAfterLast()) {
                String[] row = new String[mOriginalCursor.getColumnCount()];
                JSONObject line = new JSONObject(MyOtherUtils.getVal(mOriginalCursor, "text"));

                // Example: stop seqMain 2 seqSub 0, three hidden rows with seqMain 2 and seqSub 1
                // to 3, then stop seqMain 3; the result is stop 2, a summary reading 3
                // intermediate stations, any expanded rows, then stop 3.
                if ((getValInt(mOriginalCursor, "seqSub") == 0) || (line.has("DepDelay")) || (line.has("ArrDelay"))) {
                    // scrollIdx stays 0 when there is no train row.
                    if ((getValInt(mOriginalCursor, "seqSub") == 0) && (getValInt(mOriginalCursor, "seqMain") == 0)) scrollIdx = idx;

                    if (getValInt(mOriginalCursor, "seqMain") > 1) {
                        for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
                            row[i] = mOriginalCursor.getString(i);
                        }

                        // The summary id is the following shown row's id times 10000, e.g. 120000
                        // before row 12, so it differs from that row's id.
                        row[0] = String.valueOf(Integer.parseInt(row[0]) * 10000);
                        // The cursor column holds seqMain minus 1 while the JSON keeps the
                        // unreduced value, which onListItemClick reduces by 1 itself.
                        row[1] = String.valueOf(Integer.parseInt(row[1]) - 1);
                        row[2] = "-1";

                        JSONObject temp = new JSONObject();

                        temp.put("seqMain", getValInt(mOriginalCursor, "seqMain"));
                        temp.put("seqSub", -1);
                        temp.put("content", inter + " intermediate stations");

                        row[3] = temp.toString();

                        mCurrentCursor.addRow(row);
                        idx++;

                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                mCurrentCursor.addRow(list.get(i));
                                idx++;
                            }
                        }
                    }

                    // Refilled because the summary above overwrote the row array's slots.
                    for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
                        row[i] = mOriginalCursor.getString(i);
                    }

                    mCurrentCursor.addRow(row);
                    idx++;

                    // The train position row leaves the gap it sits in open for the next summary.
                    if (getValInt(mOriginalCursor, "seqMain") != 0) {
                        list.clear();
                        inter = 0;
                    }
                } else {
                    inter++;
                    Integer key = getValInt(mOriginalCursor, "seqMain");

                    // Hidden rows are kept only when expanded, but inter counts all of them, so
                    // the summary states the full gap size either way.
                    if (expSeqs.contains(key)) {
                        for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
                            row[i] = mOriginalCursor.getString(i);
                        }

                        list.add(row);
                    }
                }

                mOriginalCursor.moveToNext();
            }

            // After the swap the adapter reads mCurrentCursor, which getView relies on.
            mAdapter.swapCursor(mCurrentCursor);
            getListView().smoothScrollToPosition(scrollIdx);
        } catch (Exception e) {
            // A failure here leaves the previous cursor in the adapter unchanged.
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Reads the column as a string, drops one leading '#' and parses the rest; a non-numeric value
     * throws NumberFormatException, which every caller catches.
     */
    private int getValInt(Cursor c, String col) {
        int posi = c.getColumnIndex(col);
        String myStr = c.getString(posi);

        return Integer.parseInt(myStr.replaceAll("^#", ""));
    }

    private class MyListAdapter extends SimpleCursorAdapter {
        public MyListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // super.getView moves the adapter's cursor to position; since that cursor is
            // mCurrentCursor, the text read below belongs to this row.
            view = super.getView(position, view, parent);

            try {
                JSONObject jsonLoc = TripActivity.getJSONLoc();
                JSONObject line1 = new JSONObject(MyOtherUtils.getVal(mCurrentCursor, "text"));

                // Summary rows, the train row, and station rows whose index is at or past jsonLoc
                // index1 each get their own shade; the remaining station rows use the last one.
                if (line1.getInt("seqSub") == -1) {
                    view.setBackgroundColor(Color.parseColor("#FFE8D8"));
                } else if ((line1.getInt("seqSub") == 0) && (line1.getInt("seqMain") == 0)) {
                    view.setBackgroundColor(Color.parseColor("#A3FFFF"));
                } else {
                    if ((jsonLoc != null) && (line1.getInt("index") >= jsonLoc.getInt("index1"))) {
                        view.setBackgroundColor(Color.parseColor("#BBBBBB"));
                    } else {
                        view.setBackgroundColor(Color.parseColor("#FFD7B8"));
                    }
                }
            } catch (Exception e) {
                // A row missing seqSub, seqMain or index keeps whatever background the reused view
                // already had.
                MyOtherUtils.myLogE(e);
            }

            return view;
        }
    }
}
