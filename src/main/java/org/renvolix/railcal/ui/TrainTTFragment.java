/*
 * Shows a train's timetable as a collapsible list. init copies the incoming rows into
 * mOriginalCursor, and loadTT rebuilds mCurrentCursor from it after every change, showing each
 * main stop and folding the sub rows before it into a tappable summary row. Tapping a summary row
 * toggles its seqMain in expSeqs and rebuilds the list. Tapping any other row reads station data
 * from its comma-separated text, hands a marker to TrainMapFragment.sFragment, then switches
 * mViewPager to mapTab. onCreateView must run before init, because init uses mRootView and loadTT
 * uses mAdapter.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class TrainTTFragment extends ListFragment {

	/** Fragment to show Train Time Table
	 * 
	 * Has linkage to TrainMapFragment when a station row is tapped
	 */
	public static TrainTTFragment sFragment = null;
	private View mRootView;
	MyListAdapter mAdapter;
	MatrixCursor mOriginalCursor;
	MatrixCursor mCurrentCursor;
	int mTrainID;
	/**
	 * When this stays null, tapping a stop does nothing; the map linkage needs both it and mapTab
	 * set from outside.
	 */
	public ViewPager mViewPager;
	/**
	 * seqMain values of the summary rows currently expanded; loadTT keeps a sub row for display
	 * only when its own seqMain is in this list.
	 */
	ArrayList<Integer> expSeqs = new ArrayList<Integer>();	
	public int mapTab;
	static final Pattern sPtnComma = Pattern.compile(",");

	public static TrainTTFragment newInstance() {
		sFragment = new TrainTTFragment();
		return sFragment;
	}
	
	private void showWait() {
		View progressBar = mRootView.findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideWait() {
		View progressBar = mRootView.findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sFragment = this;
		mRootView = inflater.inflate(R.layout.fragment_train_tt, container, false);
		showWait();
		mAdapter = new MyListAdapter(getActivity(), R.layout.fragment_train_tt_row, 
				null,
				new String[] { "text" }, new int[] { R.id.Text }, 0);
		this.setListAdapter(mAdapter);
		return mRootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long idUnused) {
		// List positions match mCurrentCursor rows one to one, because the adapter shows exactly
		// that cursor.
		mCurrentCursor.moveToPosition(position);
		int seqMain = getValInt(mCurrentCursor, "seqMain");
		// seqSub -1 marks the summary rows inserted by loadTT; any other value is a real stop.
		if (getValInt(mCurrentCursor, "seqSub") != -1) {
			// Splitting with limit -1 keeps trailing empty fields, so the text must have at least
			// 24 fields for indexes 20 to 23. Each field may carry one leading '#', which is
			// stripped before parsing.
			String[] splitFileds = sPtnComma.split(MyOtherUtils.getVal(mCurrentCursor, "text"), -1);
			int stnID = Integer.parseInt(splitFileds[20].replaceAll("^#", ""));
			int stnType = Integer.parseInt(splitFileds[21].replaceAll("^#", ""));
			double Lat = Double.parseDouble(splitFileds[22].replaceAll("^#", ""));
			double Lng = Double.parseDouble(splitFileds[23].replaceAll("^#", ""));
			String mkrText = splitFileds[5].replaceAll("^#", "") + "\n" +
					"Arr: " + splitFileds[6].replaceAll("^#", "") + "\n" +
					"Dep: " + splitFileds[8].replaceAll("^#", "");
			if (mViewPager != null) {
				TrainMapFragment.sFragment.setStnMarker(stnType, mkrText, Lat, Lng);
				mViewPager.setCurrentItem(mapTab);
			}
		}
		else {
			// Boxing matters here: remove(Integer) removes the matching value, whereas remove(int)
			// would remove by index.
			Integer idx = new Integer(seqMain);
			if (expSeqs.contains(idx)) {
				expSeqs.remove(idx);
			} else {
				expSeqs.add(idx);
			}
			loadTT();
		}
	}

	public void init(Cursor data, int intTrainID) {
		mTrainID = intTrainID;
		init(data);
	}

	public void init(Cursor data) {
		// A null cursor returns before hideWait, so the progress bar stays visible.
		if(data == null)
			return;

		hideWait();
		if (data != null) {
			// Rows are copied by position, so the source columns must come in the order _id,
			// seqMain, seqSub, text.
			mOriginalCursor = new MatrixCursor(new String[] {"_id", "seqMain", "seqSub", "text"});
			data.moveToFirst();
			while (!data.isAfterLast()) {
				String [] rowVal = new String [data.getColumnCount()];
				for (int i = 0; i < data.getColumnCount(); i++) {
					rowVal[i] = data.getString(i);
				}
				mOriginalCursor.addRow(rowVal);
				data.moveToNext();
			}
			loadTT();
		}
	}
	
	/**
	 * Example: main rows with seqMain 1 and 2 and one sub row between them with seqMain 1 give
	 * main 1, a summary row (seqMain 1, "1 intermediate stations"), then main 2. Once 1 is in
	 * expSeqs, the sub row is placed between that summary and main 2.
	 */
	public void loadTT() {
		mCurrentCursor = new MatrixCursor(new String[] {"_id", "seqMain", "seqSub", "text"});
	    mOriginalCursor.moveToFirst();
	    String [] rowVal;
    	int numIntStns = 0;
		List<String []> intStns = new ArrayList<String []>();
	    while(!mOriginalCursor.isAfterLast()) {
	    	rowVal = new String [mOriginalCursor.getColumnCount()];
	    	// A main row flushes the sub rows gathered since the previous main row. The first main
	    	// row (seqMain 1) gets no summary above it.
	    	if (getValInt(mOriginalCursor, "seqSub") == 0) {
	    		if (getValInt(mOriginalCursor, "seqMain") > 1) {
			    	for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
			    		rowVal[i] = mOriginalCursor.getString(i);
			    	}					
			    	// _id 7 becomes 70000 and seqMain 3 becomes 2, so tapping this summary toggles
			    	// the seqMain of the sub rows that precede main row 3.
			    	rowVal[0] = String.valueOf(Integer.parseInt(rowVal[0]) * 10000);
			    	rowVal[1] = String.valueOf(Integer.parseInt(rowVal[1]) - 1);
			    	rowVal[2] = "-1";
			    	// The summary is added even when no sub rows were seen, reading "0
			    	// intermediate stations".
			    	rowVal[3] = numIntStns + " intermediate stations";
		    		mCurrentCursor.addRow(rowVal);
					if (intStns.size() > 0) {
						for (int i=0; i < intStns.size(); i++) {
							mCurrentCursor.addRow(intStns.get(i));
						}
					}
	    		}
		    	for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
		    		rowVal[i] = mOriginalCursor.getString(i);
		    	}
		    	mCurrentCursor.addRow(rowVal);
		    	intStns.clear();
		    	numIntStns = 0;
	    	}
	    	else {
	    		Integer current = getValInt(mOriginalCursor, "seqMain");
		    	for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
		    		rowVal[i] = mOriginalCursor.getString(i);
		    	}
				// rowVal is a fresh array on each pass, so buffered rows are not overwritten by
				// later rows.
				if (expSeqs.contains(current))
					intStns.add(rowVal);
				numIntStns++;
	    	}
	        mOriginalCursor.moveToNext();
	    }

		mAdapter.swapCursor(mCurrentCursor);
	}
	
	private int getValInt(Cursor c, String col) {
    	// Strips one leading '#' before parsing; a non-numeric value throws NumberFormatException.
    	return Integer.parseInt(c.getString(c.getColumnIndex(col)).replaceAll("^#", ""));
	}

    private class MyListAdapter extends SimpleCursorAdapter {

		public MyListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView = super.getView(position, convertView, parent);
			// Even and odd positions get alternating background colours.
			if (position % 2 == 0) {
				myView.setBackgroundColor(Color.parseColor("#FFD7B8"));				
			}
			else {
				myView.setBackgroundColor(Color.parseColor("#FFE8D8"));
			}
			return myView;
		}
	};

}
