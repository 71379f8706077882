/*
 * Shows a filtered list of a train's rows. init copies the incoming cursor into mOriginalCursor.
 * loadTT then builds mCurrentCursor, keeping every main row (seqSub 0) and only those sub rows
 * whose twentieth text field is non-empty, and hands it to the list adapter. onCreateView must run
 * before init, because init uses mRootView and mAdapter.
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
import android.widget.SimpleCursorAdapter;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.TrainXORowView;

public class TrainXOFragment extends ListFragment {

	/** Fragment to show the main rows of a train and the sub rows
	 * that have an entry in field 19 of their text
	 * 
	 * Not linked to other fragments
	 */
	public static TrainXOFragment sFragment = null;
	private View mRootView;
	MyListAdapter mAdapter;
	MatrixCursor mOriginalCursor;
	MatrixCursor mCurrentCursor;

	public static TrainXOFragment newInstance() {
		sFragment = new TrainXOFragment();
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
		mRootView = inflater.inflate(R.layout.fragment_train_xo, container, false);
		showWait();
		mAdapter = new MyListAdapter(getActivity(), R.layout.fragment_train_xo_row, 
				null,
				new String[] { "text" }, new int[] { R.id.Text }, 0);
		this.setListAdapter(mAdapter);
		return mRootView;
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
	
	public void loadTT() {
		mCurrentCursor = new MatrixCursor(new String[] {"_id", "seqMain", "seqSub", "text"});
	    mOriginalCursor.moveToFirst();
	    String [] rowVal;
	    while(!mOriginalCursor.isAfterLast()) {
	    	rowVal = new String [mOriginalCursor.getColumnCount()];
	    	// Index 19 is the twentieth comma-separated value. Limit -1 keeps trailing empty
	    	// fields, but the text must still have at least 20 fields or the lookup throws.
	    	int col = 19;
	    	String[] txtFields = TrainXORowView.sPtnComma.split(getVal(mOriginalCursor, "text"), -1);
	    	String XO = txtFields[col];
	    	// The emptiness test removes every '#', not just a leading one, so a field of "#"
	    	// counts as empty and drops the sub row. Main rows are kept whatever field 19 holds.
	    	if (getValInt(mOriginalCursor, "seqSub") == 0 ||
	    			!XO.replaceAll("#", "").isEmpty()) {
		    	for (int i = 0; i < mOriginalCursor.getColumnCount(); i++) {
		    		rowVal[i] = mOriginalCursor.getString(i);
		    	}
		    	mCurrentCursor.addRow(rowVal);
	    	}
	        mOriginalCursor.moveToNext();
	    }
		mAdapter.swapCursor(mCurrentCursor);
	}
	
	private String getVal(Cursor c, String col) {
    	// Only one leading '#' is removed here, unlike the test in loadTT.
    	return c.getString(c.getColumnIndex(col)).replaceAll("^#", "");
	}
	
	private int getValInt(Cursor c, String col) {
    	return Integer.parseInt(getVal(c, col));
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
